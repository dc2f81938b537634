/*
 * Hosts the top video player: an ExoPlayer instance shown in a PlayerView, with its own back,
 * more, previous, next, slow-motion, share and fullscreen buttons. playVideo and playPrivateVideo
 * build the view and player on first use, choose an HLS or default media source by whether the URI
 * contains "m3u8", reset speed and resume state, then start playback; in mode 0 they also keep a
 * history, matched by URI, that the previous and next buttons walk. Fullscreen moves the
 * PlayerView out of its container into a fullscreen Dialog and back, driven by the fullscreen
 * button, the back buttons or an orientation listener, all gated by a 1300 ms rotation flag.
 * Lifecycle callbacks save and restore the resume window, position and fullscreen flag, pause and
 * resume the player, and release it on destroy. Play and pause changes go through a custom control
 * dispatcher that keeps the screen on, updates MainActivity's drag-view play button and restarts
 * the streaming measurement tagger created for HLS videos.
 */
package fr.draroria.Activities.Video;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.Player.PlayerUtils;
import fr.draroria.Extensions.Player.TrackSelectionDialog;
import fr.draroria.Models.Share;
import fr.draroria.Models.Sport;
import fr.draroria.Models.Video;
import fr.draroria.R;
import fr.mediametrie.mesure.library.android.Estat;
import fr.mediametrie.mesure.library.android.EstatStreamingTagger;

import java.util.ArrayList;

public class TopFragmentVideo extends Fragment {


    public TopFragmentVideo() {
    }

    private String thumbUrl;
    /**
     * Created lazily by initSimpleExoPlayerView on the first playVideo or playPrivateVideo call,
     * so it stays null until a video has been played.
     */
    public PlayerView simpleExoPlayerView;

    private ImageButton exoMore, exoBack, exoPrev, exoNext, exoSlowMoButton, exoShare;

    private View view;

    private Activity mActivity;
    private Handler mainHandler;

    /**
     * Null until initPlayer runs and again after releasePlayer; every public control method checks
     * it before use.
     */
    public SimpleExoPlayer player;
    /**
     * Boxed, and first assigned in initPlayer, so resetPlayerAttributes (which unboxes it) must
     * only run after the player exists; playVideo keeps that order.
     */
    private Boolean isSlowMo;
    /**
     * Resume state filled by onPause and by the saved-instance bundle, cleared by
     * resetPlayerAttributes and applied by startPlayer. playbackPos is the last position in whole
     * seconds written by the main-thread runnable in positionCallback.
     */
    private long mResumePosition;
    private int mResumeWindow, playbackPos;
    /**
     * Whether startPlayer should begin playing; onPause sets it to match whether the player was
     * playing when paused, so a paused video stays paused after resume.
     */
    private boolean shouldAutoPlay;
    public Video currentVideo;
    /**
     * Modes 1, 2 and 3 delegate previous and next to MainActivity's match lists and clear the
     * local history; mode 0 uses the videoPlayed history.
     */
    public int currentMode;
    private DataSource.Factory mediaDataSourceFactory;

    private DefaultTrackSelector trackSelector;

    private MediaSource mediaSource;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; they must stay identical in both
     * places.
     */
    private final String STATE_RESUME_WINDOW = "resumeWindow";
    private final String STATE_RESUME_POSITION = "resumePosition";
    private final String STATE_PLAYER_FULLSCREEN = "playerFullscreen";

    /**
     * True only between a successful openFullscreenDialog and closeFullscreenDialog. onPause
     * dismisses the dialog without clearing it, which is what makes onResume move the view back
     * into the dialog.
     */
    private boolean mExoPlayerFullscreen = false;

    private Dialog mFullScreenDialog;

    private ImageButton mFullScreenIcon;
    /**
     * Arms orientation-driven fullscreen: set true when the device is held near portrait (or the
     * icon opens fullscreen) and cleared when fullscreen is entered or left, so the dialog opens
     * only after a turn from portrait into landscape.
     */
    private boolean fullScreenIconclick;
    /**
     * Prevents a second track selection dialog while one is showing; the dialog's dismiss callback
     * clears it.
     */
    private boolean isShowingTrackSelectionDialog;

    private PopupWindow optionsPopup;
    private RelativeLayout exoPlayerContainer, exoQuality, exoReport;
    private CustomControlDispatcher customControlDispatcher;


    /**
     * Set when playback ends so the next play dispatched through CustomControlDispatcher creates a
     * fresh tagger; startStreamingTagger clears it again.
     */
    private boolean shouldRestartEstatTagger;
    EstatStreamingTagger streamingTagger;

    /**
     * Debounce flag: open and close set it for 1300 ms, during which the orientation listener and
     * the dialog's back press do not toggle fullscreen, so one rotation cannot open and
     * immediately close the dialog.
     */
    private boolean hasRecentlyRotated = false;

    /**
     * History of videos played in mode 0, kept in play order and matched by URI; any other mode
     * clears it.
     */
    public ArrayList<Video> videoPlayed = new ArrayList<>();

    /**
     * Built once on the first onResume and disabled in onPause, so onPause relies on onResume
     * having run first.
     */
    public OrientationEventListener myOrientationEventListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.video_fragment_top, container, false);

        // Restores the values written by onSaveInstanceState after a configuration change or
        // process recreation; onResume then uses mExoPlayerFullscreen to put the view back into
        // the dialog.
        if (savedInstanceState != null) {
            mResumeWindow = savedInstanceState.getInt(STATE_RESUME_WINDOW);
            mResumePosition = savedInstanceState.getLong(STATE_RESUME_POSITION);
            mExoPlayerFullscreen = savedInstanceState.getBoolean(STATE_PLAYER_FULLSCREEN);

        }
        shouldAutoPlay = true;
        fullScreenIconclick = false;

        exoBack = (ImageButton) view.findViewById(R.id.exo_back);
        exoMore = (ImageButton) view.findViewById(R.id.exo_more);
        exoPrev = (ImageButton) view.findViewById(R.id.exo_prevVid);
        exoNext = (ImageButton) view.findViewById(R.id.exo_nextVid);
        exoSlowMoButton = (ImageButton) view.findViewById(R.id.exo_slow_mo);
        exoShare = (ImageButton) view.findViewById(R.id.exo_share);

        // The buttons above must be looked up first, because the listeners installed here capture
        // these fields.
        initializeExoControls();
        this.exoPlayerContainer = view.findViewById(R.id.layoutExoPlayerContainer);

        // Creates mainHandler, which positionCallback needs before the tagger asks for a position.
        init();
        return view;
    }

    /**
     * Position source for the streaming tagger, in whole seconds, or -1 while no player exists.
     */
    private EstatStreamingTagger.PositionCallback positionCallback = new EstatStreamingTagger.PositionCallback() {

        @Override
        public int getPosition() {
            if (player == null)
                return -1;

            // The player is read only on the main thread through mainHandler, so this call returns
            // the value stored by an earlier posted update, not the current one; for example the
            // first call after start returns the field's initial 0.
            Runnable myrunnable = new Runnable() {
                @Override
                public void run() {
                    if (player != null)
                        playbackPos = (int) player.getCurrentPosition() / 1000;
                }
            };
            mainHandler.post(myrunnable);

            return playbackPos;
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // Re-prepares with the current mediaSource and seeks back to the position saved in
        // onPause.
        if (player != null)
            startPlayer();

        if(streamingTagger != null)
            streamingTagger.onActivityResume();

        // Fullscreen was active when the fragment paused or was recreated: the dialog was
        // dismissed in onPause, so the view is detached from its current parent and re-added to
        // the dialog before showing it again.
        if (mExoPlayerFullscreen) {
            if (simpleExoPlayerView != null) {
                ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
                mFullScreenDialog.addContentView(simpleExoPlayerView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_exit_24dp));
                mFullScreenDialog.show();
            } else {
                // No player view exists yet (for example after recreation before any video was
                // played), so the activity is only forced back to portrait.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        enableOrientationListener();
    }

    /**
     * Creates the listener on first call and then enables it only when MainActivity reports the
     * drag view as maximized.
     */
    private void enableOrientationListener() {
        if (myOrientationEventListener == null) {
            myOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Orientation-driven fullscreen only works while the system auto-rotate
                    // setting is on (value 1); with it off or unreadable (default 0) rotations are
                    // ignored.
                    if (Settings.System.getInt(mActivity.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                        if (mFullScreenDialog != null && player != null && simpleExoPlayerView != null) {
                            // Orientation is in degrees; 240–280 and 80–110 are the two landscape
                            // bands. Example: device held in portrait (arming
                            // fullScreenIconclick), then turned to 270 with the dialog hidden and
                            // no rotation in the last 1300 ms opens fullscreen and disarms the
                            // flag.
                            if (orientation > 240 && orientation < 280 && !mFullScreenDialog.isShowing() && fullScreenIconclick && !hasRecentlyRotated) {
                                openFullscreenDialog();
                                fullScreenIconclick = false;
                            }

                            if (orientation > 80 && orientation < 110 && !mFullScreenDialog.isShowing() && fullScreenIconclick && !hasRecentlyRotated) {
                                openFullscreenDialog();
                                fullScreenIconclick = false;
                            }

                            // Near portrait (above 300 or below 60, excluding the -1 unknown
                            // value) closes the dialog, but only when fullscreen was not entered
                            // from an armed portrait position, so a fullscreen opened and then
                            // disarmed by landscape can be closed by turning back upright.
                            if ((orientation > 300 || orientation < 60) && orientation >= 0 && mFullScreenDialog.isShowing() && !fullScreenIconclick && !hasRecentlyRotated) {
                                closeFullscreenDialog();
                            }

                            // Holding the device upright while not fullscreen arms the landscape
                            // checks above.
                            if ((orientation > 300 || orientation < 60) && orientation >= 0 && !mFullScreenDialog.isShowing())
                                fullScreenIconclick = true;

                            // Any landscape reading while fullscreen disarms the flag, which lets
                            // the portrait check above close the dialog on the way back.
                            if (orientation > 240 && orientation < 280 && mFullScreenDialog.isShowing())
                                fullScreenIconclick = false;

                            if (orientation > 80 && orientation < 110 && mFullScreenDialog.isShowing())
                                fullScreenIconclick = false;
                        }
                    }
                }
            };
        }
        // As in MainActivity's drag listener, rotation drives fullscreen only at full size.
        if (((MainActivity) mActivity).isVideoDragViewMaximized())
            myOrientationEventListener.enable();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle currentState) {
        // Only resume window, position and fullscreen flag are saved; the video itself is not, so
        // a recreated fragment needs playVideo to be called again.
        currentState.putInt(STATE_RESUME_WINDOW, mResumeWindow);
        currentState.putLong(STATE_RESUME_POSITION, mResumePosition);
        currentState.putBoolean(STATE_PLAYER_FULLSCREEN, mExoPlayerFullscreen);

        super.onSaveInstanceState(currentState);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Every other method uses this stored Activity, and most cast it to MainActivity, so the
        // fragment must be attached to that activity.
        this.mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 222 re-arms the orientation listener, still subject to the
        // maximized-drag-view check inside enableOrientationListener.
        if (requestCode == 222) {
            enableOrientationListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mActivity.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
        Glide.get(mActivity).clearMemory();
        // Releases the player and stops the streaming tagger; a later playVideo builds a new
        // player because player is then null.
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        Glide.get(mActivity).clearMemory();
        if (simpleExoPlayerView != null && simpleExoPlayerView.getPlayer() != null) {
            if (player != null) {
                // Position is clamped to zero so a negative content position never reaches
                // startPlayer's seek.
                mResumeWindow = player.getCurrentWindowIndex();
                mResumePosition = Math.max(0, simpleExoPlayerView.getPlayer().getContentPosition());
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    // The dispatcher is called after the player is paused so keep-screen-on and
                    // the drag view's play button match the paused state.
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                    shouldAutoPlay = true;
                } else {
                    shouldAutoPlay = false;
                }
            }
        }
        if (streamingTagger != null)
            streamingTagger.onActivityPause();
        // Dismissing without clearing mExoPlayerFullscreen lets onResume restore fullscreen.
        if(mFullScreenDialog != null)
            mFullScreenDialog.dismiss();
        // Assumes onResume created the listener; otherwise this dereference fails.
        myOrientationEventListener.disable();
    }


    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Clears trackSelector with the player so initPlayer builds a fresh pair, and stops and
     * disables the tagger so no measurement keeps running after release.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;

        }

        if (streamingTagger != null) {
            streamingTagger.stop();
            streamingTagger.disable();
            streamingTagger = null;
        }
    }

    /**
     * Always tears down any existing tagger first, sending STOP only if its position callback
     * reports a nonzero position; a new one is created only for HLS URIs ("m3u8") whose match id
     * is not empty.
     */
    private void startStreamingTagger() {
        if (streamingTagger != null) {
            if (streamingTagger.getPositionCallback().getPosition() != 0) {

                streamingTagger.notifyEvent(EstatStreamingTagger.StreamingEvent.STOP);
            }
            streamingTagger.stop();
            streamingTagger.disable();

            streamingTagger = null;
        }

        if (currentVideo != null && currentVideo.getUri() != null && currentVideo.getUri().toString().contains("m3u8") && !currentVideo.getMatch_id().equals("")) {

            // Level text is passed through AppUtils.removeSpecialCharactersForEstat before it
            // reaches the tagger config.
            EstatStreamingTagger.StreamingConfig config = new EstatStreamingTagger.StreamingConfig();
            config.setLevel1(AppUtils.removeSpecialCharactersForEstat(currentVideo.getAction()));
            config.setLevel2(AppUtils.removeSpecialCharactersForEstat(currentVideo.getClub1()));
            config.setLevel3(AppUtils.removeSpecialCharactersForEstat(currentVideo.getClub2()));
            config.setLevel4(AppUtils.removeSpecialCharactersForEstat(currentVideo.getAuthorUserName()));
            config.setLevel5(AppUtils.removeSpecialCharactersForEstat(currentVideo.getCompetiton()));
            config.setMediaGenre(AppUtils.removeSpecialCharactersForEstat(Sport.getSportNameWithSportId(currentVideo.getTypeSport(), mActivity)));
            config.setMediaProvider("Android_app");
            config.setProbeEnabled(true);

            config.setConsentString("optin");

            // Duration is parsed from a millisecond string and divided into whole seconds, e.g.
            // "95000" becomes 95; a non-numeric value makes Integer.parseInt throw.
            streamingTagger = Estat.getStreaming("ESTAT_SERIAL_PLACEHOLDER", currentVideo.getNode_id(), 100, currentVideo.getUri().toString(), Integer.parseInt(currentVideo.getVideoDurationMillis()) / 1000, EstatStreamingTagger.StreamingType.REPLAY, positionCallback, null, config, EstatStreamingTagger.ConsentType.OPTIN);
            streamingTagger.setNewLevel1(AppUtils.getServerDateToEstatFullDateFormat(currentVideo.getDate()));

            streamingTagger.setNewLevel2(AppUtils.getServerDateToEstatHourFormat(currentVideo.getDate()));

            streamingTagger.setNewLevel3(AppUtils.getServerDateToWeekDayEstatFormat(currentVideo.getDate()));

            streamingTagger.setNewLevel4(String.valueOf(currentVideo.getAuthorLevel()));

            // A popularity of exactly 0 is reported as "NA"; any other value is sent as its
            // cleaned string form.
            if (currentVideo.getPopularity() == 0d && currentVideo.getPopularity() == 0d)
                streamingTagger.setNewLevel5("NA");
            else
                streamingTagger.setNewLevel5(AppUtils.removeSpecialCharactersForEstat(String.valueOf(currentVideo.getPopularity())));

            if (currentVideo.getLieu() != null)
                streamingTagger.setNewLevel6(AppUtils.removeSpecialCharactersForEstat(currentVideo.getLieu()));
            else streamingTagger.setNewLevel6("NA");
            // Cleared so CustomControlDispatcher does not rebuild this tagger on the next play
            // unless playback ends again.
            this.shouldRestartEstatTagger = false;
        }

    }

    /**
     * Expects setPlayerSource to have set mediaSource; it prepares, applies shouldAutoPlay, syncs
     * the slow-motion icon with the actual speed, then seeks.
     */
    private void startPlayer() {
        if (player != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(shouldAutoPlay);

            // Routed through the dispatcher so keep-screen-on, the drag view's button and the
            // tagger restart follow the new state.
            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());

            float currentSpeed = player.getPlaybackParameters().speed;

            if (currentSpeed == 1f) {
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(mActivity, R.drawable.ic_slowmo));
                isSlowMo = false;
            } else {
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(mActivity, R.drawable.ic_slowmo_saumon));
                isSlowMo = true;
            }
            // C.INDEX_UNSET is ExoPlayer's -1 marker. Because resetPlayerAttributes sets
            // mResumeWindow to 0, a new video passes this check and seeks to 0 in the player's
            // current window; a resumed one seeks to the position saved in onPause.
            boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
            if (haveResumePosition) {
                player.seekTo(player.getCurrentWindowIndex(), mResumePosition);
            }
        }
    }

    /**
     * Returns resume state to "start from the beginning and play" and undoes slow motion, so each
     * new video starts at normal speed.
     */
    private void resetPlayerAttributes() {
        if (player != null) {
            mResumePosition = 0;
            mResumeWindow = 0;
            shouldAutoPlay = true;
            if (isSlowMo) {
                PlaybackParameters param = new PlaybackParameters(1f, 1f);
                player.setPlaybackParameters(param);
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(mActivity, R.drawable.ic_slowmo));
                isSlowMo = false;
            }
        }
    }

    /**
     * Needs simpleExoPlayerView to exist, since the dispatcher and player are attached to it;
     * playVideo calls initSimpleExoPlayerView first for this reason.
     */
    private void initPlayer() {
        DefaultTrackSelector.ParametersBuilder trackSelectorParametersBuilder = new DefaultTrackSelector.ParametersBuilder(mActivity);
        trackSelector = new DefaultTrackSelector(mActivity);
        trackSelector.setParameters(trackSelectorParametersBuilder);

        player = new SimpleExoPlayer.Builder(mActivity)
                .setTrackSelector(trackSelector)
                .build();
        customControlDispatcher = new CustomControlDispatcher();
        simpleExoPlayerView.setControlDispatcher(customControlDispatcher);

        // At the end of playback the tagger gets STOP and is flagged for rebuild, and the
        // dispatcher is called so the drag view shows its play icon and the screen may turn off.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    if (streamingTagger != null)
                        streamingTagger.notifyEvent(EstatStreamingTagger.StreamingEvent.STOP);
                    shouldRestartEstatTagger = true;
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                }
            }

        });


        simpleExoPlayerView.setPlayer(player);
        // Controls hide after 2000 ms without interaction.
        simpleExoPlayerView.setControllerShowTimeoutMs(2000);

        // Used only by the HLS branch of setPlayerSource; the non-HLS branch builds its own
        // DefaultMediaSourceFactory.
        mediaDataSourceFactory = PlayerUtils.getDataSourceFactory(mActivity);
        isSlowMo = false;
    }

    private void initSimpleExoPlayerView() {
        simpleExoPlayerView = (PlayerView) view.findViewById(R.id.player_view);

        // Outside fullscreen the video is zoomed to fill the container; the fullscreen dialog
        // switches to FIT and closing switches back to ZOOM.
        if (!mExoPlayerFullscreen) {
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }

        simpleExoPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When MainActivity's drag view reports getMCurrentPercent() == 1, the
                        // touch is consumed: ACTION_DOWN claims the gesture and ACTION_UP asks
                        // MainActivity to maximize the drag view. Otherwise returning false leaves
                        // touches to PlayerView's own handling.
                        if (((MainActivity) mActivity).videoDragView.getMCurrentPercent() == 1)
                            return true;
                        return false;
                    case MotionEvent.ACTION_UP:
                        if (((MainActivity) mActivity).videoDragView.getMCurrentPercent() == 1) {
                            ((MainActivity) mActivity).maximizeDragViewIfNotClosed();
                            return true;
                        }
                        return false;
                }
                return false;
            }
        });

        // Both depend on the player view just found: the dialog receives it in fullscreen and the
        // fullscreen button lives inside its layout.
        initFullscreenDialog();
        initFullscreenButton();
    }

    private void initializeExoControls() {


        exoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In fullscreen, back leaves fullscreen; otherwise it minimizes MainActivity's
                // drag view.
                if (mExoPlayerFullscreen) {
                    closeFullscreenDialog();
                } else {
                    ((MainActivity) mActivity).videoDragView.minimize();
                }
            }
        });

        exoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves fullscreen first so the popup is shown over the normal layout; the
                // returned popup is kept so its items can dismiss it.
                if (mExoPlayerFullscreen) {
                    mFullScreenIcon.performClick();
                }

                optionsPopup = showOptions(mActivity);
            }
        });

        exoSlowMoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSlowMo) {
                    // Slow motion plays at half speed with pitch 0.75; the second branch restores
                    // 1x speed and pitch.
                    PlaybackParameters param = new PlaybackParameters(.5f, .75f);
                    player.setPlaybackParameters(param);

                    exoSlowMoButton.setBackground(ActivityCompat.getDrawable(mActivity, R.drawable.ic_slowmo_saumon));
                    isSlowMo = true;
                } else {
                    PlaybackParameters param = new PlaybackParameters(1f, 1f);
                    player.setPlaybackParameters(param);
                    exoSlowMoButton.setBackground(ActivityCompat.getDrawable(mActivity, R.drawable.ic_slowmo));
                    isSlowMo = false;
                }
            }
        });

        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Modes 1 to 3 use MainActivity's match navigation. Otherwise the current video is
                // found in the history by URI and the entry before it is played: with history [A,
                // B, C] and C playing, i is 2 and B is played. If the current video is not in the
                // history, i equals the size and the last entry is played.
                if (currentMode == 1 || currentMode == 2 || currentMode == 3) {
                    ((MainActivity) mActivity).loadPreviousMatchVideo();
                } else {
                    if (videoPlayed.size() > 1) {
                        int i = 0;
                        for (Video v : videoPlayed) {
                            if (v.getUri().equals(currentVideo.getUri()))
                                break;
                            i++;
                        }
                        if (i > 0)
                            playVideo(videoPlayed.get(i - 1), false, false, currentMode, true);
                    }

                }
            }
        });

        exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only mode 0 walks the local history; modes other than 0 to 3 ignore the click.
                if (currentMode == 1 || currentMode == 2 || currentMode == 3) {
                    ((MainActivity) mActivity).loadNextMatchVideo();
                } else if (currentMode == 0) {
                    if (videoPlayed.size() >= 1) {
                        int i = 0;
                        for (Video v : videoPlayed) {
                            if (videoPlayed.get(i).getUri().equals(currentVideo.getUri()))
                                break;
                            i++;
                        }

                        // With history [A, B] and A playing, i is 0 and B is played; once the last
                        // entry is reached the drag view list's element at index 2 is played,
                        // provided that list has more than two entries.
                        if (i < videoPlayed.size() - 1)
                            playVideo(videoPlayed.get(i + 1), false, false, currentMode, true);
                        else if (((MainActivity) mActivity).getVideosDragViewList() != null && ((MainActivity) mActivity).getVideosDragViewList().size() > 2)
                            playVideo(((MainActivity) mActivity).getVideosDragViewList().get(2), false, false, currentMode, true);
                    } else
                        playVideo(((MainActivity) mActivity).getVideosDragViewList().get(2), false, false, currentMode, true);
                }
            }
        });

        exoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fullscreen is left first, and sharing runs 500 ms later so it reads getBottom of
                // the player view after the view has been moved back.
                if (mExoPlayerFullscreen) mFullScreenIcon.performClick();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareVideo(currentVideo, currentMode);
                    }
                }, 500);
            }
        });
    }

    public void shareVideo(Video video, int currentMode) {
        // Passes the player and dispatcher so Share can control playback through the same path as
        // the on-screen buttons.
        Share.shareVideo(mActivity, video, simpleExoPlayerView.getBottom(), player, customControlDispatcher, simpleExoPlayerView, null, currentMode, true);
    }

    /**
     * Turns the PlayerView controller off entirely, not just hidden, until showControls turns it
     * back on.
     */
    public void hideControls() {
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.setUseController(false);
        }
    }

    public void showControls() {
        if (simpleExoPlayerView != null) {
            simpleExoPlayerView.setUseController(true);

        }
    }

    private void initFullscreenDialog() {

        // Back in fullscreen leaves fullscreen unless a rotation happened in the last 1300 ms; in
        // that window, and outside fullscreen, the press is swallowed.
        mFullScreenDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            public void onBackPressed() {
                if (mExoPlayerFullscreen) {
                    if (!hasRecentlyRotated)
                        closeFullscreenDialog();
                }
            }
        };
    }

    /**
     * Does nothing if already fullscreen. Sets the 1300 ms rotation flag before the work, even on
     * the API 26+ path where a running activity transition skips opening and leaves
     * mExoPlayerFullscreen false.
     */
    private void openFullscreenDialog() {

        if (!mExoPlayerFullscreen) {
            hasRecentlyRotated = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hasRecentlyRotated = false;
                }
            }, 1300);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                if (!mActivity.isActivityTransitionRunning()) {
                    // The dialog is shown non-focusable, receives the activity's immersive system
                    // UI flags, and only then becomes focusable; the player view is detached from
                    // its parent before being added, since a view can have only one parent.
                    mFullScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    mFullScreenDialog.show();
                    ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
                    mFullScreenDialog.addContentView(simpleExoPlayerView,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));

                    simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_exit_24dp));
                    Window window = mActivity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.transparent));
                    window.setNavigationBarColor(getResources().getColor(R.color.transparent));

                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |// hide nav bar
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                    mFullScreenDialog.getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());
                    mFullScreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // SENSOR_LANDSCAPE lets the device use either landscape direction, matching
                    // the two landscape bands in the orientation listener.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                    mExoPlayerFullscreen = true;
                }
            } else {
                mFullScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                mFullScreenDialog.show();
                ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
                mFullScreenDialog.addContentView(simpleExoPlayerView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_exit_24dp));

                // The status and navigation bar calls exist only from API 21; below that only the
                // dialog and orientation change are applied.
                if (Build.VERSION.SDK_INT >= 21) {
                    Window window = mActivity.getWindow();

                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.transparent));
                    window.setNavigationBarColor(getResources().getColor(R.color.transparent));

                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                mFullScreenDialog.getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());
                mFullScreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                mExoPlayerFullscreen = true;
            }
        }
    }

    /**
     * Mirror of openFullscreenDialog: forces portrait, disarms orientation-driven opening, moves
     * the view back into exoPlayerContainer with ZOOM, dismisses the dialog and restores visible
     * system bars.
     */
    private void closeFullscreenDialog() {
        if (mExoPlayerFullscreen) {
            hasRecentlyRotated = true;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hasRecentlyRotated = false;
                }
            }, 1300);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            fullScreenIconclick = false;


            // The view is reattached to exoPlayerContainer, so that container must be the parent
            // it had before fullscreen.
            if (simpleExoPlayerView != null && mFullScreenDialog != null) {

                ((ViewGroup) simpleExoPlayerView.getParent()).removeView(simpleExoPlayerView);
                exoPlayerContainer.addView(simpleExoPlayerView);
                simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                mExoPlayerFullscreen = false;
                mFullScreenDialog.dismiss();
                mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_white_24dp));
                simpleExoPlayerView.requestFocus();
            }
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = mActivity.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_VISIBLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Records fullScreenIconclick after a button press so the orientation listener treats the new
     * state as deliberate; closing by button disarms it.
     */
    private void initFullscreenButton() {
        mFullScreenIcon = (ImageButton) view.findViewById(R.id.exo_full);

        mFullScreenIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mExoPlayerFullscreen) {
                            openFullscreenDialog();
                            fullScreenIconclick = true;
                        } else {
                            closeFullscreenDialog();
                            fullScreenIconclick = false;

                        }
                    }
                });
    }

    /**
     * Both branches (re)start the streaming tagger, which reads currentVideo, so currentVideo must
     * be assigned before this call. HLS sources show more, share and slow-motion; other sources
     * hide them.
     */
    private void setPlayerSource(Uri uri, String thumbUrl) {


        //If uri contains m3u8, create an HLS source. If not, create a regular source.
        if (uri.toString().contains("m3u8")) {
            startStreamingTagger();
            final MediaItem mediaItem = MediaItem.fromUri(uri);
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            exoMore.setVisibility(View.VISIBLE);
            exoShare.setVisibility(View.VISIBLE);
            exoSlowMoButton.setVisibility(View.VISIBLE);

        } else {
            startStreamingTagger();
            MediaItem mediaItem = MediaItem.fromUri(uri);
            mediaSource = new DefaultMediaSourceFactory(mActivity).createMediaSource(mediaItem);
            exoMore.setVisibility(View.GONE);
            exoShare.setVisibility(View.GONE);
            exoSlowMoButton.setVisibility(View.GONE);
        }

        // The history check runs before playVideo adds the new video, so for history [A] and a new
        // video B the lookup ends at i = 1 and previous is shown; for the first entry i stays 0
        // and it is hidden.
        if (currentMode == 0) {
            int i = 0;
            for (Video v : videoPlayed) {
                if (v.getUri().equals(currentVideo.getUri()))
                    break;
                i++;
            }
            if (i > 0)
                exoPrev.setVisibility(View.VISIBLE);
            else
                exoPrev.setVisibility(View.GONE);
        } else if (((MainActivity) mActivity).hasPreviousMatchOrPrivateVideo()) {
            exoPrev.setVisibility(View.VISIBLE);
        } else
            exoPrev.setVisibility(View.GONE);
    }

    /**
     * Lets MainActivity override the visibility chosen in setPlayerSource.
     */
    public void showPreviousExoButton(boolean show) {
        this.exoPrev.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Set player's source, stop and start media players and initialize the video drag view and playerView
     *
     * @param video       the new video to be played
     * @param isShowDrag  true if we want to show the videoDragView
     * @param isOpenTab   true if we want to open the Tabs
     * @param currentMode the current mode
     * @param undoButton  true to reload the drag view's video list
     */
    public void playVideo(Video video, final boolean isShowDrag, final boolean isOpenTab, int currentMode, boolean undoButton) {
        // Silently ignores a null video or URI. Order matters: view before player (initPlayer
        // attaches to the view), currentVideo before setPlayerSource (the tagger and
        // previous-button logic read it), and reset before startPlayer so the seek goes to 0 at
        // normal speed.
        if (video != null && video.getUri() != null) {
            this.currentMode = currentMode;

            if (simpleExoPlayerView == null)
                initSimpleExoPlayerView();

            if (player == null)
                initPlayer();
            currentVideo = video;
            thumbUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/thumbnails/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.jpg";
            setPlayerSource(video.getUri(), thumbUrl);

            resetPlayerAttributes();
            startPlayer();

            //store current video in an array of played video for undo purpose
            // store the previous videos played in an array
            if (this.currentMode == 0) {
                // A video is added only if no history entry has the same URI, so replaying an
                // entry through previous or next keeps the history order intact.
                boolean isNotExist = true;
                for (Video v : videoPlayed) {
                    if (v.getUri().equals(currentVideo.getUri())) {
                        isNotExist = false;
                        break;
                    }
                }
                if (isNotExist) {
                    video.setType(0);
                    videoPlayed.add(video);
                }


            } else {
                if (this.videoPlayed != null)
                    this.videoPlayed.clear();
            }
            // The hit is posted only when both node id and like count are present.
            if(currentVideo.getNode_id() != null && currentVideo.getLikeCount() != null)
                Video.postHitMarker(currentVideo.getNode_id());
            if (undoButton)
                ((MainActivity) mActivity).loadRecyclerViewVideosDrag(currentVideo, isShowDrag, isOpenTab, currentMode);

            ((MainActivity) mActivity).setPlayerActionButtons(currentVideo);
        }
    }

    // Load first private video on the list and display it in the player
    public void playPrivateVideo(final ArrayList<Video> otherPostsList, Video video, int currentMode, int incrementNumberOfOtherPost) {
        // Same setup order as playVideo, but the history is always cleared and MainActivity's
        // private list loader fills the drag view instead.
        if (video != null && video.getUri() != null) {
            this.currentMode = currentMode;

            if (simpleExoPlayerView == null)
                initSimpleExoPlayerView();

            if (player == null)
                initPlayer();
            currentVideo = video;
            thumbUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/thumbnails/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.jpg";
            setPlayerSource(video.getUri(), thumbUrl);
            resetPlayerAttributes();
            startPlayer();
            if(this.videoPlayed != null)
                this.videoPlayed.clear();

            if(currentVideo.getNode_id() != null && currentVideo.getLikeCount() != null)
                Video.postHitMarker(currentVideo.getNode_id());
            ((MainActivity) mActivity).loadPrivateRecyclerViewVideosDrag(otherPostsList, currentVideo, currentMode, incrementNumberOfOtherPost);
            ((MainActivity) mActivity).setPlayerActionButtons(currentVideo);
        }
    }

    /**
     * Clears the history and releases the player; the next playVideo rebuilds the player but
     * reuses the existing view.
     */
    public void clearSourceAndHistory() {
        videoPlayed.clear();
        releasePlayer();
    }

    public void enableControlsFadeAnimation() {

        if (simpleExoPlayerView != null) {
            // A LayoutTransition animates child views of the PlayerView as they are added, removed
            // or change visibility; disableControlsFadeAnimation removes it.
            LayoutTransition transition = new LayoutTransition();
            simpleExoPlayerView.setLayoutTransition(transition);
        }
    }

    public void disableControlsFadeAnimation() {

        if (simpleExoPlayerView != null)
            simpleExoPlayerView.setLayoutTransition(null);

    }

    private void init() {
        mainHandler = new Handler(mActivity.getMainLooper());
    }

    // ********** EVENT LISTENER FOR CONTROLS ***********

    private class CustomControlDispatcher extends DefaultControlDispatcher {

        /**
         * Called by the PlayerView controls and by this class after each play or pause.
         * Keep-screen-on holds only while playing and not idle or ended. READY or BUFFERING with
         * play requested shows the pause icon and rebuilds the tagger if playback had ended; a
         * pause or an ended state shows the play icon; a play request while idle changes neither.
         * The super call then applies playWhenReady to the player.
         */
        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {

            simpleExoPlayerView.setKeepScreenOn((player.getPlaybackState() != Player.STATE_IDLE) && (player.getPlaybackState() != Player.STATE_ENDED) && (playWhenReady));

            if ((player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) && playWhenReady) {
                ((MainActivity) mActivity).videoDragView.setPauseImageButton();
                if (shouldRestartEstatTagger)
                    startStreamingTagger();
            } else if (!playWhenReady || player.getPlaybackState() == Player.STATE_ENDED) {
                ((MainActivity) mActivity).videoDragView.setPlayImageButton();
            }
            super.dispatchSetPlayWhenReady(player, playWhenReady);
            return true;
        }
    }

    /**
     * Returns null if any step throws, which is why the item handlers check optionsPopup before
     * dismissing.
     */
    private PopupWindow showOptions(Context context) {
        try {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.exoplayer_more_popup, null);
            int width = getResources().getDisplayMetrics().widthPixels;


            // Full screen width and focusable, so touches outside the popup dismiss it.
            final PopupWindow pw = new PopupWindow(layout, width, WindowManager.LayoutParams.WRAP_CONTENT, true);


            pw.setAnimationStyle(R.style.AnimationPopup);

            // display the popup at the bottom, above the navigation bar if there is one

            if (AppUtils.hasNavBar(getResources()))
                pw.showAtLocation(layout, Gravity.BOTTOM, 0, AppUtils.virtualNavBarHeight(mActivity.getResources()));
            else pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

            // The popup's window is the parent of its content view; updating its layout params
            // with FLAG_DIM_BEHIND and 0.6 dims the screen behind the popup.
            View container = (View) pw.getContentView().getParent();
            WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.6f;

            wm.updateViewLayout(container, p);


            exoQuality = layout.findViewById(R.id.exo_quality);
            exoQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (optionsPopup != null)
                        optionsPopup.dismiss();
                    // Opens only when no track dialog is showing and the track selector has tracks
                    // to offer; the dismiss callback clears the guard flag.
                    if (!isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(trackSelector)) {
                        isShowingTrackSelectionDialog = true;
                        TrackSelectionDialog trackSelectionDialog =
                                TrackSelectionDialog.createForTrackSelector(
                                        trackSelector,
                                        dismissedDialog -> isShowingTrackSelectionDialog = false);
                        trackSelectionDialog.show(getChildFragmentManager(), /* tag= */ null);
                    }
                }
            });

            exoReport = layout.findViewById(R.id.exo_report);
            // Reporting is offered only for a current video whose action is not "summary";
            // otherwise the item is hidden.
            if ((currentVideo != null && !currentVideo.getAction().equals("summary"))) {
                exoReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (optionsPopup != null)
                            optionsPopup.dismiss();

                        // Playback is paused through the dispatcher before reporting; a successful
                        // report then triggers the activity's back handling, and a failure shows
                        // the error text.
                        if (player != null) {
                            player.setPlayWhenReady(false);
                            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                        }

                        Video.reportVideo(mActivity, currentVideo.getNode_id(), new Video.reportVideoListener() {
                            @Override
                            public void onResponse() {
                                mActivity.onBackPressed();
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            } else
                exoReport.setVisibility(View.GONE);

            return pw;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only in READY or ENDED, so taps while buffering or idle are ignored. Paused: play.
     * Playing and ended: restart from 0. Playing and ready: pause.
     */
    public void pausePlayPlayer() {
        if (player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED)) {
            if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
                customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
            } else {
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekTo(0);
                    player.setPlayWhenReady(true);
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                } else {
                    player.setPlayWhenReady(false);
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                }
            }
        }
    }

    /**
     * No-op when there is no player or it is already paused, so the dispatcher is only called on a
     * real change.
     */
    public void pausePlayer() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
        }
    }
}
