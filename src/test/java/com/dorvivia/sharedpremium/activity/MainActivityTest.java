/*
 * Tests MainActivity's start-up and link box. This covers login against the app server, version
 * checks that offer or force an update, the link box and open button, recreation, and the
 * permission result. StubServers is set before an activity is built, so the server answers as the
 * test needs. restarted() covers the paths where MainActivity finishes itself and starts a new
 * instance carrying extras such as errorServer or forceUpdate. The first-tutorial flag and the
 * stored OAuth token are written and read through SmartPreferences on the application context.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.fragment.UpdateApp;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServers;

public class MainActivityTest extends AppHarness {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Made with the application context, so it reads what the activities store.
     */
    private final SmartPreferences preferences = new SmartPreferences(context);
    /** MainActivity after the tutorial, once it has finished itself and started its next self. */
    private MainActivity restarted() {
        // Clearing the first-tutorial flag lets the first instance go straight to its server work,
        // after which it finishes and starts its successor.
        preferences.updateFirstTutorial(false);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first instance to finish; follow then returns the MainActivity it started.
        waitFor(first::isFinishing);
        return follow(first, MainActivity.class);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A refused getToken restarts with errorServer; reload retries until the server answers and a token is stored. */
    @Test
    public void refusedLoginShowsErrorAndReloadRetries() {
        // Set before the first instance is built, so its getToken call is refused.
        StubServers.setAppServerError("maintenance");
        MainActivity failed = restarted();
        assertTrue(failed.getIntent().getBooleanExtra("errorServer", false));
        assertEquals(context.getString(R.string.errorserver), text(failed, R.id.textinfo));
        assertEquals(View.GONE, failed.findViewById(R.id.layoutContent).getVisibility());
        // No token is stored after the refusal.
        assertEquals("", preferences.get_oauth_token());

        AlertDialog reload = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.reload), reload.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        reload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the server still refuses, Reload leads to a new AlertDialog instead of a restart,
        // so the test waits for a dialog other than reload and checks that the screen stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() != reload && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(failed.isFinishing());

        // Once the error is cleared, the next Reload succeeds: a token is stored and the screen
        // restarts without errorServer.
        StubServers.setAppServerError(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(failed::isFinishing);
        assertFalse(preferences.get_oauth_token().isEmpty());
        MainActivity main = follow(failed, MainActivity.class);
        assertFalse(main.getIntent().getBooleanExtra("errorServer", true));
        assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());
    }

    /** A newer versionCode offers the update dialog, whose install button opens the store page. */
    @Test
    public void newerVersionOffersTheStore() {
        // Version 5 is offered without being forced, which is the optional-update path.
        StubServers.setLatestVersion(5, false);
        MainActivity main = login();
        // The update dialog lives in a fragment tagged "Update Info" and appears only after an
        // asynchronous check, hence the wait.
        waitFor(() -> main.getFragmentManager().findFragmentByTag("Update Info") != null);
        AlertDialog dialog = (AlertDialog) ((UpdateApp) main.getFragmentManager().findFragmentByTag("Update Info")).getDialog();
        assertEquals("Version 5 is available.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The install button opens the Play Store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), store.getDataString());
    }

    /** A forced update restarts with forceUpdate: error panel, update dialog, menu left with exit only. */
    @Test
    public void forcedUpdateDisablesTheApp() {
        StubServers.setLatestVersion(5, true);
        MainActivity forced = restarted();
        assertTrue(forced.getIntent().getBooleanExtra("forceUpdate", false));
        assertEquals(context.getString(R.string.mainactivity_needupdate), text(forced, R.id.textinfo));
        UpdateApp update = (UpdateApp) forced.getFragmentManager().findFragmentByTag("Update Info");
        assertEquals("Version 5 is available, this update is required.",
                ((TextView) update.getDialog().findViewById(android.R.id.message)).getText().toString());

        idle();
        android.view.Menu menu = ((Toolbar) forced.findViewById(R.id.toolbar)).getMenu();
        // Items 0 to 8 and search are hidden; only item 9 remains.
        for (int item = 0; item <= 8; item++) {
            assertFalse(menu.findItem(item).isVisible());
        }
        assertFalse(menu.findItem(R.id.search).isVisible());
        assertTrue(menu.findItem(9).isVisible());
    }

    /** A pasted folder link and typed user and file links open their screens through the button. */
    @Test
    public void pastedAndTypedLinksOpenTheirScreens() {
        String folder = "http://www.4shared.com/folder/fldA1/Music.html";
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", folder));
        MainActivity main = login();
        EditText box = main.findViewById(R.id.editTextTransload);
        RippleView open = main.findViewById(R.id.ripple_buttonTransload);
        assertEquals(folder, box.getText().toString());

        tap(open);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewFolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("fldA1", intent.getStringExtra("parentId"));

        // An https link without www is still recognised and opens ViewUsers with ownerId alice.
        box.setText("https://4shared.com/u/alice/Alice.html");
        tap(open);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewUsers.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("ownerId"));

        // A file link starts ViewFiles, and the test waits until that screen shows the file's
        // name.
        box.setText("http://www.4shared.com/mp3/mp3A1/Sunset_Drive.html");
        tap(open);
        ViewFiles file = follow(main, ViewFiles.class);
        waitFor(() -> "Sunset_Drive.mp3".equals(((TextView) file.findViewById(R.id.title)).getText().toString()));
    }

    /** The open button is enabled only while the box names 4shared.com, and its label shows which; a disabled one opens nothing. */
    @Test
    public void openButtonFollowsTheText() {
        MainActivity main = login();
        EditText box = main.findViewById(R.id.editTextTransload);
        RippleView open = main.findViewById(R.id.ripple_buttonTransload);
        assertEquals("", box.getText().toString());
        assertFalse(open.isEnabled());

        // Another host leaves the button disabled, and tapping it starts nothing.
        box.setText("http://example.com/file/abc");
        assertFalse(open.isEnabled());
        tap(open);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A link without a scheme still enables the button.
        box.setText("www.4shared.com/file/abc");
        assertTrue(open.isEnabled());
        // Keeps the background drawable currently shown while enabled. After clear_txt empties the
        // box, a different drawable must show.
        Drawable enabled = open.getChildAt(0).getBackground().getCurrent();
        main.findViewById(R.id.clear_txt).performClick();
        assertFalse(open.isEnabled());
        assertNotEquals(enabled, open.getChildAt(0).getBackground().getCurrent());
    }

    /** Made again (rotation), the screen keeps its link box and open button working. */
    @Test
    public void recreatedScreenStillOpensLinks() {
        preferences.updateFirstTutorial(false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until login has stored a token, so the recreated screen starts after login
        // finished.
        waitFor(() -> !preferences.get_oauth_token().isEmpty());
        MainActivity main = screen.recreate().get();
        ((EditText) main.findViewById(R.id.editTextTransload)).setText("http://www.4shared.com/folder/fldA1/Music.html");
        tap(main.findViewById(R.id.ripple_buttonTransload));
        assertEquals(ViewFolder.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A denied permission toasts once, and is asked for again only while the system still shows the request. */
    @Test
    public void deniedPermissionToastsOnceAndAsksAgainOnlyWhileAllowed() {
        MainActivity main = login();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int toasts = ShadowToast.shownToastCount();
        // Request code 112 with all three denied. This gives one permittionerror toast and no new
        // request while the system shows no rationale.
        main.onRequestPermissionsResult(112, permissions, denied);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.permittionerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Once the first permission has a rationale, the same denied result asks again for all
        // three permissions.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        main.onRequestPermissionsResult(112, permissions, denied);
        assertArrayEquals(permissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
