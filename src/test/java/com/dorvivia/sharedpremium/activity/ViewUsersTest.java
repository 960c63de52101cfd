/*
 * Drives the user profile screen under Robolectric, opening user links through the launcher path
 * shared with ViewFilesTest. open waits until either the profile content or the info panel is
 * visible. The tests read the name and info text, tap the avatar and the root folder row, and add
 * the user to favourites, checking the favourites table afterwards. The second test checks that a
 * user without a first name or avatar is named by account id, and that an unknown user shows the
 * service's error.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.FavoriteDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewUsersTest extends AppHarness {

    /** Opens a user link from the launcher the way its text box does, and waits for the profile or an error. */
    static ViewUsers open(String link) {
        ViewUsers users = ViewFilesTest.openLink(link, ViewUsers.class);
        waitFor(() -> users.findViewById(R.id.relativeContent).getVisibility() == View.VISIBLE
                || users.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        return users;
    }

    static String text(ViewUsers users, int id) {
        return ((TextView) users.findViewById(id)).getText().toString();
    }
    /** A user link shows the profile and avatar (tap opens the picture), adds the user to favourites, opens the root folder. */
    @Test
    public void userLinkShowsProfile() {
        ViewUsers users = open("http://www.4shared.com/u/alice/Alice.html");
        assertEquals("Alice Walker", text(users, R.id.userName));
        String info = text(users, R.id.userInfo);
        assertTrue(info, info.startsWith("Account ID : alice\nMusic and photos from my trips\n\nEmail : alice@mail.example\nPlan : premium\n"));
        // The root folder row is labelled with the root folder's id.
        assertEquals("Folder fldA0", text(users, R.id.folderName));
        View card = users.findViewById(R.id.cardview_thumb);
        // The avatar card becomes clickable only after its image has loaded, so the wait covers
        // both conditions.
        waitFor(() -> card.getVisibility() == View.VISIBLE && card.hasOnClickListeners());
        card.performClick();
        // The avatar tap passes the full-size 512 image to the picture viewer.
        assertEquals("http://www.4shared.com/img/alice/512.png", shadowOf(users).getNextStartedActivity().getStringExtra("thumbUrl"));

        users.findViewById(R.id.addfavorite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(users.getString(R.string.favorite_addsuccess, "Alice Walker"), ShadowToast.getTextOfLatestToast());
        // The favourite is stored under the account id with the type "user", not under the display
        // name.
        assertTrue(new FavoriteDB(users).check("alice", "user"));

        // Tapping the folder row opens the folder screen with the root folder as its parent id.
        tap(users.findViewById(R.id.rippleview));
        Intent folder = shadowOf(users).getNextStartedActivity();
        assertEquals(ViewFolder.class.getName(), folder.getComponent().getClassName());
        assertEquals("fldA0", folder.getStringExtra("parentId"));
    }

    /** A user without a first name or avatar is named by id and shows no picture; an unknown user shows the service's error. */
    @Test
    public void plainAndUnknownUsers() {
        ViewUsers plain = open("http://www.4shared.com/u/carol/x.html");
        // With no first name, the display name falls back to "Account" followed by the id.
        assertEquals("Account carol", text(plain, R.id.userName));
        assertTrue(text(plain, R.id.userInfo).startsWith("Account ID : carol\nPlan : free\n"));
        // With no avatar, the thumbnail card stays hidden, while the favourite button is still
        // shown.
        assertEquals(View.GONE, plain.findViewById(R.id.cardview_thumb).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.addfavorite).getVisibility());
        // No dialog is left showing for this user.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        ViewUsers unknown = open("http://www.4shared.com/u/nosuch/x.html");
        assertEquals(unknown.getString(R.string.general_error, "Not found: /v1_2/users/nosuch"), text(unknown, R.id.textinfo));
    }
}
