package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.squareup.picasso.Picasso;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one video URL or local path, or one entry of a playlist passed as JSON. Moving to the
 * next video restarts this activity with a higher videoPosition, as MusicPlayer does for audio.
 */
public class MoviePlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private Resources res;
    private Context context;
    private String videoUrl;
    private VideoView videoView;
    private ImageView thumbImage;
    private ProgressBar progressBar;
    private int playCount, playNow;
    private boolean isPlaylist = false;
    private DownloadDB downloadDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);
        context = MoviePlayer.this;
        res = getResources();
        downloadDB = new DownloadDB(this);
        videoView = (VideoView) findViewById(R.id.videoView);
        thumbImage = (ImageView) findViewById(R.id.thumbImage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The VideoView anchors the controller to its parent and shows it on touch.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        Intent intent = getIntent();

        if (intent != null) {
            String videoList = intent.getStringExtra("videoList");
            // A playlist extra must look like
            // {"videoList":[{"videoId","videoUrl","fileName","thumbUrl"}]}. A missing key or an
            // out-of-range videoPosition ends the activity with a toast.
            if (videoList != null) { // playlist play
                try {
                    isPlaylist = true;
                    JSONArray videoData = new JSONObject(videoList).getJSONArray("videoList");
                    playNow = intent.getIntExtra("videoPosition", 0);
                    playCount = videoData.length();
                    JSONObject jsonData = videoData.getJSONObject(playNow);
                    videoUrl = jsonData.getString("videoUrl");
                    // A verified local download is played in place of the remote URL, by MusicPlayer's rule.
                    String localFile = MusicPlayer.getLocalFile(downloadDB, jsonData.getString("videoId"));
                    if (localFile != null) {
                        videoUrl = localFile;
                    }
                    play(jsonData.getString("fileName"), jsonData.getString("thumbUrl"));
                } catch (JSONException e) {
                    playerError(res.getString(R.string.general_error, "Playlist error " + e.getMessage()));
                }

            } else { // single play
                videoUrl = intent.getStringExtra("videoUrl");
                if (videoUrl != null && !videoUrl.isEmpty()) {
                    play(intent.getStringExtra("fileName"), intent.getStringExtra("thumbUrl"));
                } else {
                    playerError(res.getString(R.string.general_error, "videoUrl null"));
                }
            }

        } else {
            playerError(res.getString(R.string.general_error, "intent null"));
        }
    }

    private void play(String fileName, String thumbUrl) {
        if (fileName != null && !fileName.isEmpty()) {
            setTitle(fileName);
        }
        // The thumbnail covers the video until it is prepared.
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            Picasso.with(context).load(thumbUrl).into(thumbImage);
        }
        videoView.setVideoPath(videoUrl);
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        progressBar.setVisibility(View.GONE);
        thumbImage.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playNext();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        // The extra code is mapped first, then the top-level one, as in MusicPlayer. An unmatched
        // pair leaves msg null, so a single video shows nothing and the activity stays open.
        String msg = MusicPlayer.errorMessage(res, extra);
        if (msg == null) msg = MusicPlayer.errorMessage(res, what);

        // In a playlist, a failed video is skipped like a finished one and no message is shown.
        if (isPlaylist) {
            playNext();
        } else if (msg != null) {
            playerError(msg);
        }

        // Handled here, so VideoView shows no dialog of its own and does not call onCompletion.
        return true;
    }

    /**
     * Restarts this activity with the next videoPosition, or finishes after the last video or a
     * single one.
     */
    private void playNext() {
        videoView.stopPlayback();
        if (isPlaylist && playCount > playNow + 1) {
            Intent intent = getIntent();
            intent.putExtra("videoPosition", playNow + 1);
            finish();
            startActivity(intent);
        } else {
            finish();
        }
    }

    public void playerError(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }
}
