/*
 * Tests the Search screen, using ListFilesTest's tab and rows helpers to reach each tab's list.
 * Search is reached either from the toolbar search box or directly with a "query" extra. The tests
 * check the number of tabs and hits, the file and audio intents started from hits, and the
 * not-found state.
 */
package com.dorvivia.sharedpremium.activity;

import static com.dorvivia.sharedpremium.activity.ListFilesTest.rows;
import static com.dorvivia.sharedpremium.activity.ListFilesTest.tab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppHarness {

    /** Search for query, opened with the intent Menu's search box builds. */
    public static Search search(String query) {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("query", query);
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    /** The menu's search box opens Search; a web hit opens its file, the "All" tab's menu button plays its audio. */
    @Test
    public void searchFromTheMenuFindsAndPlays() throws Exception {
        MainActivity main = login();
        // Idles the main looper before reading the toolbar's menu.
        idle();
        Toolbar bar = main.findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("sunset", true);
        Search search = follow(main, Search.class);
        assertEquals(10, ((TabLayout) search.findViewById(R.id.tabLayout)).getTabCount());

        // Tab 0 holds the web results.
        RecyclerView web = rows(tab(search, 0));
        assertEquals(5, web.getAdapter().getItemCount());
        tap(web.getChildAt(0).findViewById(R.id.rippleview));
        Intent file = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), file.getComponent().getClassName());
        assertEquals("apkB1", file.getStringExtra("fileid"));

        // Tab 2 is the "All" tab, whose menu button passes its audio hits to MusicPlayer.
        View all = tab(search, 2);
        assertEquals(5, rows(all).getAdapter().getItemCount());
        all.findViewById(R.id.menuOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.contentAudio).performClick();
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), play.getComponent().getClassName());
        // The playlist is JSON under "audioList", with the tracks in an "audioData" array.
        // Playback should start at position 0.
        JSONObject track = new JSONObject(play.getStringExtra("audioList")).getJSONArray("audioData").getJSONObject(0);
        assertEquals("mp3A1", track.getString("audioID"));
        assertEquals("http://www.4shared.com/preview/mp3A1/Sunset_Drive.mp3", track.getString("audioUrl"));
        assertEquals(0, play.getIntExtra("audioPosition", -1));
    }

    /** A query with no hits says so on the web tab and on a category tab. */
    @Test
    public void queryWithoutHitsSaysNotFound() {
        Search search = search("zzzqqq");
        String notFound = search.getString(R.string.search_notfound, "zzzqqq");
        // Position 0 is the web tab and position 3 a category tab. Both should show the same
        // not-found text and hide the menu button.
        for (int position : new int[]{0, 3}) {
            View page = tab(search, position);
            assertEquals(notFound, ((TextView) page.findViewById(R.id.textinfo)).getText().toString());
            assertEquals(View.GONE, page.findViewById(R.id.menuOption).getVisibility());
        }
    }
}
