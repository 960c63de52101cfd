/*
 * Tests the download list screen end to end. Each test writes rows into DownloadDB, each with a
 * file of a chosen length in the save folder, logs in and opens the screen from menu item 3. It
 * then taps rows and their menus and checks the intents, dialogs, toasts and database state that
 * follow. The helper item reads views from the RecyclerView's bound holders by adapter position.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.dm.DownloadService;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Extending AppHarness means the servers are reset, permissions are granted and the static screen
 * fields are cleared before each test.
 */
public class DownloadTest extends AppHarness {

    final Application app = RuntimeEnvironment.getApplication();
    final DownloadDB db = new DownloadDB(app);
    /**
     * This field is not final because the discard test points it at the app's private files folder
     * before it creates any rows.
     */
    String savePath = new SmartPreferences(app).getSavePath();
    RecyclerView list;

    /** A download row with its file on disk holding done of size bytes. */
    File row(String fileid, String name, String mime, String state, int done, int size) throws Exception {
        File file = new File(savePath, name);
        // The file holds done zero bytes, while size is the total stored in the row. The screen
        // shows progress as done over size, so 1024 of 4096 reads 1 KB / 4 KB.
        Files.write(file.toPath(), new byte[done]);
        db.add(fileid, "http://www.4shared.com/download/" + fileid + "/" + name, name, "", size, "file_music", savePath, mime, "");
        // The state string (FINISHED, DOWNLOADING or FAILED) decides which actions the row offers
        // in the tests below.
        db.updateState(state, fileid);
        return file;
    }

    /** Opens the download screen from the launcher's menu. */
    Download open() {
        MainActivity main = login();
        // Menu item 3 of the launcher starts the download screen, and follow builds it from the
        // started intent.
        shadowOf(main).clickMenuItem(3);
        Download download = follow(main, Download.class);
        list = download.findViewById(R.id.recyclerView);
        // This lets the list bind its rows so that item can find their holders.
        idle();
        return download;
    }

    View item(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The menu opens the downloads, whose rows follow the progress; a finished row plays and opens its file screen. */
    @Test
    public void downloadsScreenListsRowsWithLiveProgressAndPlays() throws Exception {
        File song = row("mp3A1", "Sunset_Drive.mp3", "audio/mpeg", "FINISHED", 2048, 2048);
        File video = row("vidA1", "Sunset Timelapse.mp4", "video/mp4", "DOWNLOADING", 1024, 4096);
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        // The video, added second, sits at position 0 here, ahead of the song.
        assertEquals("DOWNLOADING", ((TextView) item(0, R.id.state_text)).getText().toString());
        assertEquals("1 KB / 4 KB", ((TextView) item(0, R.id.progress_text)).getText().toString());

        // Growing the file to 3072 bytes and broadcasting DOWNLOAD_UPDATE with its fileid makes
        // the row read the file again, which gives 3 KB / 4 KB.
        Files.write(video.toPath(), new byte[3072]);
        app.sendBroadcast(new Intent(DownloadService.DOWNLOAD_UPDATE).putExtra("fileid", "vidA1"));
        idle();
        assertEquals("3 KB / 4 KB", ((TextView) item(0, R.id.progress_text)).getText().toString());
        // A tap on the downloading row leaves its menu hidden, while the tap on the finished row
        // below opens its menu.
        item(0, R.id.layout_content).performClick();
        assertEquals(View.GONE, item(0, R.id.layout_menu).getVisibility());

        item(1, R.id.layout_content).performClick();
        assertEquals(View.VISIBLE, item(1, R.id.layout_menu).getVisibility());
        item(1, R.id.play_text).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        // The music player gets the file path, the file name as title and an empty thumbnail.
        assertEquals(song.getPath(), play.getStringExtra("audioUrl"));
        assertEquals("Sunset_Drive.mp3", play.getStringExtra("audioTitle"));
        assertEquals("", play.getStringExtra("audioThumb"));
        item(1, R.id.view_text).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), view.getComponent().getClassName());
        assertEquals("mp3A1", view.getStringExtra("fileid"));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The chooser's inner intent after asserting a chooser went out. */
    Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity takes each start off the queue, so successive calls check starts
        // in the order they happened.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A finished video's row plays it, and hands it to other apps through the upload and share menus. */
    @Test
    public void finishedRowPlaysAndHandsTheFileToOtherApps() throws Exception {
        File video = row("vidA1", "Sunset Timelapse.mp4", "video/mp4", "FINISHED", 4096, 4096);
        // Share as file must send exactly this file: URI, while open with sends a content: URI
        // instead.
        Uri uri = Uri.fromFile(video);
        Download download = open();
        item(0, R.id.layout_content).performClick();
        item(0, R.id.play_text).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), play.getStringExtra("videoUrl"));
        assertEquals(video.getName(), play.getStringExtra("fileName"));
        item(0, R.id.open_with_text).performClick();
        assertEquals("content", chosen().<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());

        item(0, R.id.upload_text).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialogupload_title, video.getName()), text(upload, R.id.fileTitle));
        upload.findViewById(R.id.contentYoutube).performClick();
        assertEquals(app.getString(R.string.needinstall, "Youtube"), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        PackageInfo youtubeApp = new PackageInfo();
        youtubeApp.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtubeApp);
        item(0, R.id.upload_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentYoutube).performClick();
        Intent youtube = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getComponent().getPackageName());
        assertEquals("video/*", youtube.getType());
        assertEquals(video.getPath(), youtube.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());

        item(0, R.id.share_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentFile).performClick();
        assertEquals(uri, chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        item(0, R.id.share_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentUrl).performClick();
        // Share as link sends a file page URL built from the fileid, not the download URL stored
        // in the row.
        assertEquals("http://www.4shared.com/file/vidA1/file.html", chosen().getStringExtra(Intent.EXTRA_TEXT));
        // With Runnable::run as the executor, each AsyncTask's background work runs at once on the
        // calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the QR code is fetched before the dialog shows
        item(0, R.id.share_text).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentQr).performClick();
        // This passes once a fragment has been added under the tag QR Code.
        waitFor(() -> download.getFragmentManager().findFragmentByTag("QR Code") != null);
    }

    /** Discard asks first; a finished row loses file and row at once, an unfinished one through the service's stop. */
    @Test
    public void discardRemovesFinishedAtOnceAndStopsUnfinished() throws Exception {
        savePath = app.getFilesDir().getPath(); // a save folder apart from the public Downloads one
        File song = row("mp3A1", "Sunset_Drive.mp3", "audio/mpeg", "FINISHED", 2048, 2048);
        File video = row("vidA1", "Sunset Timelapse.mp4", "video/mp4", "FAILED", 1024, 4096);
        // The failure message stored on the row is what a tap on a FAILED row shows as a toast.
        db.updateMsg("vidA1", "ResponseCode : 404");
        open();
        item(0, R.id.layout_content).performClick();
        assertEquals("ResponseCode : 404", ShadowToast.getTextOfLatestToast());
        // On a failed row, startPause sends DOWNLOAD_START to DownloadService.
        item(0, R.id.startPause).performClick();
        assertEquals(DownloadService.DOWNLOAD_START, shadowOf(app).getNextStartedService().getAction());

        item(1, R.id.layout_content).performClick();
        idle();
        assertEquals(View.GONE, item(0, R.id.layout_menu).getVisibility());
        // A finished download is found in its save folder, also with the copy-file setting.
        new SmartPreferences(app).updateCopyFile(true);
        item(1, R.id.discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirm dialog does the discard. For a finished row, file and
        // row go right away, with no service involved.
        idle();
        new SmartPreferences(app).updateCopyFile(false);
        assertFalse(song.exists());
        assertFalse(db.check("mp3A1"));
        // The success toast names the file and ends with a line break.
        assertEquals(app.getString(R.string.downloadlist_deletefile_success, song.getName()) + "\n", ShadowToast.getTextOfLatestToast());
        // One row is left, the video, now at position 0.
        assertEquals(1, list.getAdapter().getItemCount());

        item(0, R.id.discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // For an unfinished row, discard only sends a command to DownloadService. The test builds
        // the service from that intent and runs startCommand, which removes the file and the row.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertFalse(video.exists());
        assertFalse(db.check("vidA1"));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
