/*
 * Tests MusicPlayer on Robolectric's MediaPlayer shadow. A create listener records every
 * MediaPlayer the code builds, and lastPlayer inspects the newest one. Sources must be registered
 * with playable before a player opens them. Advancing the main looper by the registered duration
 * finishes a track. The helpers download and folderMenu are static and are shared with
 * MoviePlayerTest. download writes a local file plus a DownloadDB row, and folderMenu opens a
 * folder's content menu and returns the intent it starts.
 */
package com.dorvivia.sharedpremium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorvivia.sharedpremium.AppHarness;
import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MusicPlayerTest extends AppHarness {

    /**
     * Passed as the recorded md5 in tests that expect the downloaded file to be played from disk
     * rather than streamed.
     */
    static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";
    /**
     * Every MediaPlayer created during the current test, in creation order. JUnit makes a new test
     * instance per test, so the list starts empty each time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Registered before each test so that players built during activity setup are also
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Lets Robolectric's media player play the source for ten seconds. */
    static void playable(String source) {
        // Duration is 10000 ms and the preparation delay is 0. That is why idling the looper for
        // ten seconds completes a track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** A download row for fileid whose file holds "abc", recorded with the given md5; returns the file's path. */
    static String download(String fileid, String md5) throws Exception {
        // The file sits in the app's files directory as fileid plus ".bin". Its three bytes match
        // the size 3 recorded in the row.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), fileid + ".bin");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        // The row stores the file name, the parent directory and the md5 the player later compares
        // against.
        new DownloadDB(RuntimeEnvironment.getApplication()).add(fileid, "", file.getName(), "", 3, "", file.getParent(), "", md5);
        return file.getPath();
    }

    /** Opens a folder as ValidationUrl does, waits for its files and taps the given row of its menu; returns the intent that starts. */
    static Intent folderMenu(String folderId, int row) {
        ViewFolder folder = Robolectric.buildActivity(ViewFolder.class, new Intent().putExtra("parentId", folderId)).setup().get();
        RecyclerView list = folder.findViewById(R.id.recyclerView);
        // The ViewFolder list loads asynchronously. The tests expect at least four entries before
        // they open the folder menu.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 4);
        folder.findViewById(R.id.menuOption).performClick();
        // The row id picks which media type the dialog hands to a player, for example contentAudio
        // or contentVideo.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        return shadowOf(folder).getNextStartedActivity();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if no MediaPlayer has been created yet, so callers wait for or trigger player
        // creation first.
        return shadowOf(players.get(players.size() - 1));
    }

    /** A folder's audio plays track after track, each screen releasing its player; a verified download is played from disk. */
    @Test
    public void folderPlaylistPlaysEachTrackInTurn() throws Exception {
        login();
        Intent intent = folderMenu("fldA1", R.id.contentAudio);
        JSONArray tracks = new JSONObject(intent.getStringExtra("audioList")).getJSONArray("audioData");
        assertEquals(4, tracks.length());
        for (int i = 0; i < tracks.length(); i++) {
            // Every stream URL is registered, as is the local path below, because entry 1 is
            // expected to play from disk.
            playable(tracks.getJSONObject(i).getString("audioUrl"));
        }
        String local = download(tracks.getJSONObject(1).getString("audioID"), ABC_MD5);
        playable(local);

        for (int i = 0; i < tracks.length(); i++) {
            // The controller is kept so that the screen can be destroyed after its track ends.
            ActivityController<MusicPlayer> screen = Robolectric.buildActivity(MusicPlayer.class, intent).setup();
            MusicPlayer player = screen.get();
            assertEquals(tracks.getJSONObject(i).getString("audioTitle"), player.getSupportActionBar().getTitle());
            // Playback starts asynchronously, so the data source is checked only once the player
            // is really playing.
            waitFor(() -> lastPlayer().isReallyPlaying());
            String source = i == 1 ? local : tracks.getJSONObject(i).getString("audioUrl");
            assertEquals(DataSource.toDataSource(source), lastPlayer().getDataSource());
            // Ten seconds matches the registered 10000 ms duration. Completion should then finish
            // the screen and queue the next track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(player.isFinishing());
            intent = shadowOf(player).getNextStartedActivity();
            // With 4 tracks, the passes queue positions 1, 2 and 3 and then nothing.
            assertEquals(i == tracks.length() - 1 ? null : i + 1, intent == null ? null : intent.getIntExtra("audioPosition", 0));
            // Destroying the screen should release its player, which moves the shadow to END.
            screen.destroy();
            assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** One track toasts a known error code and ignores others; a playlist skips a failed track or ends after the last. */
    @Test
    public void errorsToastForOneTrackAndSkipInAPlaylist() throws Exception {
        String url = "http://www.4shared.com/preview/mp3A2/Morning%20Coffee.mp3";
        playable(url);
        MusicPlayer single = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("audioUrl", url).putExtra("audioTitle", "Morning Coffee.mp3")).setup().get();
        // An unrecognised what/extra pair is ignored: the player keeps running and no toast
        // appears.
        lastPlayer().invokeErrorListener(12345, 12345);
        assertFalse(single.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // MEDIA_ERROR_IO as the extra code maps to the media_error_io toast and ends the
        // single-track player.
        lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(single.isFinishing());
        assertEquals(single.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());

        // A download whose md5 does not match is not played: the track streams.
        download("mp3A2", "00000000000000000000000000000000");
        JSONArray tracks = new JSONArray();
        for (String id : new String[]{"mp3A2", "mp3A3"}) {
            tracks.put(new JSONObject().put("audioID", id).put("audioUrl", url).put("audioTitle", id).put("audioThumb", ""));
        }
        Intent intent = new Intent().putExtra("audioList", new JSONObject().put("audioData", tracks).toString());
        for (int i = 0; i < 2; i++) {
            MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
            // mp3A2 has a download row, but its md5 does not match, so the stream URL is still
            // expected.
            assertEquals(DataSource.toDataSource(url), lastPlayer().getDataSource());
            lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            assertTrue(player.isFinishing());
            intent = shadowOf(player).getNextStartedActivity();
        }
        assertNull(intent);
        // The one toast is the IO error from the single track. Playlist errors add none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** No URL, or a position past the playlist, ends the player with an error toast. */
    @Test
    public void missingTrackEndsWithAToast() throws Exception {
        // No extras means no audio URL, so the player should finish with a general error toast.
        MusicPlayer none = Robolectric.buildActivity(MusicPlayer.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.general_error, "audioUrl null"), ShadowToast.getTextOfLatestToast());

        JSONArray tracks = new JSONArray().put(new JSONObject().put("audioID", "mp3A2").put("audioUrl", "u").put("audioTitle", "t").put("audioThumb", ""));
        // Position 1 is past a one-entry list, which only has index 0.
        MusicPlayer past = Robolectric.buildActivity(MusicPlayer.class, new Intent().putExtra("audioPosition", 1)
                .putExtra("audioList", new JSONObject().put("audioData", tracks).toString())).setup().get();
        assertTrue(past.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(past.getString(R.string.general_error, "Playlist error")));
    }
}
