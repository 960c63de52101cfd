/*
 * Checks the history screen opened from MainActivity's menu item 6. Entries come from
 * HistoryUtils.addData or from building ViewFiles, which records the viewed file itself. They are
 * read back through HistoryDB and the screen's RecyclerView. FavoriteTest's answer and assertOpens
 * helpers handle the clear-all confirm and the row taps. Loads finish asynchronously, so counts
 * and rows are awaited with waitFor before being read.
 */
package com.dorvivia.sharedpremium.activity;

import static com.dorvivia.sharedpremium.activity.FavoriteTest.answer;
import static com.dorvivia.sharedpremium.activity.FavoriteTest.assertOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.HistoryDB;
import com.dorvivia.sharedpremium.utils.HistoryUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryTest extends AppHarness {

    /**
     * Reads a laid-out child, not an adapter position. Rows outside the visible area have no
     * child, which is why historyRules scrolls and uses findViewHolderForAdapterPosition.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    /** A viewed file and folder are listed and open their screens; clear all after the confirm leaves the empty message. */
    @Test
    public void historyListsOpensAndClears() {
        MainActivity main = login();
        HistoryDB historyDB = new HistoryDB(main);
        // Building ViewFiles with fileid docB2 is what creates the history entry. The waitFor
        // holds until that single row is stored.
        Robolectric.buildActivity(ViewFiles.class, new Intent(main, ViewFiles.class).putExtra("fileid", "docB2")).setup();
        waitFor(() -> historyDB.count() == 1);
        new HistoryUtils(main).addData("fldB1", "folder", "Documents", "", "Owner : budi", "");

        shadowOf(main).clickMenuItem(6);
        History history = follow(main, History.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        // Newest first: the folder, added after the file was viewed, is row 0.
        assertEquals("Documents", name(list, 0));
        assertEquals("Meeting Notes.txt", name(list, 1));
        assertOpens(history, list.getChildAt(0), ViewFolder.class, "parentId", "fldB1");
        assertOpens(history, list.getChildAt(1), ViewFiles.class, "fileid", "docB2");

        history.findViewById(R.id.clearHistory).performClick();
        answer(history.getString(R.string.history_clearnotif), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, historyDB.count());
        // Confirming clears the store and finishes this History, which starts a fresh one that
        // shows the empty state.
        assertTrue(history.isFinishing());
        History empty = follow(history, History.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.info).getVisibility());
        assertEquals(empty.getString(R.string.history_empty), ((TextView) empty.findViewById(R.id.textinfo)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.clearHistory).getVisibility());
    }

    /** A view is recorded once per id and type; ten or more rows show (after the ad request, unfilled here); Close keeps the history. */
    @Test
    public void historyRules() {
        MainActivity main = login();
        HistoryUtils historyUtils = new HistoryUtils(main);
        // Adds ten folders, fld0 to fld9, with fld0 named "My 4shared".
        for (int folder = 0; folder < 10; folder++) {
            historyUtils.addData("fld" + folder, "folder", folder == 0 ? "My 4shared" : "Folder " + folder, "", "", "");
        }
        // Repeats fld9 with the same id and type, so the count stays at 10 instead of 11.
        historyUtils.addData("fld9", "folder", "Folder 9", "", "", "");
        assertEquals(10, new HistoryDB(main).count());

        shadowOf(main).clickMenuItem(6);
        History history = follow(main, History.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        idle();
        // fld9, added last, is row 0, and fld0, added first, is at adapter position 9.
        assertEquals("Folder 9", name(list, 0));
        list.scrollToPosition(9);
        idle();
        // Position 9 is off screen until scrolled to, so it is read through its view holder. Like
        // favourites, "My 4shared" is shown with its id appended.
        assertEquals("My 4shared fld0", ((TextView) list.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.name)).getText().toString());

        history.findViewById(R.id.clearHistory).performClick();
        // Close is the neutral button. The history must keep all ten rows, and the screen must
        // stay open.
        answer(history.getString(R.string.history_clearnotif), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(10, new HistoryDB(main).count());
        assertEquals(false, history.isFinishing());
    }

    /** A file row whose stored icon has no drawable (left by an older version) shows, its thumbnail loading over file_unknown. */
    @Test
    public void fileRowWithAnIconNoLongerShippedStillShows() {
        MainActivity main = login();
        // The icon string file_gone has no drawable, and the thumbnail URL is passed in the fourth
        // argument. The row must still bind and show its name.
        new HistoryUtils(main).addData("mp3A1", "file", "Sunset_Drive.mp3", "http://www.4shared.com/img/mp3A1/160.png", "Size : 1 MB", "file_gone");
        shadowOf(main).clickMenuItem(6);
        RecyclerView list = follow(main, History.class).findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Sunset_Drive.mp3", name(list, 0));
    }
}
