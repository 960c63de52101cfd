/*
 * Tests the Setting screen's save path. The path can be picked in the DirectoryChooser dialog, and
 * a save by the positive button should be what a later ViewFiles download records in DownloadDB.
 * It can also be set by document-tree results delivered through onActivityResult, which may also
 * store the tree URI, clear the copy flag or toast. Both tests read the results back through
 * SmartPreferences and the pathsave text.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.fragment.DirectoryChooser;
import com.dorvivia.sharedpremium.utils.FileUtils;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppHarness {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the chooser with the change button and returns its dialog. */
    private static AlertDialog chooser(Setting setting) {
        tap(setting.findViewById(R.id.ripple_buttonChange));
        idle();
        DirectoryChooser chooser = (DirectoryChooser) setting.getFragmentManager().findFragmentByTag("Directory Chooser");
        return (AlertDialog) chooser.getDialog();
    }

    /** The save path and about texts show; a folder browsed to in the chooser becomes the path downloads use, cancel keeps it. */
    @Test
    public void chosenFolderBecomesTheSavePath() {
        MainActivity main = login();
        // Item 7 is Setting in the menubar order.
        shadowOf(main).clickMenuItem(7);
        Setting setting = follow(main, Setting.class);
        SmartPreferences preferences = new SmartPreferences(setting);
        String start = preferences.getSavePath();
        assertEquals(start, text(setting, R.id.pathsave));
        assertEquals("About " + setting.getString(R.string.app_name), text(setting, R.id.aboutTitle));
        assertEquals("Package : com.dorvivia.sharedpremium", text(setting, R.id.packageName));
        assertEquals("Version : 1.0", text(setting, R.id.appVersion));

        // A Music folder is created under the current save path so the chooser has a subfolder to
        // list.
        File chosen = new File(start, "Music");
        chosen.mkdirs();
        AlertDialog dialog = chooser(setting);
        // The folder list is the first child of the dialog's custom container.
        ListView folders = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // Position 0 is the ".." entry for the parent folder. Subfolders follow it, here Music at
        // position 1.
        assertEquals("..", folders.getItemAtPosition(0));
        assertEquals("Music", folders.getItemAtPosition(1));
        // Browsing into Music updates the dialog title to that folder's path, but nothing is saved
        // until the positive button.
        folders.performItemClick(null, 1, 1);
        assertEquals(chosen.getPath(), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The positive button saves the shown folder. Idling lets the pathsave text update.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(chosen.getPath(), preferences.getSavePath());
        assertEquals(chosen.getPath(), text(setting, R.id.pathsave));

        dialog = chooser(setting);
        ((ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(chosen.getPath(), preferences.getSavePath());

        // A download of docB2 should record the chosen folder as its file path in DownloadDB.
        ActivityController<ViewFiles> files = Robolectric.buildActivity(ViewFiles.class,
                new Intent(main, ViewFiles.class).putExtra("fileid", "docB2")).setup();
        // The menu button only becomes visible after the file's details load.
        waitFor(() -> files.get().findViewById(R.id.menuOption).getVisibility() == View.VISIBLE);
        files.get().findViewById(R.id.menuOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_download).performClick();
        assertEquals(chosen.getPath(), new DownloadDB(main).getFilePathSize("docB2").get("filepath"));
    }

    /** Document-tree results: cancel keeps all, a primary tree stores its URI, clears the copy flag and sets the path; others only toast. */
    @Test
    public void documentTreeResults() {
        // Built directly, without logging in, because only onActivityResult is exercised.
        Setting setting = Robolectric.buildActivity(Setting.class, new Intent(RuntimeEnvironment.getApplication(), Setting.class)).setup().get();
        SmartPreferences preferences = new SmartPreferences(setting);
        String start = preferences.getSavePath();
        // The copy flag is set first so the test can see a primary tree result clear it.
        preferences.updateCopyFile(true);
        String sdCard = new FileUtils(setting).getSdCard();
        // Every result uses request code 42. A cancel with null data must leave the path alone.
        setting.onActivityResult(42, Activity.RESULT_CANCELED, null);
        assertEquals(start, preferences.getSavePath());

        // The document id decodes to primary:Download/Sub, which should map to sdCard plus
        // "/Download/Sub" as the save path.
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADownload%2FSub";
        setting.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        assertEquals(tree, preferences.getTreeUri());
        assertFalse(preferences.getCopyFile());
        assertEquals(sdCard + "/Download/Sub", preferences.getSavePath());
        assertEquals(sdCard + "/Download/Sub", text(setting, R.id.pathsave));
        // An empty path after "primary:" maps the save path to the sdCard root itself.
        setting.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree.replace("Download%2FSub", ""))));
        assertEquals(sdCard, preferences.getSavePath());

        // A tree on a non-primary volume only raises the "extSdCard Null" toast. Path and tree URI
        // stay as they were.
        setting.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree.replace("primary", "1A2B-3C4D"))));
        assertEquals(setting.getString(R.string.general_error, "extSdCard Null"), ShadowToast.getTextOfLatestToast());
        String other = "content://com.example.docs/tree/x%3Ay";
        // A tree from another authority toasts and starts ACTION_OPEN_DOCUMENT_TREE again with the
        // same request code 42.
        setting.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.parse(other)));
        assertEquals(setting.getString(R.string.general_error, "Unknow result " + other), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult again = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, again.intent.getAction());
        assertEquals(42, again.requestCode);
        // Neither failed result changed the path or the stored tree URI from the last primary
        // result.
        assertEquals(sdCard, preferences.getSavePath());
        assertEquals(tree.replace("Download%2FSub", ""), preferences.getTreeUri());
    }
}
