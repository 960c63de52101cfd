/*
 * Plays one audio track per activity instance, either a single URL from the intent extras or one
 * entry of a JSON playlist. A downloaded copy whose MD5 checks out replaces the playlist URL.
 * Startup loads the thumbnail asynchronously and only then sets the player's data source, whose
 * asynchronous preparation ends in onPrepared, which starts playback and shows the controller. The
 * activity itself is the controller's MediaPlayerControl. When a playlist track finishes or fails,
 * the activity finishes and restarts itself with the next position, and onDestroy releases the old
 * player each time. The blurred background, round artwork and palette-based bar colors come from
 * the track's bitmap.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.db.DownloadDB;
import com.dorvivia.sharedpremium.utils.GoogleLibs;
import com.dorvivia.sharedpremium.utils.MD5File;
import com.dorvivia.sharedpremium.utils.SmartBitmap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaController.MediaPlayerControl {

    private Resources res;
    /**
     * audioList keeps the raw playlist JSON so that it can be put back into the intent for the
     * next track.
     */
    private String audioUrl, audioList;
    private Context context;
    private MediaPlayer mediaPlayer;
    private MediaController controller;
    private ImageView backgroundImage, trackImage;
    private TextView trackName;
    private LinearLayout adView, mediaContent;
    private ProgressBar progressBar;
    private ActionBar actionBar;
    /**
     * playCount is the playlist length and playNow the zero-based index of the current track;
     * together they decide whether a finished track was the last one.
     */
    private int playCount, playNow;
    private JSONArray audioData;
    /**
     * Set only when the intent carries a playlist; it decides whether completion and errors move
     * to the next track or just close.
     */
    private boolean isPlaylist = false;
    private DownloadDB downloadDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        context = MusicPlayer.this;
        res = getResources();
        downloadDB = new DownloadDB(this);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        mediaContent = (LinearLayout) findViewById(R.id.mediaContent);
        trackImage = (ImageView) findViewById(R.id.trackImage);
        trackName = (TextView) findViewById(R.id.trackName);
        adView = (LinearLayout) findViewById(R.id.adView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        actionBar = getSupportActionBar();
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // While the controller is shown it takes key events itself, so Back is caught here too. It
        // stops the player and finishes the screen, and the event is still passed on to super.
        controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (controller != null && controller.isShowing()) {
                        controller.hide();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    MusicPlayer.this.finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // The ad and analytics helper is a static set by MainActivity. It is used only when that
        // instance exists, so this screen still plays without it.
        GoogleLibs googleLibs = MainActivity.googleLibs;
        if (googleLibs != null && this != null) {
            googleLibs.setActivity(this);
            googleLibs.googleadmob(adView);
            googleLibs.analistycs();
        }


        Intent intent = getIntent();

        if (intent != null) {
            audioList = intent.getStringExtra("audioList");
            String audioTitle, audioThumb, audioID;
            // The expected shape is
            // {"audioData":[{"audioID","audioUrl","audioTitle","audioThumb"},...]}, with the
            // position defaulting to 0. An out-of-range position or a missing key throws
            // JSONException, which closes the player with a toast.
            if (audioList != null) { // playlist play  JSONObject
                try {
                    isPlaylist = true;
                    JSONObject jsonAudioList = new JSONObject(audioList);
                    audioData = jsonAudioList.getJSONArray("audioData");
                    playNow = intent.getIntExtra("audioPosition", 0);
                    playCount = audioData.length();
                    JSONObject jsonData = audioData.getJSONObject(playNow);
                    audioID = jsonData.getString("audioID");
                    audioUrl = jsonData.getString("audioUrl");
                    // A verified local download wins over the remote URL, so a downloaded track
                    // plays offline.
                    String localFile = getLocalFile(downloadDB, audioID);
                    if (localFile != null) {
                        audioUrl = localFile;
                    }
                    audioTitle = jsonData.getString("audioTitle");
                    audioThumb = jsonData.getString("audioThumb");
                    setInfo(audioTitle);
                    setThumb(audioThumb);
                } catch (JSONException e) {
                    playerError(res.getString(R.string.general_error, "Playlist error " + e.getMessage()));
                }

            } else { // single play
                // A single track is played from its URL as given; no local-file lookup is done for
                // it.
                audioUrl = intent.getStringExtra("audioUrl");
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    setUI(getBitmapLogo());
                    audioThumb = intent.getStringExtra("audioThumb");
                    audioTitle = intent.getStringExtra("audioTitle");
                    setInfo(audioTitle);
                    setThumb(audioThumb);

                } else {
                    playerError(res.getString(R.string.general_error, "audioUrl null"));
                }

            }

        } else {
            playerError(res.getString(R.string.general_error, "intent null"));
        }


    }

    @Nullable
    static String getLocalFile(DownloadDB downloadDB, String audioID) {
        if (downloadDB.check(audioID)) {
            HashMap<String, String> map = downloadDB.getFilePathSize(audioID);
            String filename = map.get("filename");
            String filepath = map.get("filepath");
            String md5 = map.get("md5");
            File file = new File(filepath + "/" + filename);
            if (file.exists() && MD5File.checkMD5(md5, file)) {
                return filepath + "/" + filename;
            }

        }
        return null;
    }

    private void setInfo(String title) {
        // A null or empty title hides the track name and leaves the action bar title unchanged.
        if (title != null && !title.isEmpty()) {
            trackName.setText(title);
            actionBar.setTitle(title);
        } else {
            trackName.setVisibility(View.GONE);
        }
    }

    private void setThumb(String thumbUrl) {
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            // The default logo is shown right away as a placeholder while the thumbnail loads.
            setUI(getBitmapLogo());
            SmartBitmap smartBitmap = new SmartBitmap(context, thumbUrl, true, new SmartBitmap.onBitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap bitmapImage, String message) {
                    // A failed load leaves the placeholder in place, but playback still starts.
                    if (bitmapImage != null) {
                        setUI(bitmapImage);
                    }
                    // The player is gone when the screen was destroyed while the thumbnail loaded.
                    if (mediaPlayer != null) {
                        mediaPlayer();
                    }
                }
            });
            smartBitmap.execute();
        } else {
            setUI(getBitmapLogo());
            // With no thumbnail, playback is set up at once instead of waiting for a download.
            mediaPlayer();
        }
    }

    private void mediaPlayer() {
        try {
            // Each track uses a fresh activity and player, so the data source is set only once per
            // player. A source that cannot be opened ends the player with an error toast.
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IOException e) {
            playerError(res.getString(R.string.general_error, e.getMessage()));
        }
    }

    //tap the screen to show the MediaController
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A timeout of 0 keeps the controller visible until it is hidden explicitly.
        controller.show(0);
        return true;
    }

    /**
     * These MediaPlayerControl methods pass the controller's requests straight to the player that
     * the activity owns.
     */
    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // A fixed 0 means the controller never draws a buffered portion.
        return 0;
    }

    /**
     * All three capabilities return true, so the controller always enables its pause and both seek
     * buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //callback to indicate the percentage of streaming buffered
    }


    @Override
    public void onCompletion(MediaPlayer _mediaPlayer) {

        if (isPlaylist) {

            // This is the last track when the next index would equal the count. For example, with
            // 3 tracks the activity closes after position 2.
            if (playCount == playNow + 1) {
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                }
                finish();

            } else {
                // For the next track the same intent is reused with the advanced position. finish
                // comes before startActivity, so this instance's onDestroy releases its player
                // before a new one plays.
                playNow++;
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                }
                Intent intent = getIntent();
                intent.putExtra("audioList", audioList);
                intent.putExtra("audioPosition", playNow);
                finish();
                startActivity(intent);
            }

        } else {

            if (controller != null && controller.isShowing()) {
                controller.hide();
            }
            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
                _mediaPlayer.reset();
            }
            finish();
        }

    }


    /**
     * The message for a media error code (an extra or a top-level one), or null for a code that
     * is not mapped. MoviePlayer shows the same messages.
     */
    static String errorMessage(Resources res, int extra) {

        String msg = null;
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            msg = res.getString(R.string.media_error_io);
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = res.getString(R.string.media_error_malformed);

        } else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = res.getString(R.string.media_error_timed_out);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = res.getString(R.string.media_error_unsupported);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            msg = res.getString(R.string.media_error_2147483648);
        }
        return msg;
    }

    //error listener
    @Override
    public boolean onError(MediaPlayer _mediaPlayer, int what, int extra) {

        // The extra code is mapped first, then the top-level one (server died, unknown). An
        // unmatched pair leaves msg null, so a single track shows nothing and the activity stays
        // open.
        String msg = errorMessage(res, extra);
        // For a playlist the message is not shown at all: a failing track is skipped like a
        // finished one, or the screen closes after the last one. Returning true marks the error as
        // handled, so MediaPlayer does not go on to call onCompletion.
        if (msg == null) msg = errorMessage(res, what);


        if (isPlaylist) {
            if (playCount == playNow + 1) {
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                }
                finish();

            } else {
                playNow++;
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.reset();
                }
                Intent intent = getIntent();
                intent.putExtra("audioList", audioList);
                intent.putExtra("audioPosition", playNow);
                finish();
                startActivity(intent);
            }

        } else {
            if (msg != null) {
                playerError(msg);
            }
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The parameter shadows the field, but both refer to the same player. The controller is
        // bound and anchored only now, once duration and seeking are available.
        progressBar.setVisibility(View.GONE);
        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaContent);
        controller.setEnabled(true);
        mediaPlayer.start();
        // Showing the controller's window is skipped when the activity is already finishing, for
        // example after Back was pressed during preparation.
        if (!this.isFinishing()) {
            controller.show(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back stops and resets the player before finishing, so sound ends right away instead of
        // at onDestroy. Other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (controller != null && controller.isShowing()) {
                controller.hide();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        finish();
    }


    public void playerError(String msg) {
        // Each error path that calls this ends the screen after the toast.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The player goes with its screen, so a rotation or the next track leaves no old one
        // playing. The controller is hidden first, since its progress updates read the player.
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }


    public void setUI(Bitmap bitmapImage) {

        // A radius of 25 is the largest that ScriptIntrinsicBlur accepts, which gives the
        // strongest blur for the background.
        Bitmap backgroundBitmap = blurImage(bitmapImage, 25);
        backgroundImage.setImageBitmap(backgroundBitmap); // Set the background to blur image
        // Fades the blurred background from full to half opacity over one second, and fillAfter
        // keeps it at half.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);
        trackImage.setImageBitmap(circleCroop(bitmapImage));
        Palette.from(bitmapImage)
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                        // The muted swatch falls back to black when the palette has none. A dark
                        // color switches the track name to the platform's large text style, using
                        // the single-argument setter from API 23 and the context-based one before
                        // that.
                        int color = palette.getMutedColor(defaultColor);
                        if (isColorDark(color)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                trackName.setTextAppearance(android.R.style.TextAppearance_Large);
                            } else {
                                trackName.setTextAppearance(context, android.R.style.TextAppearance_Large);
                            }
                        }
                        // Scales only the alpha to 90%. For example, an opaque color with alpha
                        // 255 becomes round(229.5) = 230 for the status and navigation bars, which
                        // can only be colored from API 21.
                        int alphaColor = Color.argb(
                                Math.round(Color.alpha(color) * 0.9f),
                                Color.red(color),
                                Color.green(color),
                                Color.blue(color));
                        actionBar.setBackgroundDrawable(new ColorDrawable(color));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(alphaColor);
                            getWindow().setNavigationBarColor(alphaColor);
                        }

                    }
                });


    }

    public Bitmap getBitmapLogo() {

        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    private Bitmap blurImage(Bitmap input, float radius) {
        // The output has the input's size and ARGB_8888 format. The RenderScript context is
        // created and destroyed on each call.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(this);

        Allocation tmpIn = Allocation.createFromBitmap(rs, input);
        Allocation tmpOut = Allocation.createFromBitmap(rs, output);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(radius);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(output);
        rs.destroy();
        return output;
    }


    public Bitmap circleCroop(Bitmap bitmap) {
        // The output starts fully transparent, a circle is drawn, and SRC_IN then keeps bitmap
        // pixels only inside it. The radius is half the width, so a 200x100 image gets a circle of
        // radius 100 centered at (100,50), which is cut off at the top and bottom.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Check if the color is dark
     */
    public boolean isColorDark(int color) {
        // Darkness is 1 minus the weighted luminance scaled to 0–1. Pure red gives 1 − 0.299 =
        // 0.701, which counts as dark, and white gives 0, which does not. Exactly 0.5 counts as
        // dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false;
        }
        return true;
    }
}
