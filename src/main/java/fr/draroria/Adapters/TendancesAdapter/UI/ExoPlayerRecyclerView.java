/*
 * Keeps one ExoPlayer and one player view for a scrolling list of news rows. When scrolling stops,
 * it moves that view into the most visible row and plays that row's HLS stream. The scroll
 * listener calls playVideo, which picks the row, moves the view, looks up and wires the controls,
 * builds the source and starts playback. A detach listener pulls the view out again when its row
 * leaves the window. A player listener shows or hides the row's spinner, rewinds at the end and
 * runs a 500 ms handler that samples the position for the streaming tagger's callback. Fullscreen
 * moves the player into a dialog and back, either from the fullscreen icon or from an orientation
 * listener that acts only when auto-rotate is on; setActivity must run before playVideo because
 * mActivity is used there.
 */
package fr.draroria.Adapters.TendancesAdapter.UI;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.TendancesAdapter.Adapter.VideoRecyclerViewAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CardPlayer.PlayerViewCustomLayout;
import fr.draroria.Extensions.Player.PlayerUtils;
import fr.draroria.Models.News;
import fr.draroria.Models.Share;
import fr.draroria.Models.Video;
import fr.draroria.R;
import fr.mediametrie.mesure.library.android.EstatStreamingTagger;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayerRecyclerView extends RecyclerView {

  private static final String TAG = "ExoPlayerRecyclerView";
  /**
   * The single player shared by the inline and fullscreen views. onRelease sets it to null;
   * onStopPlayer releases it but leaves the field set.
   */
  SimpleExoPlayer player;
  /**
   * Checked for null before every use here. onStopPlayer stops it, disables it and clears it.
   */
  EstatStreamingTagger streamingTagger;
  private Context appContext;
  private List<News> newsList = new ArrayList<>();
  private News currentNews;
  /**
   * Reports the last sampled position in whole seconds, not a live read, so the value can be up to
   * 500 ms old. It reports -1 once the player is null.
   */
  EstatStreamingTagger.PositionCallback positionCallback = new EstatStreamingTagger.PositionCallback() {
    @Override
    public int getPosition() {
      if (player == null) {
        return -1;
      }
      return playbackPosition;
    }
  };
  /**
   * Passed to setPlayWhenReady in startPlayer. Both initPlayer and resetPlayerAttributes set it to
   * true.
   */
  private boolean shouldAutoPlay;
  private ProgressBar mProgressBar;
  private ImageButton exoSlowMoButton;
  private ImageButton exoShare;
  private ImageButton exoBack;
  private FrameLayout frameLayout;
  private ImageButton mFullScreenIcon;
  private Dialog mFullScreenDialog;
  /**
   * Tells the orientation listener whether a landscape tilt may open fullscreen (true) or a
   * portrait tilt may close it (false). Icon clicks set it, and so do portrait or landscape
   * readings.
   */
  private boolean fullScreenIconclick;
  /**
   * True between openFullscreenDialog and closeFullscreenDialog. It guards both methods and keeps
   * the detach listener from pulling the inline view while the dialog shows the player.
   */
  private boolean mExoPlayerFullscreen = false;
  /**
   * Inline view that gets moved between rows. onStopPlayer sets it to null, and onRestartPlayer
   * treats that null as the signal to rebuild.
   */
  private PlayerViewCustomLayout simpleExoPlayerView;
  /**
   * View inside the fullscreen dialog; null whenever fullscreen is closed.
   */
  private PlayerViewCustomLayout simpleExoPlayerViewFullScreen;
  private MediaSource mediaSource;
  /**
   * Set from the display width (point.x) in initialize and used as the surface height when a row
   * is cut off at the top.
   */
  private int videoSurfaceDefaultHeight = 0;
  /**
   * Display height, used to measure how much of a row is visible below its top edge.
   */
  private int screenDefaultHeight = 0;
  private DefaultTrackSelector trackSelector;
  private DataSource.Factory mediaDataSourceFactory;
  /**
   * Mirrors whether the playback speed is something other than 1, and decides which slow-motion
   * icon is shown.
   */
  private boolean isSlowMo = false;
  private int playbackPosition;
  private OrientationEventListener myOrientationEventListener;
  private Activity mActivity;
  /**
   * True for 1300 ms after fullscreen opens or closes. During that time orientation changes and
   * the dialog's back press do nothing.
   */
  private boolean hasRecentlyRotated = false;
  /**
   * Created with no Looper argument, so it posts to the thread that built this view. Only the
   * position sampler uses it.
   */
  private final Handler handler = new Handler();
  private boolean isHandlerRunning;
  /**
   * Adapter position of the row that holds the player, or -1 for none. playVideo compares against
   * it so it skips setup when the same row wins again.
   */
  private int playPosition = -1;
  /**
   * Item view that holds the player, matched in the detach listener.
   */
  private View rowParent;
  /**
   * Index into newsList for the playing item; the share button reads it.
   */
  private int targetPos;
  /**
   * True while the inline view is attached to a row.
   */
  private boolean addedVideo = false;
  private ImageView mCoverImage;
  //Gestions du bouton play pause de l'UI
  private ImageButton exoPauseButton;
  private CustomControlDispatcher customControlDispatcher;





  /**
   * Stores the given list as is. playVideo and the share button index it by adapter position, so
   * its order must match the adapter.
   */
  public void setNewsList(List<News> newsList) {
    this.newsList = newsList;
  }


  /**
   * Every constructor calls initialize, so the player, the inline view and the listeners exist
   * from construction.
   */
  public ExoPlayerRecyclerView(Context context) {
    super(context);
    initialize(context);
  }

  public ExoPlayerRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public ExoPlayerRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }




  /**
   * Does nothing when the view has no parent. addedVideo is cleared only when a removal actually
   * happens.
   */
  private void removeVideoView(PlayerViewCustomLayout videoView) {
    ViewGroup parent = (ViewGroup) videoView.getParent();
    if (parent == null) {
      return;
    }

    int index = parent.indexOfChild(videoView);
    if (index >= 0) {
      parent.removeViewAt(index);
      addedVideo = false;
    }
  }


  /**
   * Chooses between the first visible row and at most the next one, whichever shows more of
   * itself. It then moves the player view there, binds the controls, sets the source and starts
   * playback. Calls that land on the already playing row return early, so repeated idle scroll
   * states do not restart the video.
   */
  public void playVideo() {
    enableOrientationListener();

    int firstVisibleItemPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    int positionToFollow = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    // Caps the candidate at the row after the first one. For example, first 3 and last 6 gives 4.
    if (positionToFollow - firstVisibleItemPosition > 1) {
      positionToFollow = firstVisibleItemPosition + 1;
    }

    // LinearLayoutManager returns -1 for these positions when nothing is laid out.
    if (firstVisibleItemPosition < 0 || positionToFollow < 0) {
      return;
    }

    int positionToPlay = firstVisibleItemPosition;

    if (firstVisibleItemPosition != positionToFollow) {
      int videoSurfaceHeightFirstItem = getVisibleVideoSurfaceHeight(firstVisibleItemPosition);
      int videoSurfaceHeightLastItem = getVisibleVideoSurfaceHeight(positionToFollow);

      // A tie goes to the later row. For example, visible heights of 500 and 500 pick
      // positionToFollow.
      if (videoSurfaceHeightFirstItem > videoSurfaceHeightLastItem) {
        positionToPlay = firstVisibleItemPosition;
      } else {
        positionToPlay = positionToFollow;
      }
    }

    if (positionToPlay < 0 || positionToPlay == playPosition) {
      return;
    }

    // Stored before the checks below. If the holder is missing, it goes back to -1 so the next
    // idle scroll tries again.
    playPosition = positionToPlay;

    if (simpleExoPlayerView == null) {
      return;
    }
    // Hidden until STATE_READY shows it again, so the new row does not display the previous
    // video's frame.
    simpleExoPlayerView.setVisibility(INVISIBLE);
    removeVideoView(simpleExoPlayerView);
    // getChildAt indexes attached children, so the adapter position is made relative to the first
    // visible one.
    int currentPosition = positionToPlay - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    View child = getChildAt(currentPosition);
    if (child == null) {
      return;
    }

    // Relies on the adapter storing its ViewHolder as the item view's tag.
    VideoRecyclerViewAdapter.ViewHolder holder = (VideoRecyclerViewAdapter.ViewHolder) child.getTag();

    if (holder == null) {
      playPosition = -1;
      return;
    }
    mCoverImage = holder.cover;
    mProgressBar = holder.progressBar;

    frameLayout = holder.itemView.findViewById(R.id.video_layout);
    frameLayout.addView(simpleExoPlayerView);
    addedVideo = true;
    rowParent = holder.itemView;
    simpleExoPlayerView.requestFocus();
    simpleExoPlayerView.setPlayer(player);
    targetPos = positionToPlay;

    //Gestion bouton PLAY UI
    exoSlowMoButton = findViewById(R.id.exo_slow_mo);
    exoShare = findViewById(R.id.exo_share);
    exoPauseButton = findViewById(R.id.exo_pause);
    exoBack = findViewById(R.id.exo_back);

    mFullScreenIcon = findViewById(R.id.exo_full);
    // Uses mActivity as the context, which is null until setActivity has run.
    mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_white_24dp));

    exoBack.setVisibility(GONE);

    // With an empty list the view stays attached but gets no source and no playback.
    if (newsList.size() == 0) {
      return;
    }

    // Throws if newsList is shorter than the adapter, because the adapter position is used as the
    // index.
    currentNews = newsList.get(targetPos);
    if (currentNews.getUri() == null) {
      return;
    }

    initializeExoControls();
    // Only URIs whose string contains "m3u8" get a new source. For any other URI, mediaSource
    // keeps its previous value.
    setPlayerSource(currentNews.getUri(), newsList.get(positionToPlay).getVideo_id());

    // Resetting first puts the speed back to 1x and turns autoplay on before the new source is
    // prepared.
    resetPlayerAttributes();
    startPlayer();
  }

  /**
   * Builds an HLS source through the data-source factory created in initPlayer.
   */
  private void setPlayerSource(Uri uri, String nodeID) {
    if (uri.toString().contains("m3u8")) { //Live Streaming hlsMediaSource
      startStreamingTagger();

      MediaItem mediaItem =  MediaItem.fromUri(uri);
      mediaSource =  new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
    }
  }

  /**
   * Prepares and plays, then runs the dispatcher so keep-screen-on matches the new state, then
   * brings the slow-motion icon in line with the player's actual speed.
   */
  private void startPlayer() {
    if (player != null) {
      player.prepare(mediaSource);
      player.setPlayWhenReady(shouldAutoPlay);
      customControlDispatcher.dispatchSetPlayWhenReady(player, player.getPlayWhenReady());
      //Redefinir icone boutton slomo
      if (player.getPlaybackParameters().speed == 1) {
        exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo));
        isSlowMo = false;
      } else {
        exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo_saumon));
        isSlowMo = true;
      }

    }
  }

  /**
   * Does nothing without a player. The speed goes back to 1x only when slow motion was on.
   */
  private void resetPlayerAttributes() {

    if (player != null) {
      shouldAutoPlay = true;

      // Slow Motion
      if (isSlowMo) {
        PlaybackParameters playbackParameter = new PlaybackParameters(1f, 1f);
        player.setPlaybackParameters(playbackParameter);
        exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo));
        isSlowMo = false;
      }
    }
  }

  /**
   * Created in code rather than inflated. Its controller does not pop up on its own, and the
   * layout transition animates child changes.
   */
  private void initSimpleExoPlayerView() {
    simpleExoPlayerView = new PlayerViewCustomLayout(appContext);

    simpleExoPlayerView.setLayoutTransition(new LayoutTransition());

    simpleExoPlayerView.setControllerAutoShow(false);
  }


  /**
   * Requires simpleExoPlayerView to exist already, because the dispatcher, listener and player are
   * attached to it. initialize and onRestartPlayer both create the view first.
   */
  private void initPlayer() {

    DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder(appContext);

    trackSelector = new DefaultTrackSelector(appContext);

    trackSelector.setParameters(builder);

    player = new SimpleExoPlayer.Builder(appContext).setTrackSelector(trackSelector).build();

    customControlDispatcher = new CustomControlDispatcher();

    simpleExoPlayerView.setControlDispatcher(customControlDispatcher);

    player.addListener(new Player.Listener() {
      @Override
      public void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
          // Shows the spinner of the row picked last by playVideo, if there is one.
          case Player.STATE_BUFFERING:
            Log.e(TAG, "onPlayerStateChanged: Buffering ");
            if (mProgressBar != null) {
              mProgressBar.setVisibility(View.VISIBLE);
            }
            break;

          // At the end, the tagger is stopped and restarted, the speed goes back to normal, and
          // the video is put back at its start.
          case Player.STATE_ENDED:
            if (streamingTagger != null) {
              streamingTagger.stop();
              Log.e("ENDING", "TAGGER");
            }
            startStreamingTagger();
            resetPlayerAttributes();
            // Return to video start
            player.seekTo(0);
            break;

          // Hides the spinner and shows the view that playVideo hid, with its controller closed.
          case Player.STATE_READY:
            Log.e(TAG, "onPlayerStateChanged: Ready ");
            if (mProgressBar != null) {
              mProgressBar.setVisibility(View.GONE);
            }

            if (simpleExoPlayerView != null) {
              simpleExoPlayerView.setVisibility(View.VISIBLE);
              simpleExoPlayerView.setAlpha(1);
              simpleExoPlayerView.hideController();
            }

            boolean videoPlayWhenReady = player.getPlayWhenReady();

            // Casts appContext, so whenever the video is ready to play this view must have been
            // created with a MainActivity context.
            if (videoPlayWhenReady) {
              ((MainActivity) (appContext)).pauseVideoPlayer();
              enableOrientationListener();
            }

            break;
          default:
            break;

        }

        // The end stops the sampler and zeroes the position. Any other state starts it, which is a
        // no-op if it is already running.
        if (playbackState == Player.STATE_ENDED) {
          stopHandlerPlayerPosition(true);
        } else {
          startHandlerPlayerPosition();
        }
      }
    });

    simpleExoPlayerView.setPlayer(player);
    // Controls hide again 2500 ms after they were shown.
    simpleExoPlayerView.setControllerShowTimeoutMs(2500);


    // setPlayerSource needs this factory. Without it an HLS source cannot be built.
    mediaDataSourceFactory = PlayerUtils.getDataSourceFactory(appContext);

    shouldAutoPlay = true;
    isSlowMo = false;

  }

  /**
   * Stops sampling but keeps the last position, because reset is false, so the tagger still reads
   * where playback paused.
   */
  public void onPauseEstat() {
    if(streamingTagger != null) {
      streamingTagger.onActivityPause();
    }
    stopHandlerPlayerPosition(false);
  }

  /**
   * Does not restart the sampler; the next playback state change does that.
   */
  public void onResumeEstat() {
    if (streamingTagger != null) {
      streamingTagger.onActivityResume();
    }
  }

  /**
   * Runs at once, then every 500 ms, storing the position in whole seconds by integer division.
   * For example, 12,750 ms becomes 12. The isHandlerRunning flag stops a second chain of posts
   * from starting.
   */
  private void startHandlerPlayerPosition() {
    if (!isHandlerRunning) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (player != null) {
            playbackPosition = (int) (player.getCurrentPosition() / 1000);
          }
          handler.postDelayed(this, 500);
        }
      }, 0);
      isHandlerRunning = true;
    }
  }

  /**
   * Drops every pending post on this handler. When the sampler is not running, nothing happens at
   * all, so the position is not zeroed even if reset is true.
   */
  private void stopHandlerPlayerPosition(boolean reset) {
    if (isHandlerRunning) {
      handler.removeCallbacksAndMessages(null);
      isHandlerRunning = false;
      if (reset) {
        playbackPosition = 0;
      }
    }
  }

  /**
   * Passes a third of the screen height along with the shared player, and only when the view,
   * player and video all exist.
   */
  public void shareVideo(Video video) {
    if (simpleExoPlayerView != null && player != null && video != null) {
      Share.shareVideo(getContext(), video, AppUtils.getScreenHeightWithContext(appContext) / 3, player, null,
              null, null, 0, true);
    }
  }

  /**
   * Measures how many pixels of the given row are visible, or 0 when that row is not attached. A
   * top edge above the window counts the surface height below it: top -200 with width 1080 gives
   * 880. Otherwise it counts from the top edge to the screen bottom: height 1920 with top 1200
   * gives 720.
   */
  private int getVisibleVideoSurfaceHeight(int playPosition) {
    int at = playPosition - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    View child = getChildAt(at);
    if (child == null) {
      return 0;
    }
    int[] location = new int[2];
    child.getLocationInWindow(location);

    if (location[1] < 0) {
      return location[1] + videoSurfaceDefaultHeight;
    } else {
      return screenDefaultHeight - location[1];
    }
  }

  /**
   * The display size is read once here and not updated after rotation.
   */
  private void initialize(Context context) {
    this.appContext = context;
    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);
    videoSurfaceDefaultHeight = point.x;
    screenDefaultHeight = point.y;


    initSimpleExoPlayerView();
    initPlayer();

    this.addOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Idle triggers row selection. Settling turns the orientation listener off so a fling
        // cannot toggle fullscreen. Dragging changes nothing.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          playVideo();
        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
          disableOrientationListener();
        }
      }
    });

    this.addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
      @Override
      public void onChildViewAttachedToWindow(View view) {

      }

      @Override
      public void onChildViewDetachedFromWindow(View view) {
        // In fullscreen the player lives in the dialog, so a detached row leaves the inline view
        // alone. Otherwise the view is pulled and playPosition resets, so scrolling back
        // re-attaches it.
        if (!mExoPlayerFullscreen) {
          if (addedVideo && rowParent != null) {
            if (rowParent.equals(view)) {
              removeVideoView(simpleExoPlayerView);
              playPosition = -1;
              simpleExoPlayerView.setVisibility(INVISIBLE);
            }
          }
        }
      }
    });
  }



  /**
   * Closes fullscreen before the inline view is removed and set to null, because closing moves the
   * player back into that view. Setting the view to null is what makes onRestartPlayer rebuild
   * everything.
   */
  public void onStopPlayer() {
    if (streamingTagger != null) {
      streamingTagger.stop();
      streamingTagger.disable();
      streamingTagger = null;
      Log.e("ENDING", "TAGGERNEWS");
    }
    stopHandlerPlayerPosition(true);
    disableOrientationListener();

    if (mExoPlayerFullscreen) {
      closeFullscreenDialog();
    }

    if (simpleExoPlayerView != null) {
      removeVideoView(simpleExoPlayerView);

      if (player != null) {
        player.release();
      }

      simpleExoPlayerView = null;
    }

  }

  /**
   * Acts only while playback is set to run, and turns rotation handling off along with it.
   */
  public void pausePlayerAndDisableOrientationListener() {
    if (player != null && player.getPlayWhenReady()) {
      player.setPlayWhenReady(false);
      disableOrientationListener();
    }
  }

  /**
   * Both branches reset playPosition so playVideo does not skip the row that was playing before.
   */
  public void onRestartPlayer() {
    if (simpleExoPlayerView == null) {
      initSimpleExoPlayerView();
      initPlayer();
      playPosition = -1;
      playVideo();
    } else {
      playPosition = -1;
      playVideo();
    }
  }

  /**
   * Creates a dialog up front so the orientation listener's null check on it passes.
   * openFullscreenDialog replaces it each time.
   */
  public void setActivity(Activity activity) {
    mActivity = activity;
    mFullScreenDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
      public void onBackPressed() {
        closeFullscreenDialog();
      }
    };
  }
  //Open full SCREENN

  private void openFullscreenDialog() {
    if (simpleExoPlayerView == null) {
      return;
    }

    if (mExoPlayerFullscreen) {
      return;
    }

    // For 1300 ms the dialog's back press and orientation toggles are ignored.
    hasRecentlyRotated = true;
    new Handler().postDelayed(new Runnable() {
      public void run() {
        hasRecentlyRotated = false;
      }
    }, 1300);

    mFullScreenDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
      public void onBackPressed() {
        if (!hasRecentlyRotated) {
          closeFullscreenDialog();
        }
      }
    };

    mFullScreenDialog.setContentView(R.layout.fullscreen_exoplayer_tendances_dialog);

    simpleExoPlayerViewFullScreen = mFullScreenDialog.findViewById(R.id.simpleExoView);
    simpleExoPlayerViewFullScreen.setLayoutTransition(new LayoutTransition());

    // Moves the shared player from the inline view into the dialog's view.
    PlayerViewCustomLayout.switchTargetView(player, simpleExoPlayerView, simpleExoPlayerViewFullScreen);

    // The dialog is shown unfocusable, gets the activity's immersive system UI flags copied onto
    // it, and only then becomes focusable.
    mFullScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    mFullScreenDialog.show();

    //Gestion bouton PLAY UI
    exoSlowMoButton = mFullScreenDialog.findViewById(R.id.exo_slow_mo);
    exoShare = mFullScreenDialog.findViewById(R.id.exo_share);
    exoPauseButton = mFullScreenDialog.findViewById(R.id.exo_pause);
    exoBack = mFullScreenDialog.findViewById(R.id.exo_back);

    mFullScreenIcon = mFullScreenDialog.findViewById(R.id.exo_full);
    mFullScreenIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.ic_fullscreen_exit_24dp));

    exoBack.setVisibility(VISIBLE);

    if (player.getPlaybackParameters().speed == 1) {
      exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo));
      isSlowMo = false;
    } else {
      exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo_saumon));
      isSlowMo = true;
    }

    Window window = mActivity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getResources().getColor(R.color.transparent));
    window.setNavigationBarColor(getResources().getColor(R.color.transparent));

    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    mFullScreenDialog.getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());

    mFullScreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    // Locks to landscape while allowing the sensor to pick either landscape side.
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    mExoPlayerFullscreen = true;
    initializeExoControls();
  }

  /**
   * Does nothing when not in fullscreen. The player moves back to the inline view before the
   * dialog is dismissed, and the control fields point at the inline copies again.
   */
  private void closeFullscreenDialog() {
    if (!mExoPlayerFullscreen) {
      return;
    }

    hasRecentlyRotated = true;
    new Handler().postDelayed(new Runnable() {
      public void run() {
        hasRecentlyRotated = false;
      }
    }, 1300);
    PlayerViewCustomLayout.switchTargetView(player, simpleExoPlayerViewFullScreen, simpleExoPlayerView);
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    mFullScreenDialog.dismiss();

    exoSlowMoButton = simpleExoPlayerView.findViewById(R.id.exo_slow_mo);
    exoShare = simpleExoPlayerView.findViewById(R.id.exo_share);
    exoPauseButton = simpleExoPlayerView.findViewById(R.id.exo_pause);
    exoBack = simpleExoPlayerView.findViewById(R.id.exo_back);
    mFullScreenIcon = simpleExoPlayerView.findViewById(R.id.exo_full);
    exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, isSlowMo ? R.drawable.ic_slowmo_saumon : R.drawable.ic_slowmo));

    exoBack.setVisibility(GONE);
    fullScreenIconclick = false;
    mExoPlayerFullscreen = false;

    simpleExoPlayerView.requestFocus();
    simpleExoPlayerViewFullScreen = null;

    // The status and navigation bar color calls exist only from this API level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = mActivity.getWindow();
      window.getDecorView()
              .setSystemUiVisibility(0);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }


  /**
   * Built once and enabled on every call. It does nothing unless the system auto-rotate setting is
   * on and a ready player and the dialog exist.
   */
  private void enableOrientationListener() {
    if (myOrientationEventListener == null) {
      myOrientationEventListener = new OrientationEventListener(appContext, SensorManager.SENSOR_DELAY_NORMAL) {
        public void onOrientationChanged(int orientation) {
          boolean autoRotate = Settings.System.getInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
          if (autoRotate) {
            if (mFullScreenDialog != null && player != null && simpleExoPlayerView != null && player.getPlaybackState() == Player.STATE_READY) {
              // Orientation is in degrees, 0 to 359, or -1 when unknown, which the later ">= 0"
              // checks exclude. The 240–280 and 80–110 ranges count as landscape, and above 300 or
              // below 60 counts as portrait.
              if (orientation > 240 && orientation < 280) {
                // Opens only when a portrait reading or an icon click has armed the flag and no
                // toggle happened in the last 1300 ms.
                if (!mFullScreenDialog.isShowing() && fullScreenIconclick && !hasRecentlyRotated) {
                  openFullscreenDialog();
                  fullScreenIconclick = false;
                }
              }
              //fullscreen landscape
              if (orientation > 80 && orientation < 110) {
                if (!mFullScreenDialog.isShowing() && fullScreenIconclick && !hasRecentlyRotated) {
                  openFullscreenDialog();
                  fullScreenIconclick = false;
                }
              }
              //fullscreen portrait
              if ((orientation > 300 || orientation < 60)
                      && orientation >= 0) {
                // Closes on portrait only when the flag is false. After an icon tap in portrait
                // the flag is true, so the dialog stays open until a landscape reading clears the
                // flag and a later portrait reading closes it.
                if (mFullScreenDialog.isShowing() && !fullScreenIconclick && !hasRecentlyRotated) {
                  closeFullscreenDialog();
                }
              }

              // Holding portrait with the dialog hidden arms the flag, so a later landscape tilt
              // opens fullscreen.
              if ((orientation > 300 || orientation < 60) && orientation >= 0) {
                if (!mFullScreenDialog.isShowing()) {
                  fullScreenIconclick = true;
                }
              }

              if (orientation > 240 && orientation < 280) {
                if (mFullScreenDialog.isShowing()) {
                  fullScreenIconclick = false;
                }
              }

              if (orientation > 80 && orientation < 110) {
                if (mFullScreenDialog.isShowing()) {
                  fullScreenIconclick = false;
                }
              }
            }
          }
        }
      };
    }
    myOrientationEventListener.enable();
  }

  private void disableOrientationListener() {
    if (myOrientationEventListener != null) {
      myOrientationEventListener.disable();
    }
  }

  /**
   * Keeps the screen on only while the player is neither idle nor ended and is set to play. It
   * returns true after passing the call to the default dispatcher.
   */
  private class CustomControlDispatcher extends DefaultControlDispatcher {
    @Override
    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
      simpleExoPlayerView.setKeepScreenOn(
              player.getPlaybackState() != Player.STATE_IDLE &&
                      player.getPlaybackState() != Player.STATE_ENDED && playWhenReady);
      super.dispatchSetPlayWhenReady(player, playWhenReady);
      return true;
    }
  }

  /**
   * Wires whichever control set the fields point to, inline or dialog, so it must run after those
   * fields are looked up.
   */
  private void initializeExoControls() {

    exoSlowMoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isSlowMo) {
          // Slow motion is half speed with the pitch lowered to 0.75. The other branch goes back
          // to 1x speed and pitch.
          PlaybackParameters playbackParameter = new PlaybackParameters(0.5f, 0.75f);
          player.setPlaybackParameters(playbackParameter);
          exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo_saumon));
          isSlowMo = true;
        } else {
          PlaybackParameters playbackParameter = new PlaybackParameters(1f, 1f);
          player.setPlaybackParameters(playbackParameter);
          exoSlowMoButton.setBackground(ActivityCompat.getDrawable(appContext, R.drawable.ic_slowmo));
          isSlowMo = false;
        }

      }
    });

    exoShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaves fullscreen first, then after 500 ms builds the shared Video from the item at
        // targetPos.
        if (mExoPlayerFullscreen) {
          closeFullscreenDialog();
        }
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Video video = new Video();
            video.setThumbnailUri(newsList.get(targetPos).getThumbnailUri());
            video.setNode_id(newsList.get(targetPos).getVideo_id());
            video.setMatch_id(newsList.get(targetPos).getMatch_id());
            video.setAction(newsList.get(targetPos).getAction());
            video.setAuthorId(newsList.get(targetPos).getAuthor());
            video.setClub1(newsList.get(targetPos).getClub1());
            video.setClub2(newsList.get(targetPos).getClub2());
            video.setTypeSport(newsList.get(targetPos).getTypeSport());
            video.setDate(newsList.get(targetPos).getDateVideo());
            shareVideo(video);
          }
        }, 500);
      }
    });


    exoBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mFullScreenDialog != null && mFullScreenDialog.isShowing()) {
          // Goes through the dialog's back handler, so the 1300 ms guard also applies to this
          // button.
          mFullScreenDialog.onBackPressed();
        }
      }
    });


    mFullScreenIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is set after opening, so a portrait reading does not close a dialog the user
        // just opened.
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

  private void startStreamingTagger() {

  }

  /**
   * Releases the player and sets it to null, but keeps the inline view. A later onRestartPlayer
   * therefore takes the branch that does not rebuild them.
   */
  public void onRelease() {
    disableOrientationListener();

    if (player != null) {
      player.release();
      player = null;
    }

    stopHandlerPlayerPosition(true);

    rowParent = null;
  }

}
