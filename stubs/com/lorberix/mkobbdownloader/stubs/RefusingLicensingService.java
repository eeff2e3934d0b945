/*
 * Stand-in for Google Play's licensing service (com.android.vending), which a device with Google
 * Play provides and which can't be had here. It always refuses: every checkLicense() answers
 * NOT_LICENSED for the asking nonce and package, unsigned, as it holds no key of Google Play.
 * Tests and the example register it for the licensing intent; the main code never refers to it.
 */
package com.lorberix.mkobbdownloader.stubs;

import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

public class RefusingLicensingService extends ILicensingService.Stub {
    private static final int NOT_LICENSED = 1;

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
            throws RemoteException {
        // Version code and user id are always 0 here, whereas Google Play fills in the app's real
        // values.
        listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName + "|0|0|"
                + System.currentTimeMillis(), null);
    }
}
