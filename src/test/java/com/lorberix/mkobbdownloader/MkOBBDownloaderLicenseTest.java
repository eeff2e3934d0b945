/*
 * Tests MkOBBDownloader's license path under Robolectric. It covers a refusing service, a missing
 * service and a key the check rejects, the rules on the order of calls, and answers from a kept
 * response. Some tests register RefusingLicensingService for the Play licensing intent and idle
 * the main looper so the binding and its answer run. Others write a LICENSED response through an
 * ExpansionPolicy built like the downloader's, to show which checks it answers. publicKey() is
 * shared with MkOBBDownloaderDownloadTest.
 */
package com.lorberix.mkobbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.lorberix.mkobbdownloader.licensing.ExpansionPolicy;
import com.lorberix.mkobbdownloader.licensing.LicenseChecker;
import com.lorberix.mkobbdownloader.licensing.SaltedDeviceObfuscator;
import com.lorberix.mkobbdownloader.stubs.RefusingLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MkOBBDownloaderLicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MkOBBDownloader downloader = new MkOBBDownloader();

    /** A public key of the app's listing, as a game passes it to init(). */
    static String publicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Any RSA size parses in LicenseChecker. 1024 bits keeps key generation quick.
        generator.initialize(1024);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private void registerRefusingService() {
        // Without this registration bindService finds no service, and the check ends in
        // LicenseRetry.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), new RefusingLicensingService());
    }

    /** The policy as MkOBBDownloader makes it, on this device or on another one. */
    private ExpansionPolicy policy(String deviceId) {
        // Policies differing only in device id derive different keys, so a policy for another
        // device reads nothing back.
        return new ExpansionPolicy(app, new SaltedDeviceObfuscator(new byte[20], app.getPackageName(), deviceId));
    }

    private int idleAndGetStatus() {
        // Runs the tasks queued on the main looper, where Robolectric delivers the service
        // connection, then reads the status.
        shadowOf(Looper.getMainLooper()).idle();
        return downloader.getStatus();
    }

    @Test
    public void refusingServiceGivesLicenseDontAllow() throws Exception {
        registerRefusingService();
        downloader.init(app, publicKey());
        downloader.checkLicense(false);
        // Before the looper runs, the check is still waiting at LicenseCheck.
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseCheck.value, downloader.getStatus());
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseDontAllow.value, idleAndGetStatus());
    }

    @Test
    public void unreachableServiceRetriesAndInvalidKeyIsLicenseError() throws Exception {
        downloader.init(app, publicKey());
        downloader.checkLicense(false);
        // With no service registered, binding fails and the check ends in LicenseRetry.
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseRetry.value, idleAndGetStatus());

        // init() accepts this key string, and the failure shows only at checkLicense() as
        // ErrorLicense.
        downloader.init(app, "bm90IGEga2V5");
        downloader.checkLicense(false);
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorLicense.value, idleAndGetStatus());
    }

    @Test
    public void checkLicenseBeforeInitOrWhileRunningThrows() throws Exception {
        // A check before init() throws IllegalStateException, and so does init() with a null
        // context or either of these keys.
        assertThrows(IllegalStateException.class, () -> downloader.checkLicense(false));
        assertThrows(IllegalStateException.class, () -> downloader.init(null, "key"));
        assertThrows(IllegalStateException.class, () -> downloader.init(app, ""));
        downloader.init(app, publicKey());
        downloader.checkLicense(false);
        // A second checkLicense() while one is running throws, even when forced.
        assertThrows(IllegalStateException.class, () -> downloader.checkLicense(true));
    }

    @Test
    public void keptLicensedResponseAnswersUnforcedCheckWhileValid() throws Exception {
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        policy(androidId).processServerResponse(LicenseChecker.LICENSED,
                Map.of("VT", String.valueOf(System.currentTimeMillis() + 60000)));
        downloader.init(app, publicKey());
        downloader.checkLicense(false);
        // Ok without idling the looper: the kept response answers synchronously.
        assertEquals(MkOBBDownloader.MkOBBStatus.Ok.value, downloader.getStatus());
        // Under another device id the stored values fail to decrypt, so the policy stays empty and
        // refuses access.
        assertNull(policy("another-device").getValue("VT"));
        assertFalse(policy("another-device").allowAccess());

        // a forced check asks the service, and so does an unforced one once VT has passed
        registerRefusingService();
        downloader.init(app, publicKey());
        // A forced check ignores the valid kept response and asks the service, which refuses.
        downloader.checkLicense(true);
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseDontAllow.value, idleAndGetStatus());
        // VT is 1 ms in the past, so allowAccess() is false and an unforced check has to ask the
        // service.
        policy(androidId).processServerResponse(LicenseChecker.LICENSED,
                Map.of("VT", String.valueOf(System.currentTimeMillis() - 1)));
        downloader.init(app, publicKey());
        downloader.checkLicense(false);
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseDontAllow.value, idleAndGetStatus());
    }
}
