/*
 * Follows the first run from the launcher intent through the tutorial and into the app.
 * MainActivity redirects to Tutorial, and Tutorial's done button steps through the pages. The
 * final click clears the first-tutorial flag and opens MainActivity, which then stays open.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TutorialTest extends AppHarness {

    /** The launcher's first run opens the tutorial, whose done button stores the flag and opens MainActivity. */
    @Test
    public void firstRunWalksTheTutorialIntoTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // On a first run MainActivity finishes at once and starts Tutorial.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        Tutorial tutorial = follow(main, Tutorial.class);

        // Back is refused during the tutorial: the screen stays open and shows the tutorial_notif
        // toast.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        assertEquals(context.getString(R.string.tutorial_notif), ShadowToast.getTextOfLatestToast());

        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        Button done = tutorial.findViewById(R.id.done);
        // The page count comes from the tutorial string array, one page per entry.
        int pages = context.getResources().getStringArray(R.array.tutorial).length;
        int firstColour = ((ColorDrawable) tutorial.findViewById(R.id.relativelayoutTutorial).getBackground()).getColor();
        // Done is clicked pages - 1 times, and each click moves the pager to the next page. With 4
        // pages, the pager goes to 1, 2 and then 3.
        for (int page = 1; page < pages; page++) {
            done.performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // Only a change of background colour between the first and last page is checked, not the
        // exact colour.
        assertNotEquals(firstColour, ((ColorDrawable) tutorial.findViewById(R.id.relativelayoutTutorial).getBackground()).getColor());
        assertEquals(context.getString(R.string.tutorial_done), done.getText().toString());
        // The first-tutorial flag stays set until the last page's done click.
        assertTrue(new SmartPreferences(context).getFirstTutorial());

        done.performClick();
        assertFalse(new SmartPreferences(context).getFirstTutorial());
        assertTrue(tutorial.isFinishing());
        MainActivity started = follow(tutorial, MainActivity.class);
        assertFalse(started.isFinishing());
        // Waits for the oauth token to be stored. After that, this MainActivity should not
        // redirect anywhere as the first run did.
        waitFor(() -> !new SmartPreferences(context).get_oauth_token().isEmpty());
        assertEquals(null, shadowOf(started).getNextStartedActivity());
    }
}
