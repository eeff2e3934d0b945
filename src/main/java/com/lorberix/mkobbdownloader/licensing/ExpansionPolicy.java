package com.lorberix.mkobbdownloader.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last verified license response: its code and its extras (VT, FILE_NAME1,
 * FILE_SIZE1, ...) in SharedPreferences, obfuscated, so that a check can be answered from it
 * while it is valid. The download URLs (FILE_URL1, FILE_URL2) expire, so they stay in memory and
 * come only from a response that this instance received.
 */
public class ExpansionPolicy {
    private static final String PREFS_NAME = "com.lorberix.mkobbdownloader.licensing.ExpansionPolicy";
    private static final String KEY_RESPONSE = "lastResponse";
    private final SharedPreferences prefs;
    private final SaltedDeviceObfuscator obfuscator;
    /**
     * -1 matches no response code, so allowAccess() stays false until a response is loaded or
     * received.
     */
    private int lastResponse = -1;
    private final Map<String, String> values = new HashMap<>();

    public ExpansionPolicy(Context context, SaltedDeviceObfuscator obfuscator) {
        this.obfuscator = obfuscator;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> kept = new HashMap<>();
        try {
            // Every stored entry is decrypted, including lastResponse. One entry that fails aborts
            // the load before lastResponse or values are set, so a partly readable file counts as
            // nothing kept.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
                kept.put(entry.getKey(), obfuscator.unobfuscate(String.valueOf(entry.getValue())));
            // remove() takes the code out so that values holds only extras. When the key is
            // absent, parseInt(null) throws NumberFormatException, which is an
            // IllegalArgumentException and lands in the catch below.
            lastResponse = Integer.parseInt(kept.remove(KEY_RESPONSE));
            values.putAll(kept);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            // nothing kept (no number to parse), kept under another key (device, package or
            // salt), or damaged
            Log.i("MkOBBDownloader", "ExpansionPolicy no kept response: " + ex);
        }
    }

    /**
     * Takes a verified response: LicenseChecker.LICENSED with its extras, or NOT_LICENSED. It
     * replaces the kept one.
     */
    public void processServerResponse(int response, Map<String, String> extras) {
        lastResponse = response;
        values.clear();
        values.putAll(extras);
        // clear() drops every key of the former response. For example, FILE_NAME2 from an older
        // response does not survive a new one that has only FILE_NAME1.
        SharedPreferences.Editor editor = prefs.edit().clear();
        editor.putString(KEY_RESPONSE, obfuscator.obfuscate(String.valueOf(response)));
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            // FILE_URL1 and FILE_URL2 stay in memory only. After a restart, getValue("FILE_URL1")
            // is null until a new response arrives.
            if (!entry.getKey().startsWith("FILE_URL"))
                editor.putString(entry.getKey(), obfuscator.obfuscate(entry.getValue()));
        }
        // apply() writes in the background. The in-memory fields are already updated, so
        // getValue() and allowAccess() see the new response at once.
        editor.apply();
    }

    /** True while the response is LICENSED and its VT (validity end, in ms) has not passed. */
    public boolean allowAccess() {
        if (lastResponse != LicenseChecker.LICENSED) return false;
        try {
            // A missing or non-numeric VT makes parseLong throw (null included), so access is
            // refused. With VT = now + 60000 this is true for a minute; with VT = now - 1 it is
            // already false.
            return System.currentTimeMillis() <= Long.parseLong(values.get("VT"));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** A value of the response, or null; a FILE_URL only after a response to this instance. */
    public String getValue(String name) {
        return values.get(name);
    }
}
