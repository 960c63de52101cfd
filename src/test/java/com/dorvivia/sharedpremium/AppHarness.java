package com.dorvivia.sharedpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.andexert.library.RippleView;
import com.dorvivia.sharedpremium.activity.MainActivity;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;

/**
 * Base of the screen tests: the stand-in servers run, and the app's own start (MainActivity) logs in.
 * The app's AsyncTasks run on real threads, so waitFor turns the main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    /**
     * Resets the servers' switches, forgets the screens the app keeps in static fields (they outlive a
     * test) and grants what MainActivity would otherwise ask the user for.
     */
    @Before
    public void resetServers() {
        StubServers.reset();
        MainActivity.viewFiles = null;
        MainActivity.downloadListAdapter = null;
        MainActivity.downloadProgress = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Turns the main looper (and so the replies of background tasks) until done holds, 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper, delayed posts included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the launcher activity after the first-run tutorial and waits until it holds a token. */
    public static MainActivity login() {
        SmartPreferences preferences = new SmartPreferences(RuntimeEnvironment.getApplication());
        preferences.updateFirstTutorial(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !preferences.get_oauth_token().isEmpty());
        return main;
    }

    /** Plays a ripple to its end, where its OnRippleCompleteListener runs (a disabled ripple never starts). */
    public static void tap(RippleView ripple) {
        ripple.animateRipple(1, 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame <= ripple.getRippleDuration() / ripple.getFrameRate() + 1; frame++) {
            ripple.draw(canvas);
        }
        idle();
    }

    /** Builds the activity that from started next, checking that it is of the given type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
