/*
 * Robolectric tests of the search screen's result tabs. Each test builds a Search activity through
 * SearchTest.search with a query and picks a tab page by pager position with ListFilesTest.tab. It
 * then either presses the page's menu button and reads the Intent started from the activity's
 * shadow, or counts the rows of the page's list. The first test visits positions 3, 4, 5, 9, 2 and
 * then 3 again, so its last check depends on tab 9 having been shown before it.
 */
package com.dorvivia.sharedpremium.fragment;

import static com.dorvivia.sharedpremium.activity.ListFilesTest.rows;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.scrollFor;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.ImageSlider;
import com.dorvivia.sharedpremium.activity.MoviePlayer;
import com.dorvivia.sharedpremium.activity.MusicPlayer;
import com.dorvivia.sharedpremium.activity.Search;
import com.dorvivia.sharedpremium.activity.SearchTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Search4sharedTest extends AppHarness {

    /** Presses the menu button of tab position and returns what it started. */
    private static Intent menuButton(Search search, int position) {
        View page = tab(search, position);
        page.findViewById(R.id.menuOption).performClick();
        // getNextStartedActivity returns the oldest started Intent not yet read and removes it.
        // Each call therefore sees only what this click started, or null if it started nothing.
        return shadowOf(search).getNextStartedActivity();
    }

    /** A category tab's menu button opens its own kind of hits directly; "All" offers each kind it holds. */
    @Test
    public void menuButtonOpensTheHitsOfItsKind() throws Exception {
        Search search = SearchTest.search("sunset");
        Intent music = menuButton(search, 3);
        assertEquals(MusicPlayer.class.getName(), music.getComponent().getClassName());
        // The extra is a JSON string, and a single entry in audioData means the "sunset" search is
        // expected to give exactly one music hit.
        assertEquals(1, new JSONObject(music.getStringExtra("audioList")).getJSONArray("audioData").length());

        Intent movie = menuButton(search, 4);
        assertEquals(MoviePlayer.class.getName(), movie.getComponent().getClassName());
        JSONObject video = new JSONObject(movie.getStringExtra("videoList")).getJSONArray("videoList").getJSONObject(0);
        assertEquals("vidA1", video.getString("videoId"));
        // The preview link carries the file name URL-encoded, so the space in "Sunset
        // Timelapse.mp4" appears as %20.
        assertEquals("http://www.4shared.com/preview/vidA1/Sunset%20Timelapse.mp4", video.getString("videoUrl"));
        assertEquals("Sunset Timelapse.mp4", video.getString("fileName"));
        assertEquals("http://www.4shared.com/img/vidA1/160.png", video.getString("thumbUrl"));
        // With -1 as the default, a missing extra fails this check instead of passing as 0.
        assertEquals(0, movie.getIntExtra("videoPosition", -1));

        Intent slider = menuButton(search, 5);
        assertEquals(ImageSlider.class.getName(), slider.getComponent().getClassName());
        JSONArray images = new JSONObject(slider.getStringExtra("imageList")).getJSONArray("imageData");
        // Both ids are joined into one string, so a single assertion checks the two hits and their
        // order.
        assertEquals("[imgA1, imgC4]", "[" + images.getJSONObject(0).getString("fileid") + ", " + images.getJSONObject(1).getString("fileid") + "]");
        assertEquals("Sunset Beach.jpg", images.getJSONObject(0).getString("filename"));

        // Tab 9 holds a single row and its menu button is GONE, so there is nothing to press
        // there.
        View android = tab(search, 9);
        assertEquals(1, rows(android).getAdapter().getItemCount());
        assertEquals(View.GONE, android.findViewById(R.id.menuOption).getVisibility());

        View all = tab(search, 2);
        int[] rows = {R.id.contentVideo, R.id.contentImage};
        Class<?>[] opens = {MoviePlayer.class, ImageSlider.class};
        // rows and opens pair up by index: pressing the dialog row rows[i] must start the activity
        // opens[i].
        for (int i = 0; i < rows.length; i++) {
            // The menu button is pressed on every pass, so getLatestDialog returns the dialog this
            // press just showed.
            all.findViewById(R.id.menuOption).performClick();
            ShadowDialog.getLatestDialog().findViewById(rows[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        }

        // The pager dropped the music tab's view while tab 9 showed; made again, it loads again.
        assertEquals(MusicPlayer.class.getName(), menuButton(search, 3).getComponent().getClassName());
    }

    /** Hits come 20 a page; the next page is asked for when the list is scrolled to its bottom. */
    @Test
    public void categoryTabPagesOnScroll() {
        View page = tab(SearchTest.search("collection"), 2);
        assertEquals(20, rows(page).getAdapter().getItemCount());
        // scrollFor gets 40, two pages of 20, and carries out whatever check follows the scroll;
        // the test asserts nothing after it.
        scrollFor(page, 40);
    }
}
