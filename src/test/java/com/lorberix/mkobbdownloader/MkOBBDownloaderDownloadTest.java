/*
 * Tests MkOBBDownloader's download path against a local HttpServer. No licensing service is
 * registered, so each test calls licensed(). licensed() reaches the downloader's private policy by
 * reflection, gives it a LICENSED response with file names, sizes and URLs, and calls allow()
 * directly. The tests then start downloads and poll getStatus(). The volatile server settings make
 * the server fail on demand (bad status, wrong length, slow chunks). One test also checks
 * MkDownloader.Status.merge.
 */
package com.lorberix.mkobbdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.lorberix.mkobbdownloader.MkDownloader.Status;
import com.lorberix.mkobbdownloader.licensing.ExpansionPolicy;
import com.lorberix.mkobbdownloader.licensing.LicenseChecker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads behind the licence check, whose stand-in always refuses: the policy that
 * checkLicense() made gets the values of a verified LICENSED response, and allow() is called as
 * the checker calls it. Files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MkOBBDownloaderDownloadTest {
    /**
     * 3000 and 2000 bytes, each filled with its own letter, so a swapped or truncated file fails
     * assertArrayEquals. The sizes match FILE_SIZE1 and FILE_SIZE2 in licensedBothFiles().
     */
    private static final byte[] MAIN = new byte[3000], PATCH = new byte[2000];
    static {
        Arrays.fill(MAIN, (byte) 'm');
        Arrays.fill(PATCH, (byte) 'p');
    }
    private final Application app = RuntimeEnvironment.getApplication();
    private final MkOBBDownloader downloader = new MkOBBDownloader();
    private final String pkg = app.getPackageName();
    /**
     * The files are expected as main.0.<package>.obb and patch.0.<package>.obb under
     * Android/obb/<package>, not under the FILE_NAME values that the response gives.
     */
    private final File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
    private final File mainFile = new File(obbFolder, "main.0." + pkg + ".obb");
    private final File patchFile = new File(obbFolder, "patch.0." + pkg + ".obb");
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these while the test thread changes them
     * between downloads.
     */
    private volatile int httpStatus = 200, lengthError = 0, chunkDelayMillis = 0;
    private String url;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. The URL is built from the actual port after the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path "/main" serves MAIN, and every other path serves PATCH.
            byte[] data = exchange.getRequestURI().getPath().equals("/main") ? MAIN : PATCH;
            if (httpStatus != 200) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(httpStatus, -1);
                exchange.close();
                return;
            }
            // The declared length is off by lengthError. With 1, the header promises 3001 bytes
            // but only 3000 arrive, which the test expects to end in ErrorDownloadNetwork.
            exchange.sendResponseHeaders(200, data.length + lengthError);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the file in 100-byte chunks, flushing each one. With chunkDelayMillis 20,
                // the 3000-byte file takes 30 chunks, about 600 ms, leaving time to cancel or
                // dispose mid-download.
                for (int i = 0; i < data.length; i += 100) {
                    out.write(data, i, Math.min(100, data.length - i));
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            } catch (IOException | InterruptedException ex) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, so no request lingers between tests.
        server.stop(0);
    }

    /** init, checkLicense(false), then the LICENSED response with these values. */
    private int licensed(String... values) throws Exception {
        downloader.init(app, MkOBBDownloaderLicenseTest.publicKey());
        downloader.checkLicense(false);
        // The main looper is never idled, so the check is left waiting and respond() answers it
        // instead.
        return respond(values);
    }

    private int respond(String... values) throws Exception {
        Map<String, String> extras = new HashMap<>();
        // Values come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2)
            extras.put(values[i], values[i + 1]);
        ((ExpansionPolicy) field("policy")).processServerResponse(LicenseChecker.LICENSED, extras);
        // Calls allow() as the checker does after storing a LICENSED response.
        downloader.allow(LicenseChecker.LICENSED);
        return downloader.getStatus();
    }

    private int licensedBothFiles() throws Exception {
        return licensed("FILE_URL1", url + "/main", "FILE_NAME1", "main.obb", "FILE_SIZE1", "3000",
                "FILE_URL2", url + "/patch", "FILE_NAME2", "patch.obb", "FILE_SIZE2", "2000");
    }

    private Object field(String name) throws Exception {
        // Reads the private fields policy, mainDownloader and patchDownloader by name, so renaming
        // them breaks these tests.
        Field field = MkOBBDownloader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(downloader);
    }

    private int startAndAwait() throws InterruptedException {
        downloader.startDownload();
        // Waits at most 400 × 50 ms = 20 s while the status is Downloading, then returns whatever
        // status it has.
        for (int i = 0; i < 400 && downloader.getStatus() == MkOBBDownloader.MkOBBStatus.Downloading.value; i++)
            Thread.sleep(50);
        return downloader.getStatus();
    }

    private static Status awaitEnd(MkDownloader download) throws InterruptedException {
        // Waits at most 400 × 10 ms = 4 s for one MkDownloader to leave Downloading.
        for (int i = 0; i < 400 && download.getStatus() == Status.Downloading; i++)
            Thread.sleep(10);
        return download.getStatus();
    }

    private void assertFilesDownloaded() throws IOException {
        assertArrayEquals(MAIN, Files.readAllBytes(mainFile.toPath()));
        assertArrayEquals(PATCH, Files.readAllBytes(patchFile.toPath()));
    }

    @Test
    public void missingFilesAreDownloaded() throws Exception {
        assertEquals(MkOBBDownloader.MkOBBStatus.DownloadRequired.value, licensedBothFiles());
        assertEquals(MkOBBDownloader.MkOBBStatus.OkMainUpdated.value, startAndAwait());
        assertFilesDownloaded();
        // 5000 = 3000 + 2000, both files. When the download finishes, the bytes received equal the
        // total.
        assertEquals(5000, downloader.getDownloadTotalFileSize());
        assertEquals(downloader.getDownloadTotalFileSize(), downloader.getDownloadTotalBytes());
    }

    @Test
    public void filesWithTheirExactSizeAreReadyAndAShorterOneIsFetchedAgain() throws Exception {
        obbFolder.mkdirs();
        Files.write(mainFile.toPath(), MAIN);
        Files.write(patchFile.toPath(), PATCH);
        // Both files present at their exact sizes give Ok without any download.
        assertEquals(MkOBBDownloader.MkOBBStatus.Ok.value, licensedBothFiles());

        // Cutting the patch to 1000 of its 2000 bytes makes it due again. The finished download
        // ends at Ok rather than OkMainUpdated, and the total counts only the 2000 patch bytes.
        Files.write(patchFile.toPath(), Arrays.copyOf(PATCH, 1000));
        assertEquals(MkOBBDownloader.MkOBBStatus.DownloadRequired.value, licensedBothFiles());
        assertEquals(MkOBBDownloader.MkOBBStatus.Ok.value, startAndAwait());
        assertEquals(2000, downloader.getDownloadTotalFileSize());
        assertFilesDownloaded();
    }

    @Test
    public void missingFileWithoutUrlForcesACheckThenIsALicenseError() throws Exception {
        String[] withoutUrl = {"FILE_NAME1", "main.obb", "FILE_SIZE1", "3000"};
        // The main file is missing and there is no FILE_URL1: the first response leads to a forced
        // check. The same values again end in ErrorLicense.
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseCheckForced.value, licensed(withoutUrl));
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorLicense.value, respond(withoutUrl));
    }

    @Test
    public void writeAndNetworkErrorsCanBeRetried() throws Exception {
        obbFolder.getParentFile().mkdirs();
        // A one-byte file sits where the obb folder should be, so the folder cannot be created and
        // the download ends in ErrorDownloadWriteFile.
        Files.write(obbFolder.toPath(), new byte[1]);
        assertEquals(MkOBBDownloader.MkOBBStatus.DownloadRequired.value, licensedBothFiles());
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorDownloadWriteFile.value, startAndAwait());

        // Removing that file clears the write error, and a 404 from the server then gives
        // ErrorDownloadNetwork.
        obbFolder.delete();
        httpStatus = 404;
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorDownloadNetwork.value, startAndAwait());
        httpStatus = 200;
        lengthError = 1;
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorDownloadNetwork.value, startAndAwait());
        lengthError = 0;
        // Each error is followed by another startDownload() with no new license response. Once the
        // server is fixed, both files arrive.
        assertEquals(MkOBBDownloader.MkOBBStatus.OkMainUpdated.value, startAndAwait());
        assertFilesDownloaded();
    }

    @Test
    public void storageNotMountedAtAllowThenStartDownloadDownloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // allow() with storage removed stops at ErrorExternalStorageNotMounted. After mounting,
        // startDownload() still downloads both files.
        assertEquals(MkOBBDownloader.MkOBBStatus.ErrorExternalStorageNotMounted.value, licensedBothFiles());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(MkOBBDownloader.MkOBBStatus.OkMainUpdated.value, startAndAwait());
        assertFilesDownloaded();
    }

    @Test
    public void cancelledDownloadCanBeStartedAgain() throws Exception {
        chunkDelayMillis = 20;
        licensedBothFiles();
        downloader.startDownload();
        // Cancelling right after the start shows DownloadCancel at once, and each MkDownloader
        // then ends in Error.
        downloader.cancelDownload();
        assertEquals(MkOBBDownloader.MkOBBStatus.DownloadCancel.value, downloader.getStatus());
        assertEquals(Status.Error, awaitEnd((MkDownloader) field("mainDownloader")));
        assertEquals(Status.Error, awaitEnd((MkDownloader) field("patchDownloader")));
        assertEquals(MkOBBDownloader.MkOBBStatus.OkMainUpdated.value, startAndAwait());
        assertFilesDownloaded();
    }

    @Test
    public void disposeCancelsDownloadsAndNeedsInit() throws Exception {
        chunkDelayMillis = 20;
        licensedBothFiles();
        downloader.startDownload();
        // Read before dispose(), so the test can watch this download end.
        MkDownloader main = (MkDownloader) field("mainDownloader");
        downloader.dispose();
        assertEquals(Status.Error, awaitEnd(main));
        // After dispose(), checkLicense() and startDownload() throw until init() is called again.
        assertThrows(IllegalStateException.class, () -> downloader.checkLicense(false));
        assertThrows(IllegalStateException.class, downloader::startDownload);
        downloader.init(app, MkOBBDownloaderLicenseTest.publicKey());
        downloader.checkLicense(false);
        // Nothing answers the new check, so it waits at LicenseCheck.
        assertEquals(MkOBBDownloader.MkOBBStatus.LicenseCheck.value, downloader.getStatus());
    }

    @Test
    public void restartAppWithoutLaunchIntentOnlyLogs() throws Exception {
        downloader.init(app, MkOBBDownloaderLicenseTest.publicKey());
        downloader.restartApp();
        // The Robolectric app has no launch intent, so restartApp() schedules no alarm.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void mergeIgnoresNotSetLetsTheFirstErrorWinAndSucceedsOnlyWhenBothDo() {
        assertEquals(Status.Success, Status.NotSet.merge(Status.Success));
        assertEquals(Status.ErrorWriteFile, Status.Success.merge(Status.ErrorWriteFile));
        assertEquals(Status.ErrorNetwork, Status.ErrorNetwork.merge(Status.ErrorWriteFile));
        assertEquals(Status.Downloading, Status.Success.merge(Status.Downloading));
        assertEquals(Status.Success, Status.Success.merge(Status.Success));
    }
}
