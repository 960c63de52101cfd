/*
 * Tests MoviePlayer through the listeners on its VideoView shadow. Each step builds a new player
 * from the intent the previous player started. This follows a playlist along the "videoPosition"
 * extra until no further intent appears. The tests cover completion, skipping on error, local
 * playback of a downloaded entry, and the toasts for a missing URL or an out-of-range position.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class MoviePlayerTest extends AppHarness {

    /**
     * Shadow of the player's VideoView, which exposes the path it was given, its state and its
     * completion and error listeners.
     */
    private static ShadowVideoView video(MoviePlayer player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView));
    }

    /** A folder's videos play one after another; a verified download is played from disk. */
    @Test
    public void folderVideosPlayEachInTurn() throws Exception {
        login();
        // Borrows MusicPlayerTest's helper, choosing the video row of the folder menu. The
        // returned intent carries the playlist as JSON under "videoList".
        Intent intent = MusicPlayerTest.folderMenu("fldA2", R.id.contentVideo);
        JSONArray videos = new JSONObject(intent.getStringExtra("videoList")).getJSONArray("videoList");
        assertEquals(4, videos.length());
        // Only entry 1 gets a download row with a matching md5, so only that entry is expected to
        // play from the local file.
        String local = MusicPlayerTest.download(videos.getJSONObject(1).getString("videoId"), MusicPlayerTest.ABC_MD5);

        for (int i = 0; i < videos.length(); i++) {
            // Each pass starts from the intent queued by the previous pass, so the loop walks the
            // playlist in order.
            MoviePlayer player = Robolectric.buildActivity(MoviePlayer.class, intent).setup().get();
            assertEquals(videos.getJSONObject(i).getString("fileName"), player.getTitle().toString());
            // Entry 1 expects the downloaded file's path. Every other entry expects its stream
            // URL.
            assertEquals(i == 1 ? local : videos.getJSONObject(i).getString("videoUrl"), video(player).getVideoPath());
            assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
            // Firing completion by hand stands in for the video reaching its end.
            video(player).getOnCompletionListener().onCompletion(null);
            assertTrue(player.isFinishing());
            intent = shadowOf(player).getNextStartedActivity();
            // With 4 videos, passes 0 to 2 queue positions 1, 2 and 3. The last pass queues
            // nothing, so both sides of the comparison are null.
            assertEquals(i == videos.length() - 1 ? null : i + 1, intent == null ? null : intent.getIntExtra("videoPosition", 0));
        }
    }

    /** A playlist skips failed videos without a toast. */
    @Test
    public void failedVideosAreSkippedInAPlaylist() throws Exception {
        // Both entries share one URL and neither has a download row, so both stream.
        String url = "http://www.4shared.com/preview/vidA2/Cat%20Compilation.mp4";
        JSONArray videos = new JSONArray();
        for (String id : new String[]{"vidA2", "vidA3"}) {
            videos.put(new JSONObject().put("videoId", id).put("videoUrl", url).put("fileName", id).put("thumbUrl", ""));
        }
        Intent intent = new Intent().putExtra("videoList", new JSONObject().put("videoList", videos).toString());
        for (int i = 0; i < 2; i++) {
            MoviePlayer player = Robolectric.buildActivity(MoviePlayer.class, intent).setup().get();
            assertEquals(url, video(player).getVideoPath());
            // Each error must finish the player and queue the next entry. After the second entry
            // nothing is queued, and no toast appears at any point.
            video(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            assertTrue(player.isFinishing());
            intent = shadowOf(player).getNextStartedActivity();
        }
        assertNull(intent);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** No URL, or a position past the playlist, ends the player with an error toast. */
    @Test
    public void missingVideoEndsWithAToast() throws Exception {
        // An intent with no extras has no video URL, so the player should finish at once with a
        // general error toast.
        MoviePlayer none = Robolectric.buildActivity(MoviePlayer.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.general_error, "videoUrl null"), ShadowToast.getTextOfLatestToast());

        JSONArray videos = new JSONArray().put(new JSONObject().put("videoId", "vidA2").put("videoUrl", "u").put("fileName", "f").put("thumbUrl", ""));
        // Position 1 with a one-entry list is past the end, because only index 0 exists. The check
        // uses startsWith, so text after the prefix is not checked.
        MoviePlayer past = Robolectric.buildActivity(MoviePlayer.class, new Intent().putExtra("videoPosition", 1)
                .putExtra("videoList", new JSONObject().put("videoList", videos).toString())).setup().get();
        assertTrue(past.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(past.getString(R.string.general_error, "Playlist error")));
    }
}
