/*
 * Runs a fullscreen player for one video taken from a list passed in the intent, with previous and
 * next navigation, a slow-motion toggle, sharing and a quality popup. The player and its view are
 * built lazily in onResume. setPlayerSource turns the current video's uri into a MediaSource and
 * restarts the measurement tagger, and startPlayer then prepares that source and restores speed
 * and position. onPause and onSaveInstanceState capture the window and position that startPlayer
 * seeks back to. A broadcast receiver rewrites list entries whose filename matches uploaded
 * results, and CustomControlDispatcher handles play and pause, keeping the screen on and
 * restarting the tagger after a replay.
 */
package fr.draroria.Activities.Video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.google.android.exoplayer2.util.Util;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks and click listeners share these fields. Navigation replaces currentVideo
 * with videos.get(pos) and rebuilds mediaSource before startPlayer prepares it, so these values
 * must move together.
 */
public class VideoCamera extends AppCompatActivity {
    private ImageView thumbnail;
    /**
     * Bundle keys under which onSaveInstanceState stores the resume window and position, which
     * onCreate reads back on recreation.
     */
    private final String STATE_RESUME_WINDOW = "resumeWindow";
    private final String STATE_RESUME_POSITION = "resumePosition";
    /**
     * Milliseconds taken in onPause from getContentPosition, clamped to at least 0; startPlayer
     * seeks to it.
     */
    private long mResumePosition;
    /**
     * A fresh instance holds 0, which differs from C.INDEX_UNSET, so startPlayer also seeks on a
     * first start, to position 0.
     */
    private int mResumeWindow;
    /**
     * Index of currentVideo inside videos; the prev and next handlers keep it within 0 to size
     * minus 1.
     */
    private int pos;

    private PopupWindow optionsPopup;

    private ImageButton exoBack;
    private ImageButton exoMore;
    private ImageButton exoPrev;
    private ImageButton exoNext;
    private ImageButton exoSlowMoButton;
    /**
     * Kept in step with the player's speed: initPlayer sets it false, startPlayer derives it from
     * the actual speed, and the toggle flips it.
     */
    private Boolean isSlowMo;
    private ImageButton exoShare;

    /**
     * Replaced in onCreate by the "videos" extra, which may be null, so the receiver and the prev
     * and next handlers check for null before use.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private Video currentVideo;

    private RelativeLayout exoPlayerContainer;

    // video player attributes
    public PlayerView simpleExoPlayerView;
    private DataSource.Factory mediaDataSourceFactory;
    public SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private MediaSource mediaSource;
    private RelativeLayout exoQuality;
    private Handler mainHandler;
    /**
     * True at start and after navigation; onPause sets it to whether the player was playing, so a
     * video paused by the user stays paused after resume.
     */
    private boolean shouldAutoPlay;
    /**
     * Blocks a second track selection dialog while one is open; the dialog's dismiss callback
     * clears it.
     */
    private boolean isShowingTrackSelectionDialog;
    /**
     * Built in initPlayer. Lifecycle code also calls it directly, so the keep-screen-on and tagger
     * logic run for programmatic play-state changes too.
     */
    private CustomControlDispatcher customControlDispatcher;
    private String thumbUrl;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver uploadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent));
        // Transparent system bars with an immersive sticky layout; onWindowFocusChanged reapplies
        // the same flags.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
            window.setNavigationBarColor(getResources().getColor(R.color.transparent));
                window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        setContentView(R.layout.video_camera_activity);

        // Only a recreated activity restores the saved window and position; a fresh one keeps the
        // field defaults.
        if (savedInstanceState != null) {
            mResumeWindow = savedInstanceState.getInt(STATE_RESUME_WINDOW);
            mResumePosition = savedInstanceState.getLong(STATE_RESUME_POSITION);
        }

        // get intent extras
        final String transitionName = getIntent().getStringExtra("argTransitionName");
        final Uri thumbnailUri = Uri.parse(getIntent().getStringExtra("argThumbnailUri"));

        final Video video = (Video) getIntent().getSerializableExtra("video");
        // Defaults to 0 when the extra is absent.
        pos = getIntent().getIntExtra("pos", 0);

        currentVideo = video;
        this.videos = (ArrayList<Video>) getIntent().getSerializableExtra("videos");

        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        Glide.with(this).load(thumbnailUri).into(thumbnail);
        // The thumbnail loads immediately and carries the transition name passed by the caller, so
        // a shared-element transition can target it.
        thumbnail.setTransitionName(transitionName);

        shouldAutoPlay = true;
        exoPlayerContainer = (RelativeLayout) findViewById(R.id.layoutExoPlayerContainer);

        // initialize exoplayer components
        exoBack = (ImageButton) findViewById(R.id.exo_back);
        exoMore = (ImageButton) findViewById(R.id.exo_more);
        exoPrev = (ImageButton) findViewById(R.id.exo_prevVid);
        exoNext = (ImageButton) findViewById(R.id.exo_nextVid);
        exoSlowMoButton = (ImageButton) findViewById(R.id.exo_slow_mo);
        exoShare = (ImageButton) findViewById(R.id.exo_share);

        ImageButton toggle = findViewById(R.id.exo_full);

        // The fullscreen toggle is hidden because this activity always runs fullscreen.
        toggle.setVisibility(View.GONE);

        // Listeners are attached here, before any player exists; the player is built later in
        // onResume.
        initializeExoControls();

        // Used by positionCallback to read the player position on the main thread.
        mainHandler = new Handler(getMainLooper());

        // Expects "resultValue" to be a JSON array of objects with filename, streamURL and
        // thumbnailURL. Each object updates the first video whose getName equals its filename, for
        // example an entry named a.mp4 for {"filename":"a.mp4",...}.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jsonString = intent.getStringExtra("resultValue");
                JSONArray videosArray= new JSONArray();

                // If parsing fails, videosArray stays the empty array created above and the loop
                // below does nothing.
                try {
                    videosArray = new JSONArray(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < videosArray.length(); i++) {
                    try {
                        JSONObject videoJson = videosArray.getJSONObject(i);
                        // With no list there is nothing to match, so each object is skipped.
                        if (videos == null || videos.size() == 0) continue;
                        for(Video vid : videos){
                            // check if filename is the same or not
                            if (videoJson.getString("filename").equals(vid.getName())) {
                                // update thumbnail
                                updateThumbnail(videos.indexOf(vid), videoJson.getString("streamURL"), videoJson.getString("thumbnailURL"));
                                // Only the first video with a matching name is updated per JSON
                                // object.
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("uploaded");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tagger exists only after setPlayerSource has started a session for a qualifying
        // video.
        if (streamingTagger != null) streamingTagger.onActivityResume();

        // The view is looked up only once. A player is rebuilt after releasePlayer has nulled it,
        // and its source comes from currentVideo.
        if (simpleExoPlayerView == null) initSimpleExoPlayerView();
        if (player == null) {
            initPlayer();
            thumbUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/thumbnails/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.jpg";
            setPlayerSource(currentVideo.getUri(), thumbUrl);
        }
        // Runs on every resume, so the current mediaSource is prepared again and the saved
        // position is re-applied.
        if (player != null) startPlayer();
    }

    private void initSimpleExoPlayerView() {
        simpleExoPlayerView = findViewById(R.id.player_view);
        // Sets the thumbnail width to 16:9 of its measured height, for example 540 px high gives
        // 960 px wide. The listener removes itself so this runs only on the first layout pass.
        thumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                thumbnail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Here you can get the size :)
                int height = thumbnail.getMeasuredHeight();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
                params.width = (height * 16) / 9;
                thumbnail.setLayoutParams(params);
            }
        });
    }

    /*
     *  init player configs
     */
    private void initPlayer() {
        DefaultTrackSelector.ParametersBuilder trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this);
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelectorParameters);

        // init player
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        // using custom control dispatcher
        customControlDispatcher = new CustomControlDispatcher();
        // The dispatcher is attached to the view, so play and pause from the on-screen controls go
        // through CustomControlDispatcher.
        simpleExoPlayerView.setControlDispatcher(customControlDispatcher);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // On end, the tagger gets STOP and is flagged for restart. Re-dispatching the
                // current playWhenReady clears keep-screen-on, since the state is now ENDED. A
                // later replay reaches READY or BUFFERING with the flag set, and the dispatcher
                // then opens a new session.
                if (state == Player.STATE_ENDED) {
                    if (streamingTagger != null)
                        streamingTagger.notifyEvent(EstatStreamingTagger.StreamingEvent.STOP);
                    shouldRestartEstatTagger = true;
                    customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                }
            }
        });

        simpleExoPlayerView.setPlayer(player);
        // The controller hides after 2000 ms without interaction.
        simpleExoPlayerView.setControllerShowTimeoutMs(2000);
        // setPlayerSource needs this factory for HLS sources, which is why onResume calls
        // initPlayer before setPlayerSource.
        mediaDataSourceFactory = PlayerUtils.getDataSourceFactory(this);
        isSlowMo = false;
    }

    /**
     * Prepares whatever mediaSource holds, applies shouldAutoPlay through the dispatcher, and
     * syncs the slow-motion icon and flag to the player's current speed.
     */
    private void startPlayer() {
        if (player != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(shouldAutoPlay);
            customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
            if (player.getPlaybackParameters().speed == 1f) {
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(this, R.drawable.ic_slowmo));
                isSlowMo = false;
            } else {
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(this, R.drawable.ic_slowmo_saumon));
                isSlowMo = true;
            }
            // The seek uses the player's current window index together with the saved position,
            // not mResumeWindow itself.
            boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
            if (haveResumePosition) {
                player.seekTo(player.getCurrentWindowIndex(), mResumePosition);
            }
        }
    }

    /**
     * Called after navigation, between setPlayerSource and startPlayer, so the new video starts at
     * position 0, plays automatically and runs at normal speed.
     */
    private void resetPlayerAttributes() {
        if (player != null) {
            mResumePosition = 0;
            // 0 is not C.INDEX_UNSET, so startPlayer still seeks, to the start.
            mResumeWindow = 0;
            shouldAutoPlay = true;

            if (isSlowMo) {
                PlaybackParameters param = new PlaybackParameters(1f, 1f);
                player.setPlaybackParameters(param);
                exoSlowMoButton.setBackground(ActivityCompat.getDrawable(this, R.drawable.ic_slowmo));
                isSlowMo = false;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
            window.setNavigationBarColor(getResources().getColor(R.color.transparent));
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt(STATE_RESUME_WINDOW, mResumeWindow);
        bundle.putLong(STATE_RESUME_POSITION, mResumePosition);
        // The resume values are written before the superclass saves the rest of the state.
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        // Releasing here again is harmless, because releasePlayer null-checks both the player and
        // the tagger, and onDestroy releases too.
        if (Util.SDK_INT > 23) releasePlayer();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory image cache, here and in onPause.
        Glide.get(this).clearMemory();
        releasePlayer();
        unregisterReceiver(uploadReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Glide.get(this).clearMemory();
        // Captures where playback stopped and pauses through the dispatcher, so keep-screen-on is
        // cleared and shouldAutoPlay records whether to resume playing.
        if (simpleExoPlayerView != null && simpleExoPlayerView.getPlayer() != null && player != null) {
            mResumeWindow = player.getCurrentWindowIndex();
            // Clamped so a negative position is stored as 0.
            mResumePosition = Math.max(0, simpleExoPlayerView.getPlayer().getContentPosition());
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
                shouldAutoPlay = true;
            } else {
                shouldAutoPlay = false;
            }
        }
        if (streamingTagger != null) streamingTagger.onActivityPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Nulling player makes the next onResume build a new player and source. The tagger session is
     * stopped, disabled and dropped.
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

    /* Estat StreamingTagger Init */
    EstatStreamingTagger streamingTagger;
    /**
     * Last position in whole seconds, written by a runnable on the main thread.
     */
    private int playbackPos;
    /**
     * Set when playback ends and cleared once a new session is created; the dispatcher reads it on
     * replay.
     */
    private boolean shouldRestartEstatTagger;
    /**
     * Returns -1 with no player. Otherwise it posts a read to the main thread and returns the
     * value cached by an earlier post, so each answer reflects the previous call. For example,
     * 12,345 ms is stored as 12.
     */
    EstatStreamingTagger.PositionCallback positionCallback = new EstatStreamingTagger.PositionCallback() {
        @Override
        public int getPosition() {
            if (player == null) return -1;

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        playbackPos = (int) player.getCurrentPosition() / 1000;
                    }
                }
            };

            mainHandler.post(myRunnable);
            return playbackPos;
        }
    };

    /**
     * Always ends any previous session first. A new one is created only for a non-null uri
     * containing "m3u8" whose match id is non-empty.
     */
    private void startStreamingTagger() {
        // dispose previous streaming tagger session
        if (streamingTagger != null) {
            // STOP is sent only when the callback reports a non-zero position.
            if (streamingTagger.getPositionCallback().getPosition() != 0) {// only notify stop once playback has progressed
                streamingTagger.notifyEvent(EstatStreamingTagger.StreamingEvent.STOP);
            }
            streamingTagger.stop();
            streamingTagger.disable();
            streamingTagger = null;
        }
        if ((currentVideo != null)) {
            if (currentVideo.getUri() != null && currentVideo.getUri().toString().contains("m3u8") && !currentVideo.getMatch_id().equals("")) {
                EstatStreamingTagger.StreamingConfig configuration = new EstatStreamingTagger.StreamingConfig();

                // Each level is the video's metadata with special characters removed by AppUtils.
                configuration.setLevel1(AppUtils.removeSpecialCharactersForEstat(currentVideo.getAction()));
                configuration.setLevel2(AppUtils.removeSpecialCharactersForEstat(currentVideo.getClub1()));
                configuration.setLevel3(AppUtils.removeSpecialCharactersForEstat(currentVideo.getClub2()));
                configuration.setLevel4(AppUtils.removeSpecialCharactersForEstat(currentVideo.getAuthorUserName()));
                configuration.setLevel5(AppUtils.removeSpecialCharactersForEstat(currentVideo.getCompetiton()));
                configuration.setMediaGenre(AppUtils.removeSpecialCharactersForEstat(Sport.getSportNameWithSportId(currentVideo.getTypeSport(), this)));
                configuration.setMediaProvider("Android_app");
                configuration.setProbeEnabled(true);
                configuration.setConsentString("optin");

                // The duration string is parsed as milliseconds and divided by 1000, for example
                // "90500" gives 90 seconds.
                streamingTagger = Estat.getStreaming("ESTAT_SERIAL_PLACEHOLDER", currentVideo.getNode_id(), 100, currentVideo.getUri().toString(),
                        Integer.parseInt(currentVideo.getVideoDurationMillis()) / 1000, EstatStreamingTagger.StreamingType.REPLAY,
                        positionCallback, null, configuration, EstatStreamingTagger.ConsentType.OPTIN);
                // The video date is split into full date, hour and weekday levels.
                streamingTagger.setNewLevel1(AppUtils.getServerDateToEstatFullDateFormat(currentVideo.getDate()));
                streamingTagger.setNewLevel2(AppUtils.getServerDateToEstatHourFormat(currentVideo.getDate()));
                streamingTagger.setNewLevel3(AppUtils.getServerDateToWeekDayEstatFormat(currentVideo.getDate()));
                streamingTagger.setNewLevel4(String.valueOf(currentVideo.getAuthorLevel()));
                // A popularity of 0 is reported as "NA".
                if ((currentVideo.getPopularity() == 0) && (currentVideo.getPopularity() == 0)) {
                    streamingTagger.setNewLevel5("NA");
                } else {
                    streamingTagger.setNewLevel5(AppUtils.removeSpecialCharactersForEstat(String.valueOf(currentVideo.getPopularity())));
                }
                if (currentVideo.getLieu() != null) {
                    streamingTagger.setNewLevel6(AppUtils.removeSpecialCharactersForEstat(currentVideo.getLieu()));
                } else {
                    streamingTagger.setNewLevel6("NA");
                }

                // Cleared only when a session was actually created; for a video that does not
                // qualify, the flag keeps its value.
                shouldRestartEstatTagger = false;
            }
        }
    }

    /*
     *  init exoplayer control var
     */
    private void initializeExoControls() {
        exoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing leads to onDestroy, which releases the player and unregisters the
                // receiver.
                finish();
            }
        });

        exoMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in a field because the quality handler dismisses the popup through it.
                optionsPopup = showOptions(VideoCamera.this);
            }
        });

        exoSlowMoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSlowMo) {
                    // Slow motion runs at half speed with pitch 0.75; the other branch restores
                    // 1.0 and 1.0.
                    PlaybackParameters param = new PlaybackParameters(0.5f, 0.75f);
                    player.setPlaybackParameters(param);
                    exoSlowMoButton.setBackground(ActivityCompat.getDrawable(VideoCamera.this, R.drawable.ic_slowmo_saumon));
                    isSlowMo = true;
                } else {
                    PlaybackParameters param = new PlaybackParameters(1f, 1f);
                    player.setPlaybackParameters(param);
                    exoSlowMoButton.setBackground(ActivityCompat.getDrawable(VideoCamera.this, R.drawable.ic_slowmo));
                    isSlowMo = false;
                }
            }
        });

        exoPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back only when there is an earlier entry. The order setPlayerSource,
                // resetPlayerAttributes, startPlayer builds the new source, zeroes the resume
                // point and then prepares it.
                if ((videos != null) && (videos.size() > 1) && (pos > 0)) {
                    pos--;
                    currentVideo = videos.get(pos);
                    thumbUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/thumbnails/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.jpg";
                    setPlayerSource(currentVideo.getUri(), thumbUrl);
                    resetPlayerAttributes();
                    startPlayer();
                }
            }
        });

        exoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward only when an entry follows pos. For example, with 5 videos pos 3
                // gives 5 - 4 = 1 and becomes 4, while pos 4 gives 0 and is blocked.
                if ((videos != null) && (videos.size() > 1) && ((videos.size() - (pos + 1)) > 0)) {
                    if ((videos.size() - (pos + 1)) > 0) {
                        pos++;
                        currentVideo = videos.get(pos);
                        thumbUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/thumbnails/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.jpg";
                        setPlayerSource(currentVideo.getUri(), thumbUrl);
                        resetPlayerAttributes();
                        startPlayer();
                    }
                }
            }
        });

        exoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes a third of the screen height along with the player and dispatcher, so
                // sharing can work with playback state.
                Share.shareVideo(VideoCamera.this, currentVideo, AppUtils.getScreenHeightWithContext(VideoCamera.this) / 3, player, customControlDispatcher ,null, null, 1, false);
            }
        });
    }

    /**
     * A uri containing "m3u8" is played as HLS in fit mode, posts a hit marker and shows more and
     * share. Any other non-null uri plays in zoom mode with those buttons hidden. A null uri
     * changes nothing, so mediaSource keeps its previous value.
     */
    private void setPlayerSource(Uri uri, String thumbUrl) {
        if ((uri != null) && uri.toString().contains("m3u8")) {
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            Video.postHitMarker(currentVideo.getNode_id());
            // Called for non-HLS too, so any session from the previous video is ended even though
            // no new one starts.
            startStreamingTagger();
            MediaItem mediaItem = MediaItem.fromUri(uri);
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            exoMore.setVisibility(View.VISIBLE);
            exoShare.setVisibility(View.VISIBLE);
        } else if (uri != null) {
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            startStreamingTagger();
            MediaItem mediaItem = MediaItem.fromUri(uri);
            // mediaSource is replaced only when the item has playback properties; otherwise the
            // previous source remains.
            if (mediaItem.playbackProperties != null) mediaSource = new DefaultMediaSourceFactory(this).createMediaSource(mediaItem);
            exoMore.setVisibility(View.INVISIBLE);
            exoShare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a full-width popup anchored to the bottom with the content behind it dimmed, hides the
     * report row and wires the quality row. Any exception is printed and null is returned, so
     * optionsPopup can be null.
     */
    private PopupWindow showOptions(Context ctx) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.exoplayer_more_popup, null);
            int width = getResources().getDisplayMetrics().widthPixels;
            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );

            popupWindow.setAnimationStyle(R.style.AnimationPopup);
            popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

            // dim the content behind the popup
            View container = (View) popupWindow.getContentView().getParent();
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.6f;

            wm.updateViewLayout(container, p);

            RelativeLayout exoReport = (RelativeLayout) popupView.findViewById(R.id.exo_report);

            exoReport.setVisibility(View.GONE); // for not displaying report btn

            // set onClick listener for each surface options
            exoQuality = (RelativeLayout) popupView.findViewById(R.id.exo_quality);

            exoQuality.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    optionsPopup.dismiss();
                    // The dialog opens only when the track selector has something to show and no
                    // dialog is already open.
                    if (!isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(trackSelector)) {
                        isShowingTrackSelectionDialog = true;

                        TrackSelectionDialog trackSelectionDialog = TrackSelectionDialog.createForTrackSelector(
                                trackSelector,
                                dismissedDialog -> isShowingTrackSelectionDialog = false
                        );
                        trackSelectionDialog.show(getSupportFragmentManager(), null);
                    }
                }
            });

            return popupWindow;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Broadcast Thumbnail Management
    private void updateThumbnail(int index, String videoUrl ,String thumbUrl) {
        // Update video uri
        // Update thumbnail uri

        Video video = videos.get(index);

        // The entry is changed in place and set back at the same index; the new stream uri is used
        // when prev or next later selects that entry.
        video.setUri(Uri.parse(videoUrl));
        video.setThumbnailUri(Uri.parse(thumbUrl));
        video.setType(11);
        videos.set(index, video);
    }

    // handle player dispatch
    private class CustomControlDispatcher extends DefaultControlDispatcher {
        /**
         * Keeps the screen on only while playback is requested and the state is neither IDLE nor
         * ENDED. After an end it starts a new tagger session once playback is READY or BUFFERING
         * again.
         */
        @Override
        public boolean dispatchSetPlayWhenReady(Player player, boolean shouldPlay) {
            // keep screen on while playback is active
            simpleExoPlayerView.setKeepScreenOn(player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED && shouldPlay);
            // restart the streaming tagger when the user replays a video
            if ((player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) && shouldPlay && shouldRestartEstatTagger) {
                startStreamingTagger();
            }
            // The default dispatcher applies the play state; this override always returns true.
            super.dispatchSetPlayWhenReady(player, shouldPlay);
            return true;
        }
    }
}
