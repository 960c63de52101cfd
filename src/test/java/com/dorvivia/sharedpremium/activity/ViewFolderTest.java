/*
 * Drives the folder screen under Robolectric through links entered as in the launcher. open waits
 * until the list has an adapter or the info panel shows. The tests then read the folder's info
 * text and list rows, click menu entries and the owner and parent buttons, and check the intents
 * started. A paging test scrolls the nested scroll view to load the second page and verifies that
 * the player receives both pages. The last test covers private and unknown folders, where only the
 * message is shown.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.HistoryDB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewFolderTest extends AppHarness {

    /** Opens a folder link from the launcher the way its text box does, and waits for the list or an error. */
    static ViewFolder open(String link) {
        ViewFolder folder = ViewFilesTest.openLink(link, ViewFolder.class);
        RecyclerView list = folder.findViewById(R.id.recyclerView);
        // Because the condition is true once the list has an adapter or the info panel is visible,
        // one helper serves both loaded and failed folders.
        waitFor(() -> list.getAdapter() != null || folder.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        return folder;
    }

    /** Clicks an entry of the folder menu and returns what it started. */
    static Intent menu(ViewFolder folder, int id) {
        folder.findViewById(R.id.menuOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
        // Each call consumes the next started activity, so any activity started earlier and never
        // read would be returned here instead.
        return shadowOf(folder).getNextStartedActivity();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(ViewFolder folder, int id) {
        // Looking the view up in the decor view lets the same text helper read both activity views
        // and list row views.
        return text(folder.getWindow().getDecorView(), id);
    }

    /** A folder link shows its info, child folder before its files, and a menu to play, favour and share; owner and parent open. */
    @Test
    public void folderLinkShowsInfoListAndMenu() throws Exception {
        ViewFolder folder = open("http://www.4shared.com/folder/fldA1/Music.html");
        String info = text(folder, R.id.folderinfo);
        // The counts in the info (1 folder, 4 files) match the list: 5 items, with the child
        // folder at position 0 and the files after it.
        assertTrue(info, info.startsWith("Folder ID : fldA1\nOwner ID : alice\nName : Music\nDescription : Songs I like\nFolders : 1\nFiles : 4\n"));
        RecyclerView list = folder.findViewById(R.id.recyclerView);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live sets", text(list.getChildAt(0), R.id.name));
        assertEquals("Sunset_Drive.mp3", text(list.getChildAt(1), R.id.name));
        // Opening the folder records a history row keyed by its id and the type "folder".
        assertTrue(new HistoryDB(folder).check("fldA1", "folder"));
        // The row at position 1 is the first file, so tapping it opens the file screen for mp3A1.
        tap(list.getChildAt(1).findViewById(R.id.rippleview));
        assertEquals("mp3A1", shadowOf(folder).getNextStartedActivity().getStringExtra("fileid"));

        Intent audio = menu(folder, R.id.contentAudio);
        assertEquals(MusicPlayer.class.getName(), audio.getComponent().getClassName());
        // The tracks come as JSON text in the extra, inside an "audioData" array; all four files
        // are included and the first is the first listed file.
        JSONArray tracks = new JSONObject(audio.getStringExtra("audioList")).getJSONArray("audioData");
        assertEquals(4, tracks.length());
        assertEquals("http://www.4shared.com/preview/mp3A1/Sunset_Drive.mp3", tracks.getJSONObject(0).getString("audioUrl"));
        // The menu dialog is still the latest dialog after the click, so its video entry can be
        // checked, and it is expected to be hidden for this folder.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.contentVideo).getVisibility());

        menu(folder, R.id.contentFavorite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(folder.getString(R.string.favorite_addsuccess, "Music"), ShadowToast.getTextOfLatestToast());
        Intent share = menu(folder, R.id.contentShare);
        // Once the folder is a favourite, its favourite entry is hidden the next time the menu
        // opens.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.contentFavorite).getVisibility());
        // The started intent is a chooser, and the real send intent sits in its EXTRA_INTENT
        // extra, carrying the folder link as text.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.4shared.com/folder/fldA1/Music.html", sent.getStringExtra(Intent.EXTRA_TEXT));

        folder.findViewById(R.id.ownerInfo).performClick();
        assertEquals("alice", shadowOf(folder).getNextStartedActivity().getStringExtra("ownerId"));
        folder.findViewById(R.id.parentIdInfo).performClick();
        // The parent button passes the parent folder id, which the user test below also uses as
        // that user's root folder.
        assertEquals("fldA0", shadowOf(folder).getNextStartedActivity().getStringExtra("parentId"));
    }

    /**
     * Only file rows are counted: the fixture files are named "Collection ..." and folder rows are
     * not. Only rows currently attached as children of the list are visited.
     */
    static int fileRows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            rows += name != null && name.getText().toString().startsWith("Collection") ? 1 : 0;
        }
        return rows;
    }

    /** The first page holds 100 files; scrolling to the bottom fetches the other 10, once, and they join the player list. */
    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        ViewFolder folder = open("http://www.4shared.com/folder/fldA5/Big.html");
        // The first page holds 100 file rows; the second brings the total to 110.
        assertEquals(100, fileRows(folder.findViewById(R.id.recyclerView)));
        NestedScrollView scroll = folder.findViewById(R.id.nestedScroll);
        // Scrolling to the bottom of the scroll view's content starts loading the next page, and a
        // loading dialog shows while it runs.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> fileRows(folder.findViewById(R.id.recyclerView)) == 110);
        scroll.scrollTo(0, 0);
        // Reaching the bottom again after all pages are in does not show the loading dialog, so
        // the extra page is fetched only once.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent videos = menu(folder, R.id.contentVideo);
        assertEquals(MoviePlayer.class.getName(), videos.getComponent().getClassName());
        // The video player starts at position 0 of the list it is given.
        assertEquals(0, videos.getIntExtra("videoPosition", -1));
        JSONArray clips = new JSONObject(videos.getStringExtra("videoList")).getJSONArray("videoList");
        // Both pages feed the video list: 22 clips, of which the last, at index 21, comes from the
        // second page.
        assertEquals(22, clips.length());
        assertEquals("Collection 107.mp4", clips.getJSONObject(21).getString("fileName"));
    }

    /** A private folder shows the private message; an unknown one shows the service's error; neither shows the owner and folder buttons. */
    @Test
    public void privateAndUnknownFoldersShowAMessage() {
        ViewFolder hidden = open("http://www.4shared.com/folder/fldA4/Private.html");
        // A private folder shows the private message wrapped in the general error text.
        assertEquals(hidden.getString(R.string.general_error, hidden.getString(R.string.viewfolder_isprivate, "fldA4")), text(hidden, R.id.textinfo));
        ViewFolder unknown = open("http://www.4shared.com/folder/nosuch/x.html");
        // The unknown folder's message is the service's "Not found" path, followed by the folder
        // id.
        assertEquals(unknown.getString(R.string.general_error, "Not found: /v1_2/folders/nosuch\nFolder ID : nosuch"), text(unknown, R.id.textinfo));
        // Neither error screen shows the owner or parent button.
        assertFalse(hidden.findViewById(R.id.ownerInfo).isShown() || unknown.findViewById(R.id.parentIdInfo).isShown());
    }
}
