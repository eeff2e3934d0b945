package com.lorberix.mkobbdownloader.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess(): exactly one of these methods is called
 * for each check.
 */
public interface LicenseCallback {
    /** The app is licensed; reason is LicenseChecker.LICENSED. */
    void allow(int reason);

    /** Not licensed (LicenseChecker.NOT_LICENSED or NOT_MARKET_MANAGED), or LicenseChecker.RETRY. */
    void dontAllow(int reason);

    /** The check could not be made, e.g. the service does not know the package. */
    void applicationError(int errorCode);
}
