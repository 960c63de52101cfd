/*
 * Drives the download service under Robolectric with stub servers. Each test either taps download
 * on the file screen or inserts a download row itself and starts the service. command then runs
 * the last intent the app sent, in a new or an existing service. waitForState waits for FINISHED
 * or FAILED and reports the row's message if the state is wrong. The tests cover the file landing
 * in the save path, opening a finished file through a content URI, pause and resume with Range,
 * the limit page with retry and cancel, several failure messages, a refused copy, and adopting a
 * file already on disk.
 */
package com.dorvivia.sharedpremium.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.DownloadProgress;
import com.dorvivia.sharedpremium.activity.MainActivity;
import com.dorvivia.sharedpremium.activity.MusicPlayer;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class DownloadServiceTest extends AppHarness {

    static final String MP3_URL = "http://www.4shared.com/download/mp3A1/Sunset_Drive.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadDB db = new DownloadDB(app);
    /**
     * The save path comes from the app's preferences, so the tests write and read files where the
     * service does.
     */
    final String savePath = new SmartPreferences(app).getSavePath();

    /**
     * Reads the bytes the stub server serves for a URL, used as the expected file content and as
     * the source for md5 values.
     */
    static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Opens the file screen and taps download in its menu; returns the screen. */
    static ViewFiles tapDownload(String fileid) {
        Application app = RuntimeEnvironment.getApplication();
        // The file screen is built directly with the file id extra, skipping the launcher; its
        // menu appears only after loading.
        ViewFiles view = Robolectric.buildActivity(ViewFiles.class, new Intent(app, ViewFiles.class).putExtra("fileid", fileid)).setup().get();
        View menu = view.findViewById(R.id.menuOption);
        waitFor(() -> menu.getVisibility() == View.VISIBLE);
        menu.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_download).performClick();
        return view;
    }

    /** Runs the command the app sent to the service last (in the given service, or a new one). */
    ServiceController<DownloadService> command(ServiceController<DownloadService> service) {
        // The next started service is consumed here and must be aimed at DownloadService; a test
        // that sent nothing would fail on this line.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            // A new service is created and given start id 1.
            return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
        // Reusing the existing service sends later commands to the same instance, as pause, resume
        // and cancel need.
        return service.withIntent(intent).startCommand(0, 2);
    }

    static String md5(byte[] bytes) throws Exception {
        // Treating the digest as a positive number and padding to 32 hex digits keeps leading
        // zeros; for example, a digest starting with byte 0x0f still begins with "0f".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** Waits until the download of fileid has ended, and checks how. */
    void waitForState(String fileid, String state) {
        // Both end states stop the wait, so a download that fails when it should finish is
        // reported by the assertion below.
        waitFor(() -> "FINISHED".equals(db.getState(fileid)) || "FAILED".equals(db.getState(fileid)));
        // On a mismatch, the row's message is shown as the failure text.
        assertEquals(db.getMsg(fileid), state, db.getState(fileid));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The file screen's download runs the service, the file lands in the save path, the dialog follows. */
    @Test
    public void downloadFromTheFileScreenLandsInTheSavePath() throws Exception {
        login();
        tapDownload("mp3A1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadProgress);
        // The progress dialog opens straight after the tap, before the service has run.
        assertEquals("DOWNLOADING", text(dialog, R.id.statusProgress));

        // The service starts only here, when the command the screen sent is executed.
        command(null);
        waitForState("mp3A1", "FINISHED");
        idle();
        File file = new File(savePath, "Sunset_Drive.mp3");
        assertArrayEquals(served(MP3_URL), Files.readAllBytes(file.toPath()));
        assertEquals("FINISHED", text(dialog, R.id.statusProgress));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        // Once finished, cancel is disabled and the pause button turns into an open button.
        assertFalse(dialog.findViewById(R.id.cancel).isEnabled());
        assertEquals(app.getString(R.string.downloadprogress_open), text(dialog, R.id.pauseResume));

        dialog.findViewById(R.id.pauseResume).performClick();
        // Opening the finished mp3 starts the player with the absolute path of the saved file.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("audioUrl"));
        assertEquals("Sunset_Drive.mp3", play.getStringExtra("audioTitle"));
    }

    /** A finished document opens in another app through a content URI it may read, also where Android 7+ refuses file URIs. */
    @Test
    public void aFinishedDocumentOpensInAnotherAppThroughAContentUri() throws Exception {
        byte[] bytes = "Guide".getBytes();
        Files.write(new File(savePath, "Guide.pdf").toPath(), bytes);
        // The row is built by hand with the real size and md5 and is then marked FINISHED, so the
        // dialog shows a finished download without any service involved.
        db.add("pdfA1", "http://www.4shared.com/download/pdfA1/Guide.pdf", "Guide.pdf", "", bytes.length, "file_unknown", savePath, "application/pdf", md5(bytes));
        db.updateState("FINISHED", "pdfA1");
        DownloadProgress dialog = new DownloadProgress(login(), "pdfA1");
        dialog.show();
        // What the platform turns on for an app that targets Android 7 or later.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            dialog.findViewById(R.id.pauseResume).performClick();
        } finally {
            // Switching the check off in finally keeps later tests from crashing on file URIs,
            // even if the click throws.
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI must return the file's display name and byte size, as a
        // receiving app would read them.
        try (Cursor file = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("Guide.pdf", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** With half the bytes on disk, pause keeps them and resume asks only for the rest (Range), ending with the served file. */
    @Test
    public void pauseThenResumeContinuesFromTheBytesOnDisk() throws Exception {
        byte[] bytes = served(MP3_URL);
        File file = new File(savePath, "Sunset_Drive.mp3");
        // Half of the served bytes are on disk; for example, 1000 served bytes give 500 on disk,
        // so the dialog opens at 50 percent.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        db.add("mp3A1", MP3_URL, file.getName(), "", bytes.length, "file_music", savePath, "audio/mpeg", md5(bytes));
        MainActivity main = login();
        DownloadProgress dialog = new DownloadProgress(main, "mp3A1");
        dialog.show();
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());

        dialog.findViewById(R.id.pauseResume).performClick();
        ServiceController<DownloadService> service = command(null);
        idle();
        // Pausing keeps the row, moves it to PAUSE and turns the button into resume.
        assertEquals("PAUSE", db.getState("mp3A1"));
        assertEquals(app.getString(R.string.downloadprogress_resume), text(dialog, R.id.pauseResume));

        dialog.findViewById(R.id.pauseResume).performClick();
        // Resume goes to the same service, and the finished file must equal the served bytes.
        command(service);
        waitForState("mp3A1", "FINISHED");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // A server that ignores the Range (the QR page answers 200 with all of it): the file is written again from its start.
        String qrUrl = "http://www.4shared.com/main/qrcode?file=mp3A1";
        byte[] qr = served(qrUrl);
        File image = new File(savePath, "qr.png");
        Files.write(image.toPath(), Arrays.copyOf(qr, qr.length / 2));
        db.add("qr", qrUrl, image.getName(), "", qr.length, "file_image", savePath, "image/png", md5(qr));
        // The start command is sent directly to the existing service with start id 3, without
        // going through the app.
        service.withIntent(new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", "qr")).startCommand(0, 3);
        waitForState("qr", "FINISHED");
        // Even though the server ignored the Range, the result must equal the whole served image,
        // with no duplicated first half.
        assertArrayEquals(qr, Files.readAllBytes(image.toPath()));
    }

    /** A text/html reply (the limit page) fails the download and reports the limit; retry runs it again; cancel then removes file and row. */
    @Test
    public void limitPageFailsAndIsReportedThenCancelRemovesTheDownload() throws Exception {
        // Turning on the limit makes download replies return the limit page; limitReports counts
        // the reports of it, and the count is saved first so later increases can be detected.
        StubServers.setDownloadLimit(true);
        int reports = StubServers.limitReports();
        File file = new File(savePath, "Sunset_Drive.mp3");
        Files.write(file.toPath(), new byte[1000]);
        // The row holds an old link and no md5, with 1000 of 2000 bytes already on disk.
        db.add("mp3A1", "http://old.link", file.getName(), "", 2000, "file_music", savePath, "audio/mpeg", "");
        login();
        tapDownload("mp3A1");
        ServiceController<DownloadService> service = command(null);
        waitForState("mp3A1", "FAILED");
        // The failure message begins with the content type that was received.
        assertTrue(db.getMsg("mp3A1"), db.getMsg("mp3A1").startsWith("Content Type : text/html"));
        waitFor(() -> StubServers.limitReports() > reports);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.downloadprogress_retry), text(dialog, R.id.pauseResume));
        // The same failure message is also shown as a toast, and the button turns into retry.
        assertEquals(db.getMsg("mp3A1"), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.pauseResume).performClick();
        command(service);
        // The retry hits the limit page again, which raises the report count once more.
        waitFor(() -> StubServers.limitReports() > reports + 1);
        waitForState("mp3A1", "FAILED");

        dialog.findViewById(R.id.cancel).performClick();
        command(service);
        idle();
        // Cancelling removes both the partial file and the row; the toast text is checked exactly
        // as the service writes it.
        assertFalse(file.exists());
        assertFalse(db.check("mp3A1"));
        assertEquals("Remove Thead Success\nDelete Sunset_Drive.mp3 Success\n", ShadowToast.getTextOfLatestToast());
    }

    /** A wrong checksum, a dead link and a refused range each end FAILED with their message. */
    @Test
    public void badChecksumDeadLinkAndRefusedRangeEndFailed() throws Exception {
        int size = served(MP3_URL).length;
        // The fixed checksum is not the md5 of the served bytes, so the download is expected to
        // fail the check.
        db.add("bad", MP3_URL, "bad.mp3", "", size, "file_music", savePath, "audio/mpeg", "0123456789abcdef0123456789abcdef");
        db.add("dead", "http://www.4shared.com/download/nosuch/gone.bin", "gone.bin", "", 10, "file_unknown", savePath, "application/octet-stream", "x");
        // whole.mp3 already holds the full size in zero bytes, so resuming asks for a range at the
        // end of the file, and the server answers 416.
        Files.write(new File(savePath, "whole.mp3").toPath(), new byte[size]);
        db.add("whole", MP3_URL, "whole.mp3", "", size, "file_music", savePath, "audio/mpeg", "x");
        ServiceController<DownloadService> service = null;
        for (String fileid : new String[]{"bad", "dead", "whole"}) {
            app.startService(new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", fileid));
            // All three downloads run in one service, each started through its own command.
            service = command(service);
        }
        waitForState("bad", "FAILED");
        assertTrue(db.getMsg("bad"), db.getMsg("bad").startsWith("Invalid MD5 Checksum"));
        waitForState("dead", "FAILED");
        assertTrue(db.getMsg("dead"), db.getMsg("dead").startsWith("Redirect URL is null"));
        waitForState("whole", "FAILED");
        assertTrue(db.getMsg("whole"), db.getMsg("whole").startsWith("ResponseCode : 416"));
    }

    /** With the copy-file setting, a copy that the save folder refuses fails the download and keeps it in Downloads. */
    @Test
    public void aRefusedCopyFailsAndKeepsTheDownload() throws Exception {
        SmartPreferences preferences = new SmartPreferences(app);
        preferences.updateCopyFile(true);
        // The save folder is given as a document tree URI that the copy is expected to be refused
        // for.
        preferences.updateTreeUri("content://com.android.externalstorage.documents/tree/1234-5678%3AMusic");
        byte[] bytes = served(MP3_URL);
        db.add("mp3A1", MP3_URL, "Sunset_Drive.mp3", "", bytes.length, "file_music", savePath, "audio/mpeg", md5(bytes));
        app.startService(new Intent(app, DownloadService.class).setAction(DownloadService.DOWNLOAD_START).putExtra("fileid", "mp3A1"));
        command(null);
        waitForState("mp3A1", "FAILED");
        assertTrue(db.getMsg("mp3A1"), db.getMsg("mp3A1").startsWith("Copy failed\n"));
        File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sunset_Drive.mp3");
        // After the refused copy, the downloaded bytes are still in the public Downloads folder.
        assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
    }

    /** With no row yet, a same-named file in the save folder is taken as done if its md5 matches, refused if not. */
    @Test
    public void aFileAlreadyInTheSaveFolderIsAdoptedOnlyIfItMatches() throws Exception {
        File file = new File(savePath, "Sunset_Drive.mp3");
        // Ten zero bytes under the same name do not match the md5, so the tap only shows the
        // invalid-file toast: no row is added and no service is started.
        Files.write(file.toPath(), new byte[10]);
        login();
        ViewFiles view = tapDownload("mp3A1");
        assertEquals(app.getString(R.string.viewfile_invalidfile, file.getName(), file.getPath()), ShadowToast.getTextOfLatestToast());
        assertFalse(db.check("mp3A1"));
        assertNull(shadowOf(app).getNextStartedService());

        // With the served bytes in place the md5 matches, so the tap adopts the file at once.
        Files.write(file.toPath(), served(MP3_URL));
        view.findViewById(R.id.menuOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_download).performClick();
        assertEquals("FINISHED", db.getState("mp3A1"));
        // The row is written as FINISHED before the service runs, and the service only receives an
        // update command.
        assertEquals(DownloadService.DOWNLOAD_UPDATE, shadowOf(app).getNextStartedService().getAction());
        assertEquals("FINISHED", text(ShadowDialog.getLatestDialog(), R.id.statusProgress));
    }
}
