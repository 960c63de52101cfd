/*
 * Drives the favourites screen through the app's own entry points. Favourites are stored with
 * FavoriteUtils plus a confirm dialog, the list is opened from MainActivity's menu item 5, and its
 * rows are checked against FavoriteDB. HistoryTest imports answer and assertOpens, so changing
 * their signatures or the dialog they expect affects both files. Dialogs are always read as the
 * latest support AlertDialog, so each dialog must be answered before the next one opens.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.FavoriteDB;
import com.dorvivia.sharedpremium.utils.FavoriteUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoriteTest extends AppHarness {
    /** Clicks a button of the latest (support) alert dialog after checking its message. */
    static void answer(String message, int button) {
        // The cast works only while the latest dialog is a support AlertDialog; any other dialog
        // fails here with a ClassCastException rather than an assertion.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Compares the whole message text, so callers pass the already formatted string, for
        // example favorite_notifadd with the item name filled in.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Running idle after the click lets the work the button started finish before the caller
        // checks toasts, the store or the list.
        idle();
    }

    /** Adds a favourite the way ViewFiles, ViewFolder and ViewUsers do: addData, then yes in showAdd's dialog. */
    static void addFavorite(Activity activity, String id, String type, String name, String info, String icon) {
        FavoriteUtils favoriteUtils = new FavoriteUtils(activity);
        // addData has to come before showAdd, because the dialog that showAdd opens names the item
        // given here.
        favoriteUtils.addData(id, type, name, "", info, icon);
        favoriteUtils.showAdd();
        answer(activity.getString(R.string.favorite_notifadd, name), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Taps the row's ripple view and checks the next intent the from screen started: its target
     * class, and the id stored under the extra key. getNextStartedActivity consumes that intent,
     * so each call checks exactly one tap.
     */
    static void assertOpens(Activity from, View row, Class<?> screen, String extra, String id) {
        tap(row.findViewById(R.id.rippleview));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra(extra));
    }

    /** Favourites stored by FavoriteUtils are listed with their icons, open their screens, and one is removed after the confirm. */
    @Test
    public void favoritesListOpenAndRemove() {
        MainActivity main = login();
        addFavorite(main, "mp3A1", "file", "Sunset_Drive.mp3", "Size : 1 KB\nFile Type : audio/mpeg", "file_audio");
        // The success toast is checked right after the first add, before later adds replace it as
        // the latest toast.
        assertEquals(main.getString(R.string.favorite_addsuccess, "Sunset_Drive.mp3"), ShadowToast.getTextOfLatestToast());
        addFavorite(main, "fldA1", "folder", "Music", "Owner : alice", "");
        addFavorite(main, "carol", "user", "carol", "Account id : carol", "");

        // Menu item 5 is the one that starts the Favorite screen, as follow expects.
        shadowOf(main).clickMenuItem(5);
        Favorite favorite = follow(main, Favorite.class);
        idle();
        RecyclerView list = favorite.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, favorite.findViewById(R.id.info).getVisibility());
        // The order is newest first: carol was added last and Sunset_Drive.mp3 first.
        String[] names = {"carol", "Music", "Sunset_Drive.mp3"};
        // The icon follows the type. A user gets the person icon and a folder with an empty icon
        // string gets the shared-folder icon. The file gets the drawable named by its stored icon
        // string, file_audio.
        int[] icons = {R.drawable.ic_action_person, R.drawable.folder_public_shared, R.drawable.file_audio};
        for (int row = 0; row < 3; row++) {
            View view = list.getChildAt(row);
            assertEquals(names[row], ((TextView) view.findViewById(R.id.name)).getText().toString());
            ImageView thumb = view.findViewById(R.id.thumb);
            assertEquals(icons[row], shadowOf(thumb.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Account id : carol", ((TextView) list.getChildAt(0).findViewById(R.id.info)).getText().toString());
        assertOpens(favorite, list.getChildAt(0), ViewUsers.class, "ownerId", "carol");
        assertOpens(favorite, list.getChildAt(1), ViewFolder.class, "parentId", "fldA1");
        assertOpens(favorite, list.getChildAt(2), ViewFiles.class, "fileid", "mp3A1");

        // Removes the middle row, Music, so the last row moves up and becomes row 1.
        list.getChildAt(1).findViewById(R.id.remove).performClick();
        answer(favorite.getString(R.string.favorite_remove, "Music"), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sunset_Drive.mp3", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        FavoriteDB favoriteDB = new FavoriteDB(favorite);
        // A fresh FavoriteDB reads the same store, so this shows the removal reached storage and
        // not just the adapter.
        assertEquals(2, favoriteDB.count());
        assertFalse(favoriteDB.check("fldA1", "folder"));
    }

    /** An empty store shows the message; adding again refreshes the entry; the "My 4shared" folder shows its id; Close keeps a row. */
    @Test
    public void favoriteRules() {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(5);
        Favorite favorite = follow(main, Favorite.class);
        // With nothing stored, the info panel is visible and shows favorite_empty instead of rows.
        assertEquals(View.VISIBLE, favorite.findViewById(R.id.info).getVisibility());
        assertEquals(favorite.getString(R.string.favorite_empty), ((TextView) favorite.findViewById(R.id.textinfo)).getText().toString());

        addFavorite(main, "fldA0", "folder", "Root", "Owner : alice", "");
        // Same id and type as the previous add but with a new name. This gives the favorite_ready
        // toast and keeps one entry, which now carries the new name.
        addFavorite(main, "fldA0", "folder", "My 4shared", "Owner : alice", "");
        assertEquals(main.getString(R.string.favorite_ready, "My 4shared"), ShadowToast.getTextOfLatestToast());
        FavoriteDB favoriteDB = new FavoriteDB(main);
        assertEquals(1, favoriteDB.count());
        assertEquals("My 4shared", favoriteDB.list().get(0).get("name"));

        shadowOf(main).clickMenuItem(5);
        favorite = follow(main, Favorite.class);
        idle();
        View row = ((RecyclerView) favorite.findViewById(R.id.recyclerView)).getChildAt(0);
        // A folder named "My 4shared" is shown with its id appended, here "My 4shared fldA0".
        assertEquals("My 4shared fldA0", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.remove).performClick();
        // The neutral button is Close. Answering with it must leave the store and the adapter at
        // one row each.
        answer(favorite.getString(R.string.favorite_remove, "My 4shared"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, favoriteDB.count());
        assertEquals(1, ((RecyclerView) favorite.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
