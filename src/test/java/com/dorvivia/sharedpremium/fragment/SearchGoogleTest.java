/*
 * Robolectric checks of the two web-search tabs of the Search activity. For "sunset", position 1
 * must list "Sunset Beach.jpg" first. For "collection", position 0 must start with 10 rows and is
 * then scrolled with ListFilesTest.scrollFor to 20, which is one more page of ten.
 */
package com.dorvivia.sharedpremium.fragment;

import static com.dorvivia.sharedpremium.activity.ListFilesTest.name;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.rows;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.scrollFor;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.tab;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.activity.Search;
import com.dorvivia.sharedpremium.activity.SearchTest;

import org.junit.Test;

public class SearchGoogleTest extends AppHarness {

    /** The Latest tab asks for the newest first; web hits page ten at a time on scroll. */
    @Test
    public void webTabsPageOnScrollAndSortByDate() {
        Search search = SearchTest.search("sunset");
        assertEquals("Sunset Beach.jpg", name(rows(tab(search, 1)), 0));

        // A fresh Search activity is built for the second query, so the paging check starts from
        // an unscrolled list.
        search = SearchTest.search("collection");
        View page = tab(search, 0);
        assertEquals(10, rows(page).getAdapter().getItemCount());
        scrollFor(page, 20);
    }
}
