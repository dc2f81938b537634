/*
 * Plays a tutorial video stored under the app's files directory in a fullscreen ExoPlayer view,
 * then opens a continuous camera activity when playback ends or the end text is tapped. A Match
 * extra selects both the video, named from the stored sport, and the target:
 * ContinuousCameraMatchActivity with the match, or ContinuousCameraPrivateActivity without one.
 * The player is built once in onCreate, prepared and started in every onResume, paused in onPause
 * with its position saved, and released in onDestroy. Each play-when-ready change is followed by a
 * call to CustomControlDispatcher, which keeps the screen-on flag in step with playback.
 */
package fr.draroria.Activities.Tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraMatchActivity;
import fr.draroria.Activities.ContinuousCameraActivity.ContinuousCameraPrivateActivity;
import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Match;
import fr.draroria.R;

import java.io.File;

public class TutorialCameraActivity extends AppCompatActivity {

    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private Match match;
    private DefaultTrackSelector trackSelector;
    /**
     * True when the next startPlayer should begin playback; onPause sets it from whether the video
     * was playing.
     */
    private boolean shouldAutoPlay;
    /**
     * Window index and position saved in onPause and in the instance state; startPlayer seeks to
     * mResumePosition.
     */
    private int mResumeWindow;
    private long mResumePosition;
    private PlayerView simpleExoPlayerView;
    private ProgressBar progressBar;
    private Runnable runnable;
    private Handler handler;
    private CustomControlDispatcher customControlDispatcher;
    private TextView endTuto;
    private final String STATE_RESUME_WINDOW = "resumeWindow";
    private final String STATE_RESUME_POSITION = "resumePosition";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
            window.setNavigationBarColor(getResources().getColor(R.color.transparent));
            window.getDecorView().setSystemUiVisibility(
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
        setContentView(R.layout.tutorial_camera_activity);

        // Without a match extra the field stays null, which selects the skills video and the
        // private camera activity.
        if (getIntent().getSerializableExtra("match") != null) {
            match = (Match) getIntent().getSerializableExtra("match");
        }

        simpleExoPlayerView = findViewById(R.id.tuto_video_view);
        progressBar = findViewById(R.id.timeline);
        endTuto = findViewById(R.id.end_tuto_video);
        endTuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameraActivity();
            }
        });

        shouldAutoPlay = true;

        // initPlayer must run after simpleExoPlayerView is found, since it attaches the player and
        // dispatcher to that view.
        initPlayer();
        // The file name comes from the sport: a sport name "Tennis de Table" becomes
        // "tennisdetable", giving tutorials/tutorial_tennisdetable.mp4; each "é" becomes "e".
        String sportToPlay = "skills";
        if (match != null) {
            sportToPlay = AppSharedPreference.getSportName(this).toLowerCase();
            sportToPlay = sportToPlay.replaceAll(" ", "");
            sportToPlay = sportToPlay.replaceAll("é", "e");
        }

        setPlayerSource(Uri.fromFile(new File(this.getFilesDir().getPath() + "/tutorials/tutorial_" + sportToPlay + ".mp4")));

        // Restoring must come after setPlayerSource, because that method resets both resume fields
        // to 0.
        if (savedInstanceState != null)
        {
            mResumeWindow = savedInstanceState.getInt(STATE_RESUME_WINDOW);
            mResumePosition = savedInstanceState.getLong(STATE_RESUME_POSITION);
        }

        handler = new Handler();
        // Refresh the progress bar every 10 ms
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                if (player != null) {
                    // Scales position to thousandths of the duration: 15000 ms into a 60000 ms
                    // video gives 15000 * 1000 / 60000 = 250.
                    progressBar.setProgress((int)(player.getCurrentPosition()*1000L/player.getDuration()));
                }

                // Re-posting itself keeps the loop running, also while paused, until onDestroy
                // removes the callback.
                handler.postDelayed(runnable, 10);
            }
        }, 0);

    }

    @Override
    public void onSaveInstanceState(Bundle currentState) {
        currentState.putInt(STATE_RESUME_WINDOW, mResumeWindow);
        currentState.putLong(STATE_RESUME_POSITION, mResumePosition);
        super.onSaveInstanceState(currentState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // startPlayer re-prepares the media source on every resume, the first one included, and is
        // skipped once releasePlayer has nulled the player.
        if (player != null) {
            startPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 10 ms refresh loop, which would otherwise keep posting after the activity is
        // gone.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the position, clamped to at least 0, and pauses; shouldAutoPlay records whether
        // the video was playing, so onResume restarts it only in that case.
        if (simpleExoPlayerView != null && simpleExoPlayerView.getPlayer() != null) {
            if (player != null) {
                mResumeWindow = player.getCurrentWindowIndex();
                mResumePosition = Math.max(0, simpleExoPlayerView.getPlayer().getContentPosition());
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    // Pausing here turns the keep-screen-on flag off through the dispatcher.
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                    shouldAutoPlay = true;
                } else {
                    shouldAutoPlay = false;
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // PRIVATE METHODS
    //

    private void initPlayer() {

        DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector
                .ParametersBuilder(this).build();

        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(parameters);

        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector).build();

        customControlDispatcher = new CustomControlDispatcher();
        simpleExoPlayerView.setControlDispatcher(customControlDispatcher);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {

                // At STATE_ENDED the screen-on flag is cleared and the camera activity opens
                // without a user tap.
                if (playbackState == Player.STATE_ENDED) {
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                    openCameraActivity();
                }

            }
        });
        simpleExoPlayerView.setPlayer(player);

    }

    /**
     * Routes play and pause, from the PlayerView controls and from the activity's own calls,
     * through one place that sets keepScreenOn. The flag is on only while play-when-ready is true
     * and the state is neither IDLE nor ENDED. After forwarding the change to
     * DefaultControlDispatcher it returns true.
     */
    private class CustomControlDispatcher extends DefaultControlDispatcher {

        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {

            // Keep screen on or not
            boolean keepOnScreen = true;
            if (player.getPlaybackState() == Player.STATE_IDLE ||
            player.getPlaybackState() == Player.STATE_ENDED ||
            !playWhenReady) {
                keepOnScreen = false;
            }
            simpleExoPlayerView.setKeepScreenOn(keepOnScreen);
            super.dispatchSetPlayWhenReady(player, playWhenReady);

            return true;
        }
    }

    private void setPlayerSource(Uri uri) {

        MediaItem mediaItem = MediaItem.fromUri(uri);
        MediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
        mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        mResumePosition = 0;
        mResumeWindow = 0;
        shouldAutoPlay = true;

    }


    private void startPlayer() {

        if (player != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(shouldAutoPlay);
            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());

            // C.INDEX_UNSET marks no resume window; the saved fields default to 0, so the seek
            // runs in the current window with mResumePosition.
            boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
            if (haveResumePosition)
            {
                player.seekTo(player.getCurrentWindowIndex(), mResumePosition);
            }
        }
    }

    private void releasePlayer() {

        if (player != null) {
            // Leaves shouldAutoPlay true after release; the player is nulled so later onResume and
            // refresh calls skip it.
            player.setPlayWhenReady(true);
            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    public void openCameraActivity() {

        Intent i;
        // When present, the match travels to the match camera activity as a serializable extra.
        if (match == null) {
            i = new Intent(this, ContinuousCameraPrivateActivity.class);
        }
        else {
            i = new Intent(this, ContinuousCameraMatchActivity.class);
            i.putExtra("match", match);
        }

        // NEW_TASK with CLEAR_TASK starts a fresh task and removes this activity and those below
        // it, so back cannot return to the tutorial video.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

    }

}
