/*
 * The start: plays the game's part under Robolectric, where the game (Unity calling through its
 * Java bridge) can't run. The device's part: Google Play's licensing service (its stand-in in
 * stubs/, which always refuses) and mounted external storage. The game's part: create
 * MkOBBDownloader, init, checkLicense(false), then poll getStatus(), starting the download when
 * one is required. Run: mvn -B test -Dtest=HostExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.lorberix.mkobbdownloader.MkOBBDownloader;
import com.lorberix.mkobbdownloader.MkOBBDownloader.MkOBBStatus;
import com.lorberix.mkobbdownloader.stubs.RefusingLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands out RefusingLicensingService's binder when anything binds with this
        // intent and package. Without this registration bindService finds no service, and the
        // check ends in LicenseRetry, as MkOBBDownloaderLicenseTest shows.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), new RefusingLicensingService());
        // External storage reports mounted, so a licensed run would not stop at
        // ErrorExternalStorageNotMounted before it downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the key of the app's Play listing can't be had, so the game gets one made here
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The X.509 encoding of the public key, in base64, is the form that LicenseChecker's
        // constructor parses.
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        MkOBBDownloader downloader = new MkOBBDownloader();
        downloader.init(app, publicKey);
        // With false, a valid kept LICENSED response answers at once without binding the service.
        // With true, the service is always asked.
        downloader.checkLicense(false);
        MkOBBStatus shown = null;
        // Each pass reads the status, prints it if it changed, and then acts on it.
        // DownloadRequired starts a download, the three in-progress statuses wait, and any other
        // status ends the run. The refusing service, for example, ends it at LicenseDontAllow.
        while (true) {
            int value = downloader.getStatus();
            // Maps the int from getStatus() back to its constant. A value that no constant has
            // stays NotSet, which is not an in-progress status, so it ends the loop.
            MkOBBStatus status = MkOBBStatus.NotSet;
            for (MkOBBStatus each : MkOBBStatus.values())
                if (each.value == value) status = each;
            // Prints only on a change, so polling every 100 ms does not repeat the same line.
            if (status != shown) {
                System.out.println("status " + value + " " + status + ", downloaded "
                        + downloader.getDownloadTotalBytes() + " of " + downloader.getDownloadTotalFileSize());
                shown = status;
            }
            if (status == MkOBBStatus.DownloadRequired) {
                // The next poll handles whatever status follows the start.
                downloader.startDownload();
            } else if (status == MkOBBStatus.LicenseCheck || status == MkOBBStatus.LicenseCheckForced
                    || status == MkOBBStatus.Downloading) {
                // the main looper runs the service connection; downloads run on their own threads
                shadowOf(Looper.getMainLooper()).idle();
                // idle() runs the tasks queued on the main looper, which is where
                // onServiceConnected is delivered. The sleep gives the download threads time
                // between polls.
                Thread.sleep(100);
            } else {
                System.out.println("stopped at " + value + " " + status);
                return;
            }
        }
    }
}
