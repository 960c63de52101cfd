/*
 * Drives the file screen end to end under Robolectric. Each test enters a link the way the
 * launcher does, then waits until the screen shows either its menu button or its info panel. It
 * then reads views, clicks menu entries and checks the intents, toasts, dialogs and database rows
 * that result. The static helpers are shared: ViewFolderTest and ViewUsersTest call openLink to
 * reach their own screens. The menu helper clicks an entry inside the latest dialog, so it can
 * only be used once the screen has finished loading and its menu button exists.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.db.HistoryDB;
import com.dorvivia.sharedpremium.utils.SmartPreferences;
import com.dorvivia.sharedpremium.utils.ValidationUrl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ViewFilesTest extends AppHarness {

    /** Opens a link from the launcher the way its text box does and builds the screen it starts. */
    static <T extends Activity> T openLink(String link, Class<T> type) {
        MainActivity main = login();
        // The link goes through the same validation object the launcher's text box uses, so the
        // screen under test is started by the app's own routing rather than by a hand-built
        // intent.
        ValidationUrl validationUrl = new ValidationUrl(main);
        validationUrl.addUrl(link);
        validationUrl.isValid();
        return follow(main, type);
    }

    /** Opens a file link and waits until the screen has answered. */
    static ViewFiles open(String link) {
        ViewFiles files = openLink(link, ViewFiles.class);
        // The condition is true on success (menu button visible) or on failure (info panel
        // visible), so the error tests can use the same helper as the normal ones.
        waitFor(() -> files.findViewById(R.id.menuOption).getVisibility() == View.VISIBLE
                || files.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        return files;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks an item of the file menu dialog. */
    static void menu(ViewFiles files, int id) {
        files.findViewById(R.id.menuOption).performClick();
        // Clicking the menu button opens the option dialog, which is then the latest dialog; the
        // entry id is looked up in that dialog, not in the activity.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An mp3 link shows its info and ID3 tags, records history, and its menu plays, favours and shows the QR code. */
    @Test
    public void fileLinkShowsInfoAndMenu() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the QR code is fetched before the menu shows
        ViewFiles files = open("http://www.4shared.com/mp3/mp3A1/Sunset_Drive.html");
        // The title shows the file name with its extension, even though the link ends in .html.
        assertEquals("Sunset_Drive.mp3", text(files, R.id.title));
        String info = text(files, R.id.fileinfo);
        // The description comes first and the date follows it; only the start is fixed because the
        // date and md5 values vary.
        assertTrue(info, info.startsWith("Summer hit\nDate : "));
        assertTrue(info, info.contains("File Type : audio/mpeg\nHist : 950\nMd5 : "));
        assertEquals("ID3 Tag Info", text(files, R.id.exifTitle));
        String id3 = text(files, R.id.exifContent);
        assertTrue(id3, id3.contains("Bitrate : 320 kbps\nSample Rate : 44100\nLength : 00:00:"));
        // Opening the file records a history row keyed by its id and the type "file".
        assertTrue(new HistoryDB(files).check("mp3A1", "file"));

        View card = files.findViewById(R.id.cardview_thumb);
        // The thumbnail card gets its click listener only after the image loads, so both the
        // listener and the visibility are awaited before the tap.
        waitFor(() -> card.hasOnClickListeners() && card.getVisibility() == View.VISIBLE);
        card.performClick();
        // The full-size 512 image goes to the viewer, while the player further down is given the
        // 160 thumbnail.
        assertEquals("http://www.4shared.com/img/mp3A1/512.png", shadowOf(files).getNextStartedActivity().getStringExtra("thumbUrl"));

        menu(files, R.id.menu_play);
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("http://www.4shared.com/preview/mp3A1/Sunset_Drive.mp3", play.getStringExtra("audioUrl"));
        assertEquals("Sunset_Drive.mp3", play.getStringExtra("audioTitle"));
        assertEquals("http://www.4shared.com/img/mp3A1/160.png", play.getStringExtra("audioThumb"));

        menu(files, R.id.menu_favorite);
        // Adding a favourite asks for confirmation first; the positive button confirms, and the
        // toast names the file.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(files.getString(R.string.favorite_addsuccess, "Sunset_Drive.mp3"), ShadowToast.getTextOfLatestToast());
        // A second add of the same file is refused straight away with the "exists" toast, without
        // a confirmation dialog.
        menu(files, R.id.menu_favorite);
        assertEquals(files.getString(R.string.viewfile_favoriteexists, "Sunset_Drive.mp3"), ShadowToast.getTextOfLatestToast());

        menu(files, R.id.menu_qrcode);
        waitFor(() -> files.getFragmentManager().findFragmentByTag("QR Code") != null);
        // The QR dialog is held by a DialogFragment tagged "QR Code", so it is reached through the
        // fragment manager rather than ShadowDialog.
        AlertDialog qr = (AlertDialog) ((DialogFragment) files.getFragmentManager().findFragmentByTag("QR Code")).getDialog();
        assertTrue(qr.isShowing());
        ImageView image = (ImageView) ((android.view.ViewGroup) qr.findViewById(R.id.custom)).getChildAt(0);
        // The image is the first child of the dialog's custom frame, and its bitmap is expected to
        // be 300 pixels wide.
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** Without a verified local copy the menu asks for a download; with one it plays it and hands it to installed apps or offers the install. */
    @Test
    public void menuHandsTheLocalCopyToOtherApps() throws Exception {
        ViewFiles files = open("http://www.4shared.com/video/vidA1/Sunset_Timelapse.html");
        // No download row exists yet for vidA1, so the upload entry only shows the "need download"
        // toast and starts nothing.
        menu(files, R.id.menu_uploadyt);
        assertEquals(files.getString(R.string.viewfile_needdownload, "Youtube"), ShadowToast.getTextOfLatestToast());

        // The local copy is named with a space where the title has underscores, which shows the
        // screen finds it through the download row rather than by its title.
        File copy = new File(files.getCacheDir(), "Sunset Timelapse.mp4");
        try (InputStream in = new URL("http://www.4shared.com/get/vidA1/x.mp4").openStream()) {
            Files.write(copy.toPath(), in.readAllBytes());
        }
        // The (?s) flag lets "." cross newlines, so the whole info text collapses to the word
        // after "Md5 : ". For example, "...\nMd5 : 9f2c\nX" becomes "9f2c".
        String md5 = text(files, R.id.fileinfo).replaceAll("(?s).*Md5 : (\\w+).*", "$1");
        // The row stores the md5 shown on screen, so the copy counts as verified; the size is
        // taken from the written file.
        new DownloadDB(files).add("vidA1", "", copy.getName(), "", copy.length(), "file_video", copy.getParent(), "video/mp4", md5);

        menu(files, R.id.menu_play);
        Intent play = shadowOf(files).getNextStartedActivity();
        // With a verified copy, playing uses the video player with the local path instead of a
        // stream URL.
        assertEquals(MoviePlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(copy.getPath(), play.getStringExtra("videoUrl"));
        assertEquals("Sunset Timelapse.mp4", play.getStringExtra("fileName"));

        menu(files, R.id.menu_uploadyt);
        // The package for this upload target is not installed yet, so an alert asks the user to
        // install it, and its message names the target.
        assertEquals(files.getString(R.string.needinstall, "Youtube"), ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the install alert opens the market details page for that package.
        assertEquals(Uri.parse("market://details?id=com.google.android.youtube"), shadowOf(files).getNextStartedActivity().getData());

        // Registering the two packages with the shadow package manager makes the matching menu
        // entries send directly to them.
        for (String app : new String[]{"com.facebook.katana", "com.google.android.apps.docs"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app;
            shadowOf(files.getPackageManager()).installPackage(installed);
        }
        menu(files, R.id.menu_uploadfb);
        Intent send = shadowOf(files).getNextStartedActivity();
        assertEquals("com.facebook.katana", send.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("file://" + copy.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(files, R.id.menu_uploaddrive);
        Intent drive = shadowOf(files).getNextStartedActivity();
        assertEquals("com.google.android.apps.docs", drive.getPackage());
        assertEquals(Uri.parse("file://" + copy.getPath()), drive.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(files, R.id.menu_sharefile);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Sharing uses a content URI, unlike the two sends above, which pass file URIs.
        assertEquals("content", view.getData().getScheme());
        assertEquals("video/*", view.getType());
    }

    /** An unknown id shows the API's error with a check-file button; a token the server does not know shows a plain reload. */
    @Test
    public void errorsShowTheReloadDialog() {
        ViewFiles files = open("http://www.4shared.com/file/nosuch/x.html");
        // The info text carries the unknown id and the 404 code returned for it.
        assertTrue(text(files, R.id.textinfo), text(files, R.id.textinfo).contains("File id nosuch\nError Code : 404\n"));
        // The negative button offers to check the file; it is only asserted here, and the positive
        // button is the one pressed.
        assertEquals(files.getString(R.string.checkfile), latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the positive button closes this screen and starts a new one with the same file
        // id.
        assertTrue(files.isFinishing());
        assertEquals("nosuch", shadowOf(files).getNextStartedActivity().getStringExtra("fileid"));

        // Storing a token pair the server does not recognise makes the next load fail in the data
        // step instead of with a 404.
        new SmartPreferences(files).update_oauth("unknown", "token");
        // The screen is rebuilt from the first screen's intent, so the same link is loaded again,
        // this time with the new token.
        ViewFiles again = Robolectric.buildActivity(ViewFiles.class, files.getIntent()).setup().get();
        waitFor(() -> again.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        assertTrue(text(again, R.id.textinfo), text(again, R.id.textinfo).startsWith(again.getString(R.string.general_error, "getData 1")));
        // For this kind of error the check-file button is hidden, which leaves only the reload
        // action.
        assertEquals(View.GONE, latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
