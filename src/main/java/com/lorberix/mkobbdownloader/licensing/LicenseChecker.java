/*
 * Runs one license check against Google Play's licensing service. checkAccess() either answers
 * from ExpansionPolicy or binds the service. onServiceConnected() then sends a fresh nonce and the
 * package name, and the listener passes the signed answer to handleResponse(). handleResponse()
 * ends the check (clearing callback and unbinding), verifies the signature and fields, updates the
 * policy, and calls exactly one LicenseCallback method. The fields callback, nonce and bound are
 * guarded by this object's lock, but every callback runs outside it except the kept-response
 * answer.
 */
package com.lorberix.mkobbdownloader.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the app's license with Google Play's licensing service: binds to it, asks with a random
 * nonce, verifies the signed answer with the app's public key, and hands the result to the policy
 * and to the callback. A check that is not forced is answered at once while the policy's kept
 * LICENSED response is valid. One check runs at a time.
 */
public class LicenseChecker implements ServiceConnection {
    /** Reasons given to LicenseCallback; the first three are the service's response codes. */
    public static final int LICENSED = 0, NOT_LICENSED = 1, NOT_MARKET_MANAGED = 3;
    /** The service could not be reached, or asks to try again later. */
    public static final int RETRY = 400;
    /**
     * Raw service codes that never reach the callback as they are. ERROR_CONTACTING_SERVER is
     * produced locally when binding or the service call fails. These three all become RETRY.
     */
    private static final int LICENSED_OLD_KEY = 2, SERVER_FAILURE = 4, OVER_QUOTA = 5,
            ERROR_CONTACTING_SERVER = 0x101;

    private final Context context;
    private final ExpansionPolicy policy;
    private final PublicKey publicKey;
    private LicenseCallback callback; // of the running check, null when none runs
    /**
     * Chosen anew for each check. verify() requires the signed answer to carry this exact value.
     */
    private long nonce;
    /**
     * Tracks the binding, so onDestroy() unbinds only once even when called from several paths.
     */
    private boolean bound;

    /**
     * The service answers through this listener. It goes straight to handleResponse(), which takes
     * the lock itself.
     */
    private final ILicenseResultListener listener = new ILicenseResultListener.Stub() {
        @Override
        public void verifyLicense(int responseCode, String signedData, String signature) {
            handleResponse(responseCode, signedData, signature);
        }
    };

    /** Throws IllegalArgumentException when the key is not a base64 X.509 RSA public key. */
    public LicenseChecker(Context context, ExpansionPolicy policy, String base64PublicKey) {
        this.context = context;
        this.policy = policy;
        try {
            // A key that is not base64 gives IllegalArgumentException, and one that is not an
            // X.509 RSA key gives InvalidKeySpecException. Both are rethrown as
            // IllegalArgumentException.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalArgumentException("invalid base64 public key", ex);
        }
    }

    public synchronized void checkAccess(LicenseCallback callback, boolean force) {
        // The kept-response answer runs synchronously inside the caller's call, while this lock is
        // still held.
        if (!force && policy.allowAccess()) {
            Log.i("MkOBBDownloader", "LicenseChecker answered from the kept response");
            callback.allow(LICENSED);
            return;
        }
        this.callback = callback;
        // A signed answer replayed from an earlier check carries that check's nonce and fails
        // verify().
        nonce = new SecureRandom().nextLong();
        Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
        // bindService returns false when no service matches. The check then ends inside this call
        // with dontAllow(RETRY).
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) handleResponse(ERROR_CONTACTING_SERVER, null, null);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        long checkNonce;
        synchronized (this) { // released before the callback, which takes the caller's lock
            // A null callback means the check already ended, by an answer or by onDestroy(), so a
            // late connection is ignored.
            if (callback == null) return;
            checkNonce = nonce;
        }
        try {
            // Only sends the request. The answer arrives later through the listener.
            ILicensingService.Stub.asInterface(binder)
                    .checkLicense(checkNonce, context.getPackageName(), listener);
        } catch (RemoteException | RuntimeException ex) { // a null binder too
            Log.w("MkOBBDownloader", "LicenseChecker service call failed: " + ex);
            handleResponse(ERROR_CONTACTING_SERVER, null, null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // the binding stays; onServiceConnected() asks again when the service is back
    }

    /** Ends the running check without a callback and unbinds. */
    public synchronized void onDestroy() {
        // With the callback cleared, any later listener call or connection is a no-op.
        callback = null;
        // Cleared before unbinding, so a second onDestroy() skips unbindService, which Android
        // rejects for a connection that is not bound.
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    private void handleResponse(int responseCode, String signedData, String signature) {
        LicenseCallback callback;
        long checkNonce;
        // Reads the check's state and ends the check under one lock, so an answer is delivered at
        // most once: a second call finds the callback null.
        synchronized (this) {
            callback = this.callback;
            checkNonce = nonce;
            onDestroy();
        }
        Log.i("MkOBBDownloader", "LicenseChecker response " + responseCode);
        // No check is running, so the response is only logged.
        if (callback == null) return;
        switch (responseCode) {
            case LICENSED:
            // LICENSED_OLD_KEY is verified against its own code, then stored and reported as
            // LICENSED.
            case LICENSED_OLD_KEY:
            case NOT_LICENSED:
                Map<String, String> extras = verify(responseCode, signedData, signature, checkNonce);
                if (extras == null) {
                    // A failed verification reports NOT_LICENSED and leaves the policy untouched,
                    // so an earlier kept response stays as it was.
                    callback.dontAllow(NOT_LICENSED);
                } else if (responseCode == NOT_LICENSED) {
                    // Storing NOT_LICENSED replaces any kept LICENSED response, so later unforced
                    // checks ask the service again.
                    policy.processServerResponse(NOT_LICENSED, extras);
                    callback.dontAllow(NOT_LICENSED);
                } else {
                    policy.processServerResponse(LICENSED, extras);
                    callback.allow(LICENSED);
                }
                break;
            case NOT_MARKET_MANAGED:
                callback.dontAllow(NOT_MARKET_MANAGED);
                break;
            case SERVER_FAILURE:
            case OVER_QUOTA:
            case ERROR_CONTACTING_SERVER:
                // Transient failures become RETRY and do not touch the policy.
                callback.dontAllow(RETRY);
                break;
            default: // INVALID_PACKAGE_NAME, NON_MATCHING_UID
                callback.applicationError(responseCode);
        }
    }

    /**
     * signedData is code|nonce|package|versionCode|userId|timestamp, then ':' and the URL-encoded
     * extras. Returns the extras when the signature and the fields match this check, else null.
     */
    private Map<String, String> verify(int responseCode, String signedData, String signature,
                                       long checkNonce) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of signedData, so the fields are trusted
            // only after it matches. A null signedData or signature throws, is caught below, and
            // gives null.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                throw new GeneralSecurityException("signature does not match");
            int colon = signedData.indexOf(':');
            // For "0|42|pkg|1|u|9:VT=99&FILE_NAME1=a%2Eobb" the colon splits off the header.
            // Splitting the header on '|' gives ["0","42","pkg","1","u","9"], six fields. Code 0,
            // nonce 42 and package pkg must match the check.
            String[] fields = (colon < 0 ? signedData : signedData.substring(0, colon)).split("\\|");
            // Only the code, nonce and package are compared. Fields 3 to 5 are only required to
            // exist.
            if (fields.length < 6 || Integer.parseInt(fields[0]) != responseCode
                    || Long.parseLong(fields[1]) != checkNonce
                    || !fields[2].equals(context.getPackageName()))
                throw new GeneralSecurityException("response is not for this check");
            Map<String, String> extras = new HashMap<>();
            // Without a colon the result is an empty map rather than null, so a verified answer
            // without extras still counts. For the example above the extras are VT=99 and
            // FILE_NAME1=a.obb.
            for (String pair : colon < 0 ? new String[0] : signedData.substring(colon + 1).split("&")) {
                int equals = pair.indexOf('=');
                // equals > 0 skips pieces that have no '=' or an empty name, such as the empty
                // piece from "&&" or "=x".
                if (equals > 0)
                    extras.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            return extras;
        } catch (Exception ex) { // no data or signature, bad base64 or numbers
            Log.w("MkOBBDownloader", "LicenseChecker invalid response: " + ex);
            return null;
        }
    }
}
