/*
 * Tests the options menu that each screen shares. Each item id is selected through Robolectric's
 * menu shadow, and the test checks which activity intent that selection queues. Item titles come
 * from the menubar string array, in the same order as the ids. The test also checks the exit
 * item's confirmation dialog and the search box's length check.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppHarness {

    /**
     * Indexed by menu item id 0 to 8. CategoryList appears twice because ids 1 and 2 open the same
     * activity, and only the "content" extra tells them apart.
     */
    private static final Class<?>[] SCREENS = {MainActivity.class, CategoryList.class, CategoryList.class,
            Download.class, RecentList.class, Favorite.class, History.class, Setting.class, Tutorial.class};

    /**
     * Runs the menu item, then takes the next queued start intent off the shadow. The result is
     * null when the item started nothing, which is how the exit item is told apart.
     */
    private static Intent select(Activity screen, int id) {
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Items 0-8 open their screens in menubar order, also from another Menu screen; item 9 asks before exiting. */
    @Test
    public void menuItemsOpenTheirScreensAndExitAsks() {
        MainActivity main = login();
        Menu menu = shadowOf(main).getOptionsMenu();
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.menubar);
        // SCREENS.length is 9, so the loop covers ids 0 to 8. Item 9 (exit) starts no activity and
        // is checked separately.
        for (int id = 0; id < SCREENS.length; id++) {
            assertEquals(titles[id], menu.findItem(id).getTitle().toString());
            Intent intent = select(main, id);
            assertEquals(SCREENS[id].getName(), intent.getComponent().getClassName());
        }
        assertEquals("category", select(main, 1).getStringExtra("content"));
        assertEquals("filetype", select(main, 2).getStringExtra("content"));

        // Item 3 is run again without taking its intent, so follow can open an actual Download
        // screen. Its menu is then checked from outside MainActivity.
        shadowOf(main).getOptionsMenu().performIdentifierAction(3, 0);
        Download download = follow(main, Download.class);
        assertEquals(MainActivity.class.getName(), select(download, 0).getComponent().getClassName());

        // The exit item queues no activity. It shows a dialog instead, and the screen keeps
        // running until that dialog is answered.
        assertNull(select(download, 9));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.exitInfo).getVisibility());
        assertFalse(download.isFinishing());
    }

    /** The search box toasts for three characters or fewer without spaces (SearchTest opens Search from it). */
    @Test
    public void searchBoxNeedsMoreThanThreeCharacters() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = login();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();

        // "s u n" has only three non-space characters. Passing submit=true fires the submit path,
        // which should raise the invalid-string toast and start nothing.
        search.setQuery("s u n", true);
        assertEquals(context.getString(R.string.search_infalid_string), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
