package com.lorberix.mkobbdownloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.lorberix.mkobbdownloader.licensing.ExpansionPolicy;
import com.lorberix.mkobbdownloader.licensing.LicenseCallback;
import com.lorberix.mkobbdownloader.licensing.LicenseChecker;
import com.lorberix.mkobbdownloader.licensing.SaltedDeviceObfuscator;

import java.io.File;

/**
 * Drives a state machine: init(), then checkLicense(); the license callbacks read the expansion
 * file info and set the status; startDownload() fetches missing files, and getStatus() is polled
 * to advance and read the state. Status is the only result channel, and failed steps leave a
 * status from which checkLicense() or startDownload() may be called again.
 */
public class MkOBBDownloader implements LicenseCallback {
    public enum MkOBBStatus {
        /** not initialized */
        NotSet(0),
        /** license check running, normal or forced */
        LicenseCheck(1), LicenseCheckForced(2),
        /** license check results: retry later, not licensed, error */
        LicenseRetry(3), LicenseDontAllow(4), ErrorLicense(5),
        /** expansion file download states */
        DownloadRequired(10), Downloading(11), DownloadCancel(12),
        /** retry on these: storage not mounted, network issues or file system (or SDCard) issues */
        ErrorExternalStorageNotMounted(20), ErrorDownloadNetwork(21), ErrorDownloadWriteFile(22),
        /** expansion files ready, or main file was downloaded */
        Ok(30), OkMainUpdated(31);
        MkOBBStatus(int value) { this.value = value; }
        /**
         * getStatus() returns this number, not the enum, so these numbers are what callers see.
         * The ranges group the states: 0 to 5 license, 10 to 12 download, 20 to 22 retryable
         * errors, 30 and 31 ready.
         */
        public final int value;
    }

    // salt for the device obfuscator; set an app-specific value
    private final byte[] obfuscationSalt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Null or unparsable text gives 0, e.g. "12x" logs and returns 0. A size of 0 makes the file
     * count as not required, since hasExpansionFileMain() and hasExpansionFilePatch() need a size
     * above 0.
     */
    private int parseSize(String val) {
        int size = 0;
        if (val != null) {
            try {
                size = Integer.parseInt(val);
            } catch (Exception ex){
                Log.e("MkOBBDownloader", "parseSize bad value " + val, ex);
            }
        }
        return size;
    }

    //region private values init by init()
    private Context context;
    private String base64PublicKey;
    //endregion

    //region private values created during checkLicense()
    private ExpansionPolicy policy;
    private LicenseChecker licenseChecker;
    //  from license policy values -----------------
    private String expansionFileMainURL, expansionFileMainName;
    /**
     * Size 0, the value checkLicense() resets to, means no main file is required.
     */
    private int    expansionFileMainSize;
    private String expansionFilePatchURL, expansionFilePatchName;
    private int    expansionFilePatchSize;
    //endregion

    private MkOBBStatus status = MkOBBStatus.NotSet;
    //region getProperty getters
    public String getExpansionFileMainURL() { return expansionFileMainURL; }
    public String getExpansionFileMainName() { return expansionFileMainName; }
    public int    getExpansionFileMainSize() { return expansionFileMainSize; }
    public String getExpansionFilePatchURL() { return expansionFilePatchURL; }
    public String getExpansionFilePatchName() { return expansionFilePatchName; }
    public int    getExpansionFilePatchSize() { return expansionFilePatchSize; }
    //endregion

    //region from initExternalStorage()
    //  from expansion files on external storage ----------
    private String mainFilePath;
    private String patchFilePath;
    /**
     * Returns false with status set to ErrorExternalStorageNotMounted or ErrorDownloadWriteFile.
     * startDownload() accepts both states, so the caller can retry.
     */
    private synchronized boolean initExternalStorage() {
        boolean result = false;  //to fail test on any exception
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // storage not mounted, ask for it
                Log.e("MkOBBDownloader", "initExternalStorage not mounted");
                status = MkOBBStatus.ErrorExternalStorageNotMounted;
            } else {
                // get obb folder parameters
                String packageName = context.getPackageName();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                String expPath = Environment.getExternalStorageDirectory().getPath() +
                        "/Android/obb/" + packageName;

                // For version code 12 and package com.example.app this gives
                // <storage>/Android/obb/com.example.app/main.12.com.example.app.obb, so each
                // version code has its own file names.
                mainFilePath = expPath + "/main." + packageInfo.versionCode +
                        "." + packageName + ".obb";
                patchFilePath = expPath + "/patch." + packageInfo.versionCode +
                        "." + packageName + ".obb";
                result = true;
            }
        } catch (Exception ex) {
            Log.e("MkOBBDownloader", "initExternalStorage find expansion file paths failed: " +
                    ex.getMessage(), ex);
            status = MkOBBStatus.ErrorDownloadWriteFile;
        }
        return result;
    }
    /**
     * Ready means an exact length match. A partial 100 byte file expected to be 200 bytes is not
     * ready and will be downloaded again. A null path or size 0 counts as ready because nothing is
     * required.
     */
    private boolean isFileReady(String filePath, int size) {
        boolean result = true;
        if (filePath == null || size == 0) {
            // no info means no file required
            Log.i("MkOBBDownloader", "isFileReady null/zero, treat as ready");
        } else {
            // check file exists and its size
            try {
                File file = new File(filePath);
                if (!file.exists() || file.isDirectory()) {
                    // file nonexistent or wrong type
                    Log.i("MkOBBDownloader", "isFileReady does not exist " + filePath);
                    result = false;
                } else {
                    // file exists, check size
                    Log.i("MkOBBDownloader", "isFileReady file.length " + file.length()
                            + " for " + filePath);
                    if (file.length() != size)
                        result = false;
                }
            } catch (Exception ex) {   //SecurityException
                // cannot access file - assume it is not ready
                Log.e("MkOBBDownloader", "isFileReady FileInfo threw " + ex.getMessage(), ex);
                result = false;
            }
        }
        return result;
    }
    private boolean hasExpansionFileMain() {
        return getExpansionFileMainName() != null && getExpansionFileMainSize() > 0;
    }
    private boolean hasExpansionFilePatch() {
        return getExpansionFilePatchName() != null && getExpansionFilePatchSize() > 0;
    }
    private boolean isMainFileMissing() {
        return hasExpansionFileMain() && !isFileReady(mainFilePath, getExpansionFileMainSize());
    }
    private boolean isPatchFileMissing() {
        return hasExpansionFilePatch() && !isFileReady(patchFilePath, getExpansionFilePatchSize());
    }
    //endregion

    //region implementing LicenseCallback
    /**
     * Called when a license request is approved.
     *
     * @param reason the response code from the license check.
     */
    @Override
    public synchronized void allow(int reason) {
        Log.i("MkOBBDownloader", "allow " + status + " reason " + reason);
        // Callbacks are only acted on while a check started by checkLicense() is running. A late
        // response, e.g. after dispose() or init(), is ignored.
        if (status != MkOBBStatus.LicenseCheck && status != MkOBBStatus.LicenseCheckForced) {
            Log.e("MkOBBDownloader", "allow wrong state " + status + ", ignored");
        } else if (policy == null) {
            Log.e("MkOBBDownloader", "allow with null policy?");
            status = MkOBBStatus.ErrorLicense;
        } else {
            // get expansion file values from license policy
            expansionFileMainURL = policy.getValue("FILE_URL1");
            expansionFileMainName = policy.getValue("FILE_NAME1");
            // Values are read only from the current policy; checkLicense() cleared the earlier
            // ones, so a missing key leaves null or 0.
            expansionFileMainSize = parseSize(policy.getValue("FILE_SIZE1"));
            expansionFilePatchURL = policy.getValue("FILE_URL2");
            expansionFilePatchName = policy.getValue("FILE_NAME2");
            expansionFilePatchSize = parseSize(policy.getValue("FILE_SIZE2"));

            //  releases without expansion files need nothing more
            boolean isMain = hasExpansionFileMain();
            boolean isPatch = hasExpansionFilePatch();
            if (!isMain && !isPatch) {
                Log.i("MkOBBDownloader", "allow no expansion files required");
                // no expansion files required
                status = MkOBBStatus.Ok;
            } else {
                Log.i("MkOBBDownloader", "allow required expansion files: main " +isMain +" patch " + isPatch);
                if (!initExternalStorage()) { // sets file paths
                    // storage problems, status already set
                } else {
                    boolean isMainMissing = isMainFileMissing();
                    boolean isPatchMissing = isPatchFileMissing();
                    if (!isMainMissing && !isPatchMissing) {
                        Log.i("MkOBBDownloader", "allow required expansion files are ready");
                        // nothing to download
                        status = MkOBBStatus.Ok;
                    } else {
                        // have file download URLs for missing files?
                        if ( (isMainMissing && getExpansionFileMainURL() == null) ||
                                (isPatchMissing && getExpansionFilePatchURL() == null)
                                ) {
                            // do license retry if download URLs not set
                            if (status == MkOBBStatus.LicenseCheckForced) {
                                Log.e("MkOBBDownloader", "allow LicenseCheckForced but download URLs not set?");
                                status = MkOBBStatus.ErrorLicense;
                            } else {
                                // force license check
                                status = MkOBBStatus.NotSet;
                                checkLicense(true);
                            }
                        } else {
                            // ready to download files
                            status = MkOBBStatus.DownloadRequired;
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the license check could not be performed.
     *
     * @param errorCode the error that occurred.
     */
    @Override
    public synchronized void applicationError(int errorCode) {
        Log.e("MkOBBDownloader", "applicationError " + status + " errorCode " + errorCode);
        status = MkOBBStatus.ErrorLicense;
    }

    /**
     * Called when a license request is denied.
     *
     * @param reason the response code from the license check.
     */
    @Override
    public synchronized void dontAllow(int reason) {
        Log.i("MkOBBDownloader", "dontAllow " + status + " reason " + reason);
        // Reason 400 maps to LicenseRetry; every other reason is treated as not licensed.
        if (reason == 400) {
            // retry later
            status = MkOBBStatus.LicenseRetry;
        } else {
            // unlicensed
            status = MkOBBStatus.LicenseDontAllow;
        }
    }
    //endregion

    /**
     * Checks google play license; the license response gives the main/patch expansion files,
     * whose existence and size are then checked. Results arrive in the LicenseCallback methods.
     * Can be called only in NotSet, LicenseRetry or ErrorLicense state.
     *
     * @param forceRetry
     * true: forced check, used when the download URLs were not set by the previous check
     */
    public synchronized void checkLicense(boolean forceRetry) {
        Log.i("MkOBBDownloader", "checkLicense " + status + " forced " + forceRetry + " ");
        // Also throws after dispose(), which clears the context.
        if (context == null) throw new IllegalStateException("null context, call init()");
        switch (status) {
            case NotSet:
            case LicenseRetry:
            case ErrorLicense:
                break;
            default:
                throw new IllegalStateException("checkLicense invalid state " + status);
        }
        try {
            // reset values from license policy
            expansionFilePatchName = null;
            expansionFilePatchURL = null;
            expansionFileMainName = null;
            expansionFileMainURL = null;
            expansionFilePatchSize = 0;
            expansionFileMainSize = 0;

            // create objects for checking license, using the device android_id
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            policy = new ExpansionPolicy(
                    context,
                    new SaltedDeviceObfuscator(
                            obfuscationSalt, context.getPackageName(), androidId));
            licenseChecker = new LicenseChecker(
                    context, policy, base64PublicKey);
            // check license and expansion files on license server
            // callbacks allow(int reason) and dontAllow(int reason) are called asynchronously
            status = forceRetry ? MkOBBStatus.LicenseCheckForced : MkOBBStatus.LicenseCheck;
            licenseChecker.checkAccess(this, forceRetry);
        } catch (Exception ex) {
            Log.e("MkOBBDownloader", "checkLicense error: " + ex.getMessage(), ex);
            // ErrorLicense keeps checkLicense() callable again.
            status = MkOBBStatus.ErrorLicense;
        }
    }

    /**
     * Leaves the object unusable until init(). An exception from onDestroy() is logged and does
     * not stop the rest of the cleanup.
     */
    public synchronized void dispose() {
        Log.i("MkOBBDownloader", "dispose");
        // close license checker if created
        try {
            if (licenseChecker != null)
                licenseChecker.onDestroy();
        } catch (Exception ex) {
            Log.e("MkOBBDownloader", "dispose threw " + ex.getMessage());
        }
        licenseChecker = null;
        policy = null;

        // cancel download(s) if running
        if (mainDownloader != null) {
            mainDownloader.cancel(); // abort if running
            mainDownloader = null;
        }
        if (patchDownloader != null) {
            patchDownloader.cancel(); // abort if running
            patchDownloader = null;
        }

        // reset state, unusable until init()
        status = MkOBBStatus.NotSet;
        context = null;
    }

    /**
     * call once after creation!
     *
     * @param publicKeyBase64 app developer public key for google play as string
     */
    public synchronized void init(Context ctx, String publicKeyBase64) {
        if (ctx == null) throw new IllegalStateException("null context");
        Log.i("MkOBBDownloader", "init context " + ctx.getClass() +
                " getApplicationContext " + ctx.getApplicationContext().getClass());
        if (publicKeyBase64 == null || publicKeyBase64.isEmpty()) throw new IllegalStateException("null/empty base64PublicKey");

        // Calling init() again drops the previous license checker and cancels any downloads before
        // the new context is stored.
        dispose();

        context = ctx;
        base64PublicKey = publicKeyBase64;
        status = MkOBBStatus.NotSet;
    }

    /**
     * Schedules the launch activity 200 ms ahead and then ends the process with System.exit(0), so
     * nothing after this call runs on success. On an exception the process keeps running and only
     * a log entry is written.
     */
    public void restartApp() {
        Log.i("MkOBBDownloader", "restartApp");
        try {
            if (context == null) throw new IllegalStateException("restartApp null context");
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null) throw new IllegalStateException("getLaunchIntentForPackage() is null");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final int pendingIntentId = 29293865;
            // FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier call with the
            // same request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentId, launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200, pendingIntent);
            System.exit(0);
        } catch (Exception ex) {
            Log.e("MkOBBDownloader", "restartApp threw " + ex.getMessage(), ex);
        }
    }

    /**
     * Download results reach the status only here, so the status stays Downloading until this is
     * polled.
     */
    public synchronized int getStatus() {
        if (status == MkOBBStatus.Downloading) {
            // merge download status, if any parts error without success then result error
            MkDownloader.Status statusDownloadMain = mainDownloader != null ? mainDownloader.getStatus() : MkDownloader.Status.NotSet;
            MkDownloader.Status statusDownloadPatch = patchDownloader != null ? patchDownloader.getStatus() : MkDownloader.Status.NotSet;
            MkDownloader.Status statusDownloadMerged = statusDownloadMain.merge(statusDownloadPatch);
            switch (statusDownloadMerged) {
                case Downloading:
                    // keep status
                    break;
                case Success:
                    // downloads finished
                    status = mainDownloader != null ? MkOBBStatus.OkMainUpdated : MkOBBStatus.Ok;
                    Log.i("MkOBBDownloader", "getStatus download success, status " + status);
                    break;
                case ErrorNetwork:
                    // either download can have network error
                    Log.w("MkOBBDownloader", "getStatus download error " + statusDownloadMain + " " + statusDownloadPatch);
                    status = MkOBBStatus.ErrorDownloadNetwork;
                    break;
                case ErrorWriteFile:
                    // either download can have file system error
                    Log.w("MkOBBDownloader", "getStatus download error " + statusDownloadMain + " " + statusDownloadPatch);
                    status = MkOBBStatus.ErrorDownloadWriteFile;
                    break;
                default:
                    Log.e("MkOBBDownloader", "getStatus download bad mergedStatus " + statusDownloadMerged + " from " + statusDownloadMain + " " + statusDownloadPatch);
                    // An unexpected merged state becomes ErrorDownloadNetwork, a state from which
                    // startDownload() can be called again.
                    status = MkOBBStatus.ErrorDownloadNetwork;
                    break;
            }
        }
        return status.value;
    }


    //region download
    private MkDownloader mainDownloader;
    private MkDownloader patchDownloader;

    /**
     * downloads missing (main and/or patch) expansion files from
     * expansionFileMainURL, expansionFilePatchURL locations.
     * Can be called only in a status allowing download start (DownloadRequired, DownloadCancel
     * or one of the storage/download errors), otherwise throws IllegalStateException.
     * Expansion files properties are initialized by checkLicense().
     * Running downloads are canceled and new downloads are started for the missing files.
     * Status is updated also in getStatus() method.
     */
    public synchronized void startDownload() {
        Log.i("MkOBBDownloader", "startDownload " + status);
        if (context == null) throw new IllegalStateException("null context, call init()");
        switch (status) {
            case DownloadRequired:
            case DownloadCancel:
            case ErrorExternalStorageNotMounted:
            case ErrorDownloadNetwork:
            case ErrorDownloadWriteFile:
                // start download only in these statuses
                break;
            default:
                throw new IllegalStateException("startDownload invalid state " + status);
        }

        if (!initExternalStorage()) { // sets file paths
            // storage problems
            return;
        }
        // check if any file is missing
        boolean isMainMissing = isMainFileMissing();
        boolean isPatchMissing = isPatchFileMissing();
        Log.i("MkOBBDownloader", "startDownload isMissing main " + isMainMissing + " patch " + isPatchMissing);

        if (!isMainMissing && !isPatchMissing) {
            Log.e("MkOBBDownloader", "startDownload no files missing?");
            // nothing is missing
            status = MkOBBStatus.Ok;
            return;
        } else {
            // download needed, cancel already running downloads
            boolean isCanceled = false;
            // Only downloads still running are cancelled; finished ones are simply dropped.
            if (mainDownloader != null && mainDownloader.getStatus() == MkDownloader.Status.Downloading) {
                mainDownloader.cancel();
                isCanceled = true;
            }
            if (patchDownloader != null && patchDownloader.getStatus() == MkDownloader.Status.Downloading) {
                patchDownloader.cancel();
                isCanceled = true;
            }
            // renew download objects (in any case)
            mainDownloader = patchDownloader = null;
            // if any download was canceled, delay the new one so the old thread(s) can end first
            final int DELAY_TO_WAIT_TO_END = 5000; // 5sec
            int delay = isCanceled ? DELAY_TO_WAIT_TO_END : 0;

            // Only missing files get a downloader, so a file already on storage is not fetched
            // again and is not counted in the totals.
            if (isMainMissing)
                mainDownloader = new MkDownloader(mainFilePath, getExpansionFileMainSize(), getExpansionFileMainURL(), delay);

            if (isPatchMissing)
                patchDownloader = new MkDownloader(patchFilePath, getExpansionFilePatchSize(), getExpansionFilePatchURL(), delay);

            status = MkOBBStatus.Downloading;
        }
    }

    /**
     * In Downloading, cancels the running downloads and sets DownloadCancel; the downloaders are
     * kept, so startDownload() sees them still running and waits before starting again. Does
     * nothing in other states.
     */
    public synchronized void cancelDownload() {
        Log.i("MkOBBDownloader", "cancelDownload " + status);
        if (status == MkOBBStatus.Downloading) {
            if (mainDownloader != null)
                mainDownloader.cancel();
            if (patchDownloader != null)
                patchDownloader.cancel();
            status = MkOBBStatus.DownloadCancel;
        }
    }

    /**
     * Not synchronized, so fields are copied into locals once; startDownload() or dispose() may
     * replace or clear them meanwhile. Example: main 300 bytes read plus patch 100 gives 400.
     */
    public long getDownloadTotalBytes() {
        MkDownloader main = mainDownloader;
        MkDownloader patch = patchDownloader;
        long result = 0;
        if (main != null)
            result += main.getBytesRead();
        if (patch != null)
            result += patch.getBytesRead();
        return result;
    }

    /**
     * Sums the sizes of the files being downloaded now, not of every required file, so it matches
     * getDownloadTotalBytes() for progress.
     */
    public long getDownloadTotalFileSize() {
        MkDownloader main = mainDownloader;
        MkDownloader patch = patchDownloader;
        long result = 0;
        if (main != null)
            result += main.fileSize;
        if (patch != null)
            result += patch.fileSize;
        return result;
    }
    //endregion
}
