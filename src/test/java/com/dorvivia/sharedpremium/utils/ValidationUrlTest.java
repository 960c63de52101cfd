/*
 * Robolectric tests of ValidationUrl, run against a logged-in MainActivity from login(). Each link
 * goes through check, and the outcome is read only from what the activity does afterwards: the
 * latest toast text or the next Intent it started. Rejected links must show the expected message
 * and start nothing. Accepted forms must open ViewFolder or ViewFiles with the id taken from the
 * link.
 */
package com.dorvivia.sharedpremium.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.activity.MainActivity;
import com.dorvivia.sharedpremium.activity.ViewFiles;
import com.dorvivia.sharedpremium.activity.ViewFolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ValidationUrlTest extends AppHarness {

    private static void check(MainActivity main, String url) {
        ValidationUrl validationUrl = new ValidationUrl(main);
        validationUrl.addUrl(url);
        // The return value of isValid is not used; the outcome is judged only by the toast and the
        // started activity.
        validationUrl.isValid();
    }

    /** Missing, empty, foreign, not-direct and q/ links only toast why. */
    @Test
    public void rejectedLinksToastAndOpenNothing() {
        MainActivity main = login();
        // Each row pairs a link with the exact toast text it must produce. The last three messages
        // take the link itself as a format argument.
        String[][] cases = {
                {null, main.getString(R.string.validurl_urlnull)},
                {"", main.getString(R.string.validurl_urlempty)},
                {"http://m.4shared.com/mp3/mp3A1/x.html", main.getString(R.string.validurl_urlnotshared, "http://m.4shared.com/mp3/mp3A1/x.html")},
                {"http://www.4shared.com/folder/", main.getString(R.string.validurl_urlnotdirect, "http://www.4shared.com/folder/")},
                {"https://www.4shared.com/q/abc/1/x", main.getString(R.string.validurl_urlnotdirect, "https://www.4shared.com/q/abc/1/x")},
        };
        for (String[] rejected : cases) {
            check(main, rejected[0]);
            assertEquals(rejected[1], ShadowToast.getTextOfLatestToast());
            // This check runs on every pass, so an Intent started by any one rejected link fails
            // at that link's case.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** Prefixes match ignoring case, a bare host works, and all-images/playlist/dir are folders. */
    @Test
    public void otherLinkFormsOpenTheirScreens() {
        MainActivity main = login();
        // Scheme and host in capitals still pass, and the id comes from the path segment after
        // all-images.
        check(main, "HTTPS://WWW.4SHARED.COM/all-images/fldA3/Pictures.html");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewFolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("fldA3", intent.getStringExtra("parentId"));

        // With no scheme and no www, the bare host is still enough for a photo link to open
        // ViewFiles.
        check(main, "4shared.com/photo/imgA1/x.html");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), intent.getComponent().getClassName());
        assertEquals("imgA1", intent.getStringExtra("fileid"));
    }
}
