/*
 * Covers the file-list screens. CategoryList is opened from MainActivity's menu items 1 and 2.
 * ListFiles shows sort tabs, and each tab page holds a RecyclerView, an info message and a
 * NestedScrollView that loads the next page when scrolled. The public helpers tab, rows, name and
 * scrollFor are shared with other screen tests. Loads finish asynchronously, so each read goes
 * through waitFor first.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListFilesTest extends AppHarness {
    /** Selects tab position of a ListFiles or Search screen and waits until its page shows rows or a message. */
    public static View tab(Menu screen, int position) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Each page is taken from the adapter's fragment for the same position as the selected
        // tab.
        ViewPager pager = screen.findViewById(R.id.viewPager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
        // Waits for either outcome: an adapter means rows arrived, and a visible info panel means
        // an empty or failed tab. Waiting for rows alone would never end on an empty tab.
        waitFor(() -> rows(page).getAdapter() != null || page.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        return page;
    }

    public static RecyclerView rows(View page) {
        return page.findViewById(R.id.recyclerView);
    }

    public static String name(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    /** Scrolls the page to its bottom and waits for the list to grow to count rows, the new half being other files. */
    public static void scrollFor(View page, int count) {
        NestedScrollView scroll = page.findViewById(R.id.nestedScrollView);
        // Scrolls to the full height of the scroll view's child, which is its bottom, so that the
        // next page is requested.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor(() -> rows(page).getAdapter().getItemCount() == count);
        // With count 40 this compares row 0 with row 20, the first row of the new page. A page
        // that came back twice would fail here.
        assertNotEquals(name(rows(page), 0), name(rows(page), count / 2));
    }

    /** Menu -> Category -> "All" opens three sort tabs; page 1 shows, the next comes on scroll, a row opens ViewFiles. */
    @Test
    public void categoryListsFilesPageByPage() throws Exception {
        MainActivity main = login();
        shadowOf(main).clickMenuItem(1);
        CategoryList categories = follow(main, CategoryList.class);
        idle();
        RecyclerView categoryRows = rows(categories.getWindow().getDecorView());
        // Eight category rows, with "All Category" first.
        assertEquals(8, categoryRows.getAdapter().getItemCount());
        assertEquals("All Category", name(categoryRows, 0));
        tap(categoryRows.getChildAt(0).findViewById(R.id.rippleview));
        ListFiles list = follow(categories, ListFiles.class);
        assertEquals("All Category", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = list.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(list.getString(R.string.listfiles_popular), tabs.getTabAt(2).getText());

        View page = tab(list, 0);
        // The first page holds 20 rows, and one scroll doubles that to 40.
        assertEquals(20, rows(page).getAdapter().getItemCount());
        scrollFor(page, 40);
        assertEquals("Shopping List.txt", name(rows(page), 0));
        // Row 0, Shopping List.txt, opens ViewFiles with its id docB6.
        tap(rows(page).getChildAt(0).findViewById(R.id.rippleview));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), open.getComponent().getClassName());
        assertEquals("docB6", open.getStringExtra("fileid"));
    }

    /** File types: a type row lists that type only, and each sort tab loads its own order when selected. */
    @Test
    public void fileTypeTabsLoadTheirOwnOrder() throws Exception {
        MainActivity main = login();
        // Menu item 2 opens the same CategoryList screen listing file types, titled
        // categorylist_filetitle.
        shadowOf(main).clickMenuItem(2);
        CategoryList types = follow(main, CategoryList.class);
        idle();
        assertEquals(types.getString(R.string.categorylist_filetitle), ((Toolbar) types.findViewById(R.id.toolbar)).getTitle());
        RecyclerView typeRows = rows(types.getWindow().getDecorView());
        assertEquals("Files Video", name(typeRows, 1));
        tap(typeRows.getChildAt(1).findViewById(R.id.rippleview));
        ListFiles list = follow(types, ListFiles.class);
        assertEquals("Files Video", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());

        // Tab 0 and tab 1 start with different files, which shows each tab loaded its own sort
        // order when it was selected.
        assertEquals("Sunset Timelapse.mp4", name(rows(tab(list, 0)), 0));
        RecyclerView topDownload = rows(tab(list, 1));
        assertEquals("Cat Compilation.mp4", name(topDownload, 0));
    }

    /** A type with no files shows the tab's message; offline, only the no-connection panel shows. */
    @Test
    public void emptyTabAndOfflineShowTheirMessages() {
        login();
        // ListFiles is built directly with contentType filetype and filetype ebook, a type that
        // has no files.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListFiles.class)
                .putExtra("contentType", "filetype").putExtra("filetype", "ebook");
        View page = tab(Robolectric.buildActivity(ListFiles.class, intent).setup().get(), 0);
        assertEquals("Error: Files is empty in this Tab", ((TextView) page.findViewById(R.id.textinfo)).getText().toString());
        assertEquals(0, rows(page).getChildCount());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes a new ListFiles with the same intent show the
        // no-connection panel and hide the pager and tabs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListFiles offline = Robolectric.buildActivity(ListFiles.class, intent).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noinet).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.tabLayout).getVisibility());
    }
}
