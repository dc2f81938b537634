/*
 * Runs a landscape camera screen for one match where the user keeps the last seconds of the live
 * feed as a clip, either by tapping one of three capture buttons or by pressing a volume key one,
 * two or three times. A tap starts a countdown that can be cancelled. When it completes, SaveVideo
 * writes the camera2 buffer to the engine's files, ffmpegEngine muxes them into a clip, and
 * addRecordedVideo puts that clip at the front of the shared videos list shown in a horizontal
 * RecyclerView. The same list also takes this match's clips stored on the device, pages of clips
 * from the server, and upload broadcasts that turn local entries into streamed ones. A bottom
 * panel holding the list is dragged or tapped open and closed, which slides the capture buttons
 * and the share button in opposite directions. The flags capturing, isOpen and tutoOpen decide
 * when the buttons accept taps, and the lifecycle methods pair each camera start, receiver and
 * subscription with its release.
 */
package fr.draroria.Activities.ContinuousCameraActivity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.SessionState;
import com.bumptech.glide.Glide;
import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.github.clans.fab.FloatingActionButton;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdesekamdem.library.mdtoast.MDToast;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Tutorial.TutorialCameraActivity;
import fr.draroria.Activities.Video.VideoCamera;
import fr.draroria.Adapters.VideoCameraAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.Camera2Recorder.AutoFitTextureView;
import fr.draroria.Extensions.Camera2Recorder.Camera2;
import fr.draroria.Extensions.Camera2Recorder.FFmpegEngine;
import fr.draroria.Extensions.CustomFrameLayout;
import fr.draroria.Extensions.CustomTypefaceSpan;
import fr.draroria.Extensions.SharedValues;
import fr.draroria.Extensions.SpeedyLinearLayoutManager;
import fr.draroria.Interfaces.OnCameraScreenTouch;
import fr.draroria.Models.Match;
import fr.draroria.Models.Share;
import fr.draroria.Models.Sport;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;
import fr.draroria.Services.VideoService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCameraScreenTouch so that a touch on the camera preview can close the clip panel
 * through onCameraScreenTouch.
 */
public class ContinuousCameraMatchActivity extends AppCompatActivity implements OnCameraScreenTouch {

    private static final String TAG = "ContinuousCamera";
    /**
     * Camera wrapper created in onCreate over the texture view. It holds the recent footage that
     * saveVideo writes out. startAnim refuses to start a countdown while it is not running or
     * while its circular buffer is empty, and restarts it instead.
     */
    private Camera2 camera2;
    /**
     * Latest save task. onPause cancels it, and AsyncTask then skips onPostExecute, so a cancelled
     * save never starts the mux.
     */
    private SaveVideo mSaveVideo;
    private TextView Time_score;
    /**
     * Hour-and-minute format for the clock in the score frame. It is set once in onCreate and
     * again on every ACTION_TIME_TICK, which the system sends once a minute.
     */
    private final SimpleDateFormat time_score = new SimpleDateFormat("HH:mm");
    private LinearLayout buttonsLinearLayout;
    private LinearLayout cancelLinearLayout;
    private FrameLayout frameScore;
    private BroadcastReceiver broadcastReceiver_time;
    /**
     * Tracks whether broadcastReceiver_time is currently registered on the application context, so
     * that onPause unregisters it at most once per registration.
     */
    private Boolean broacastRegistred;
    private ImageView backCamera;
    /**
     * Match passed in the launch intent. When it is absent the activity leaves in onCreate before
     * any wiring. onPause, onDestroy and onBackPressed test it before touching state that only
     * exists once setup has run.
     */
    private Match currentMatch;
    private SweetAlertDialog deleteDialog;
    private FrameLayout layoutCancel1;
    private FrameLayout layoutCancel2;
    private FrameLayout layoutCancel3;
    private DonutProgress progress1;
    private DonutProgress progress2;
    private DonutProgress progress3;
    private FrameLayout clikButton1;
    private FrameLayout clikButton2;
    private FrameLayout clikButton3;
    private FFmpegEngine ffmpegEngine;
    /**
     * Countdown animator of the current capture. A new one replaces it on each capture; the cancel
     * overlays and the back key cancel it. It stays null until the first capture, hence the null
     * check in onBackPressed.
     */
    private ValueAnimator va;
    /**
     * Kind of the pending capture, one of wow, point or fail. The tapped button sets it, and
     * SaveVideo reads it for the toast text and for the mux command.
     */
    private String action;
    /**
     * True from the start of a countdown until the mux finishes or fails, or until the capture is
     * cancelled or the screen pauses. The countdown end only saves while it is still true, and
     * closeRecyclerLayout leaves the buttons disabled while it is set.
     */
    boolean capturing;
    private RecyclerView mRecyclerView;
    private VideoCameraAdapter mAdapter;
    private SpeedyLinearLayoutManager mLayoutManager;
    private Handler mHandler;
    /**
     * Page index for loadmore. It is reset to zero whenever a first page arrives and raised by one
     * before each further page request.
     */
    private int offset;
    private CustomFrameLayout recyclerLayout;
    /**
     * The one list backing the adapter, with the newest clip at index 0. Local clips have type 2,
     * server clips type 0, and the loading row appended during paging type 3. Every change below
     * is followed by the matching adapter notification.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private ImageView menu;
    /**
     * Display sizes measured in setDragRecyclerview. Every panel stop and drag position is an
     * offset from screenHeight.
     */
    private int screenHeight;
    private int screenWidth;
    private float dY;
    /**
     * Whether the clip panel is open. The capture buttons ignore taps while it is true.
     */
    public Boolean isOpen;
    private RelativeLayout shareMatch;
    private ImageView shareMatchIcon;
    private ProgressBar progressBarShare;
    private RelativeLayout filterMenu;
    private float downRawX;
    private float downRawY;
    private View.OnTouchListener RecyclerLayoutListener;
    /**
     * Panel Y read after the first layout. addRecordedVideo plays its bounce hint only when the
     * panel still sits exactly at this position.
     */
    private float YinitialRV = 0;
    /**
     * Volume key presses counted within one burst. A burst ends timeInterval milliseconds (550)
     * after the last press, and its count picks which capture button is tapped.
     */
    int numberTap = 0;
    int timeInterval = 550;
    /**
     * Handler on the thread that creates the activity. Each press removes its pending callbacks,
     * so at most one decision is pending at a time.
     */
    Handler handlerTap = new Handler();
    /**
     * Horizontal stops computed once after the first layout. The share button moves between
     * XminShare (panel open) and XmaxShare (off screen to the right). The capture buttons move
     * between their laid-out X values (panel closed) and XmaxButton (off screen).
     */
    private float XminShare;
    private float XmaxShare;
    private float XminButton1;
    private float XminButton2;
    private float XminButton3;
    private float XmaxButton;
    /**
     * Vertical distance from the menu icon to the panel. It is kept so the icon follows the panel
     * at a fixed gap while dragging and animating.
     */
    private float deltaY;
    /**
     * True while the tutorial overlay is inside container. Capture buttons ignore taps during that
     * time, and the back key closes the overlay instead of showing the end-match popup.
     */
    private boolean tutoOpen;
    private RelativeLayout tutoToast;
    private RelativeLayout container;
    /**
     * Handler for the camera watchdog posted in onResume. onPause removes its pending check.
     */
    private Handler cameraRetry;
    /**
     * Number of camera restarts the watchdog has made since the last pause. onPause resets it to
     * zero.
     */
    private int retryNumber = 0;
    /**
     * Keeps showTutoToast from starting a second hint while one is still animating. It is set when
     * the entry animation starts and cleared when the exit animation ends.
     */
    boolean isToastAnimationRunning;
    /**
     * Registered in onCreate and unregistered in onDestroy, both only when a match is present.
     */
    private BroadcastReceiver uploadReceiver;
    /**
     * Connectivity subscription created in fillRecyclerView and disposed in onPause.
     */
    private Disposable networkDisposable;

    /**
     * Builds an instance with the constructor alone. An activity made this way is not attached to
     * the system, so onCreate and the other lifecycle methods never run for it.
     */
    public static ContinuousCameraMatchActivity create() {
        return new ContinuousCameraMatchActivity();
    }

    /**
     * Sets up the window, the camera, the match header, the capture and cancel buttons, the clip
     * panel and the upload receiver. The match must be read before any view that uses it is wired.
     * setDragRecyclerview needs mLayoutManager, menu, shareMatch and filterMenu already assigned.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape is fixed because the panel stops and the drag math use screen sizes that are
        // measured only once.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.transparent));

        // With FLAG_LAYOUT_NO_LIMITS the content extends under the system bars. That is why
        // updateTopViewsMargins later pushes the top views down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Draws transparent system bar backgrounds and hides the navigation bar.
        // onWindowFocusChanged later reapplies the hidden state as immersive sticky.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        setContentView(R.layout.continuous_capture_activity);
        // The engine and camera are created before the match check. The engine's output audio and
        // video files are what camera2.saveVideo later writes to.
        ffmpegEngine = new FFmpegEngine(ContinuousCameraMatchActivity.this);
        AutoFitTextureView textureView = findViewById(R.id.texture);
        camera2 = new Camera2(this, textureView, false);

        // The screen cannot run without a match, so it returns to MainActivity. Returning here
        // skips every listener and receiver registration, which is why onDestroy tests
        // currentMatch before unregistering.
        currentMatch = (Match) getIntent().getSerializableExtra("match");
        if (currentMatch == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        buttonsLinearLayout = findViewById(R.id.buttons_linear);
        cancelLinearLayout = findViewById(R.id.linear_cancel_buttons);
        frameScore = findViewById(R.id.frame_score);
        backCamera = findViewById(R.id.back_camera);
        backCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView textPoint = findViewById(R.id.textPoint);

        // This is an exact match on the sport name. Only that name gets the two-line TOUCH DOWN
        // label; every other sport shows its stored point label.
        if (AppSharedPreference.getSportName(this).equals("Football Américain")) {
            textPoint.setText("TOUCH\nDOWN");
        } else {
            textPoint.setText(AppSharedPreference.getSportPoint(this));
        }

        textPoint.setAllCaps(true);

        layoutCancel1 = findViewById(R.id.layout_cancel1);

        // Cancelling stops the countdown, hides this overlay and re-enables the buttons. Because
        // capturing becomes false, the slide-out handler in startAnim would not start a save even
        // if it ran.
        layoutCancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                va.cancel();
                layoutCancel1.setVisibility(View.INVISIBLE);
                MDToast.makeText(getApplicationContext(), "Action annulée", MDToast.LENGTH_SHORT, 3).show();
                capturing = false;
                setCaptureButtonClickable(true);
            }
        });

        progress1 = findViewById(R.id.donut_progress1);
        layoutCancel1.setVisibility(View.INVISIBLE);

        clikButton1 = findViewById(R.id.capture_button1);
        // Starts a wow capture. action is set right after startAnim, but it is only read when the
        // countdown ends seconds later, so it is already set by then.
        clikButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the panel or the tutorial is open.
                // setCaptureButtonClickable also blocks them during a capture and for two seconds
                // after each resume.
                if (!isOpen && !tutoOpen) {
                    startAnim(layoutCancel1, progress1);
                    action = "wow";
                }
            }
        });

        layoutCancel2 = findViewById(R.id.layout_cancel2);

        layoutCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                va.cancel();
                layoutCancel2.setVisibility(View.INVISIBLE);
                MDToast.makeText(getApplicationContext(), "Action annulée", MDToast.LENGTH_SHORT, 3).show();
                capturing = false;
                setCaptureButtonClickable(true);
            }
        });

        progress2 = findViewById(R.id.donut_progress2);
        layoutCancel2.setVisibility(View.INVISIBLE);

        clikButton2 = findViewById(R.id.capture_button2);
        // Starts a point capture on the second overlay, under the same conditions as the wow
        // button.
        clikButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpen && !tutoOpen) {
                    startAnim(layoutCancel2, progress2);
                    action = "point";
                }
            }
        });

        layoutCancel3 = findViewById(R.id.layout_cancel3);
        layoutCancel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                va.cancel();
                layoutCancel3.setVisibility(View.INVISIBLE);
                MDToast.makeText(getApplicationContext(), "Action annulée", MDToast.LENGTH_SHORT, 3).show();
                capturing = false;
                setCaptureButtonClickable(true);
            }
        });

        progress3 = findViewById(R.id.donut_progress3);
        layoutCancel3.setVisibility(View.INVISIBLE);

        clikButton3 = findViewById(R.id.capture_button3);
        // Starts a fail capture on the third overlay, under the same conditions as the wow button.
        clikButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOpen && !tutoOpen) {
                    startAnim(layoutCancel3, progress3);
                    action = "fail";
                }
            }
        });

        TextView textView1 = findViewById(R.id.team1_score);
        TextView textView2 = findViewById(R.id.team2_score);

        // Names longer than 22 characters keep their first 21 characters plus a dot. A
        // 25-character name therefore shows as 22 characters, while a name of exactly 22 is shown
        // whole.
        if (currentMatch.getClub1().length() > 22) {
            String teamTruncated = currentMatch.getClub1().substring(0, 21) + ".";
            textView1.setText(teamTruncated);
        } else {
            textView1.setText(currentMatch.getClub1());
        }

        // The same truncation rule applies to the second club.
        if (currentMatch.getClub2().length() > 22) {
            String teamTruncated = currentMatch.getClub2().substring(0, 21) + ".";
            textView2.setText(teamTruncated);
        } else {
            textView2.setText(currentMatch.getClub2());
        }

        Time_score = findViewById(R.id.Time_score);
        // The clock is filled at once so it is not blank before the first ACTION_TIME_TICK
        // arrives.
        Time_score.setText(time_score.format(new Date()));

        // Tapping the score frame opens the same end-match popup as the back key, showing both
        // full club names without truncation.
        frameScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContinuousCameraMatchActivity.this);

                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View dialogView = inflater.inflate(R.layout.popup_endmatch, null);

                TextView new_team1 = dialogView.findViewById(R.id.team1);
                TextView new_team2 = dialogView.findViewById(R.id.team2);

                new_team1.setText(currentMatch.getClub1());
                new_team2.setText(currentMatch.getClub2());

                FloatingActionButton continueMatch = dialogView.findViewById(R.id.continueMatch);
                FloatingActionButton newMatch = dialogView.findViewById(R.id.newMatch);

                continueMatch.setColorNormal(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                continueMatch.setColorPressed(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                newMatch.setColorNormal(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                newMatch.setColorPressed(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));

                dialogBuilder.setView(dialogView);
                final AlertDialog dialog = dialogBuilder.create();
                // The dialog window background is made transparent so only the inflated layout's
                // own shapes are visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setAttributes(window.getAttributes());

                dialog.show();
                // This is applied after show. A touch outside the popup then closes it without any
                // action.
                dialog.setCanceledOnTouchOutside(true);

                // continueMatch leaves this screen for MainActivity and finishes it. The
                // activity's onPause and onDestroy then release the camera and the receivers.
                continueMatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContinuousCameraMatchActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        System.gc();
                        dialog.dismiss();
                    }
                });

                // newMatch only closes the popup and leaves the camera screen running.
                newMatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        mRecyclerView = findViewById(R.id.my_recycler_view);
        // Paging starts at zero. mHandler runs on the main looper and delays each loadmore call.
        offset = 0;
        mHandler = new Handler(Looper.getMainLooper());

        // Horizontal list. setDragRecyclerview turns scrolling off; it is only on while the panel
        // is open.
        mLayoutManager = new SpeedyLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views, so moving back across thumbnails can reuse them
        // without rebinding.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerLayout = findViewById(R.id.recLayout);
        menu = findViewById(R.id.menu);
        shareMatch = findViewById(R.id.share_match);
        shareMatchIcon = findViewById(R.id.share_match_icon);
        progressBarShare = findViewById(R.id.progress_bar_share);
        // The spinner replaces the share icon only while a share is being prepared.
        progressBarShare.setVisibility(View.GONE);
        filterMenu = findViewById(R.id.filter_menu);

        // With no clips there is nothing to summarise, so the match page is shared directly.
        // Otherwise the server is first asked whether a summary clip already exists.
        shareMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videos.size() == 0) {
                    shareMatchPage();
                } else {
                    checkSummaryAndShareMatch();
                }
            }
        });

        // Must run after mLayoutManager, menu, shareMatch and filterMenu are assigned, because it
        // reads all four.
        setDragRecyclerview(recyclerLayout);
        final ImageView switchCamera = findViewById(R.id.switchCamera);
        switchCamera.setVisibility(View.GONE);

        tutoToast = findViewById(R.id.tuto_toast);
        tutoToast.setVisibility(View.GONE);
        container = findViewById(R.id.tuto_container);
        final ImageView tutoCamera = findViewById(R.id.tutoCamera);
        tutoCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTutorial();
            }
        });

        // On the first camera visit the tutorial opens and the flag is cleared at once. Later
        // visits only get the short hint toast.
        if (AppSharedPreference.firstTimeCamera(this)) {
            openTutorial();
            AppSharedPreference.setFirstTimeCamera(this, false);
        } else {
            showTutoToast();
        }

        //Animation d'ouverture
        TranslateAnimation openAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, AppUtils.dptopx(200, this), TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        openAnim.setDuration(800);

        // The capture buttons slide in from 200dp to the right and the score frame drops from
        // 150dp above, both over 800ms. One animation object is shared by the three buttons.
        clikButton1.startAnimation(openAnim);
        clikButton2.startAnimation(openAnim);
        clikButton3.startAnimation(openAnim);

        TranslateAnimation scoreAnim = new TranslateAnimation(0, 0, AppUtils.dptopx(-150, this), 0);
        scoreAnim.setDuration(800);

        frameScore.startAnimation(scoreAnim);

        // Receives upload results as a JSON array string under resultValue. Each entry whose
        // filename equals a listed clip's name turns that clip into its server version through
        // updateThumbnail.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String resultValue = intent.getStringExtra("resultValue");
                JSONArray results = new JSONArray();
                // An unparsable or missing value leaves the array empty, so the loop below does
                // nothing.
                try {
                    results = new JSONArray(resultValue);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                for (int i = 0; i < results.length(); i++) {
                    try {
                        JSONObject object = results.getJSONObject(i);
                        // Nothing can be updated before the adapter exists or while the list is
                        // empty. The test runs for each entry, so in that case every entry is
                        // skipped.
                        if (mAdapter == null || videos.size() == 0) {
                            continue;
                        }
                        // The first clip with a matching name is updated and the search stops. A
                        // missing key in an entry makes getString throw JSONException, which skips
                        // only that entry.
                        for (Video localVideo : videos) {
                            if (object.getString("filename").equals(localVideo.getName())) {
                                int pos = videos.indexOf(localVideo);
                                updateThumbnail(pos, object.getString("streamURL"), object.getString("thumbnailURL"), object.getString("id"));
                                break;
                            }
                        }

                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        };
        // Listens for the action string uploaded. On API 33 and up the receiver is registered as
        // not exported, so broadcasts from other apps do not reach it.
        IntentFilter filter = new IntentFilter("uploaded");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, filter);
        }
        // Runs last, once all the views it moves are bound.
        updateTopViewsMargins();
    }

    /**
     * Moves the back button and the score frame down by the status bar height plus a few dp,
     * because the window draws under the bars. Example: with a 24dp status bar, the back button
     * sits 29dp from the top and 5dp from the left, and the score frame sits 27dp from the top and
     * 45dp from the left.
     */
    private void updateTopViewsMargins() {
        ViewGroup.MarginLayoutParams backPressParams = (ViewGroup.MarginLayoutParams) backCamera
                .getLayoutParams();

        backPressParams.setMargins(AppUtils.dptopx(5, this), AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(5, this)
                , 0, 0);

        backCamera.setLayoutParams(backPressParams);
        backCamera.requestLayout();

        ViewGroup.MarginLayoutParams frameScoreParams = (ViewGroup.MarginLayoutParams) frameScore
                .getLayoutParams();

        frameScoreParams.setMargins(AppUtils.dptopx(45, this), AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(3, this)
                , 0, 0);

        frameScore.setLayoutParams(frameScoreParams);
        frameScore.requestLayout();

        // The button column gets the same status bar offset at its top and bottom, so the three
        // buttons clear the bars at both ends.
        buttonsLinearLayout.setPadding(AppUtils.dptopx(40, this), AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(2, this), AppUtils.dptopx(3, this),
                AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(2, this));

        ViewGroup.MarginLayoutParams cancellinearParams = (ViewGroup.MarginLayoutParams) cancelLinearLayout
                .getLayoutParams();

        cancellinearParams.setMargins(0, AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(2, this)
                , AppUtils.dptopx(-60, this), AppUtils.getStatusBarHeight(getResources()) + AppUtils.dptopx(2, this));

        frameScore.setLayoutParams(frameScoreParams);
        frameScore.requestLayout();
    }

    /**
     * While a match is loaded, back never simply closes the screen. If the tutorial is open it
     * closes the tutorial; otherwise it aborts any countdown in progress and shows the end-match
     * popup. Without a match the default behaviour applies.
     */
    @Override
    public void onBackPressed() {
        if (currentMatch != null) {
            if (tutoOpen) {
                closeTuto();
            } else {
                // A running countdown is cancelled first so no clip is saved behind the popup. All
                // three overlays are hidden, since the code does not track which one is showing.
                if (va != null && va.isRunning()) {
                    va.cancel();
                    layoutCancel1.setVisibility(View.INVISIBLE);
                    layoutCancel2.setVisibility(View.INVISIBLE);
                    layoutCancel3.setVisibility(View.INVISIBLE);
                    MDToast.makeText(getApplicationContext(), "Action annulée", MDToast.LENGTH_SHORT, 3).show();
                    capturing = false;
                    setCaptureButtonClickable(true);
                }
                // This is the same popup and the same button behaviour as the score frame tap.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContinuousCameraMatchActivity.this);

                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                View dialogView = inflater.inflate(R.layout.popup_endmatch, null);

                TextView new_team1 = dialogView.findViewById(R.id.team1);
                TextView new_team2 = dialogView.findViewById(R.id.team2);

                new_team1.setText(currentMatch.getClub1());
                new_team2.setText(currentMatch.getClub2());

                FloatingActionButton continueMatch = dialogView.findViewById(R.id.continueMatch);
                FloatingActionButton newMatch = dialogView.findViewById(R.id.newMatch);

                continueMatch.setColorNormal(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                continueMatch.setColorPressed(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                newMatch.setColorNormal(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));
                newMatch.setColorPressed(ContextCompat.getColor(ContinuousCameraMatchActivity.this, R.color.dark_blue));

                dialogBuilder.setView(dialogView);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Window window = dialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setAttributes(window.getAttributes());

                dialog.show();
                dialog.setCanceledOnTouchOutside(true);

                continueMatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContinuousCameraMatchActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        System.gc();
                        dialog.dismiss();
                    }
                });

                newMatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Re-arms the camera, the watchdog and the clock receiver, and builds the clip list on the
     * first resume. The watchdog, the receiver and the connectivity subscription created here are
     * all released in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Capture buttons stay disabled for the first 2s after every resume and are then
        // re-enabled, unless a mux is still running. Its callback re-enables them later.
        setCaptureButtonClickable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (FFmpegSession session : FFmpegKit.listSessions()) {
                    if (session.getState() == SessionState.RUNNING) {
                        return;
                    }
                }
                setCaptureButtonClickable(true);
            }
        }, 2000);

        // All four permissions must be granted before the camera opens. Otherwise they are
        // requested with code 7, and onRequestPermissionsResult sends the user back to
        // MainActivity if any of them is refused.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            camera2.onResume();
            cameraRetry = new Handler();

            // Five seconds after the camera starts, this checks whether the screen is visible and
            // the camera is running but has buffered no footage. The first such hit restarts the
            // camera and counts it in retryNumber; a hit with retryNumber already set throws a
            // RuntimeException.
            cameraRetry.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getWindow().getDecorView().isShown() && camera2.isRunning() && camera2.isCircularBufferEmpty()) {
                        if (retryNumber == 0) {
                            retryNumber += 1;//retry to open the camera
                            camera2.restartCamera();
                        } else {
                            throw new RuntimeException("circularBuffer empty");
                        }
                    }
                }
            }, 5000);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        7);
            }
        }

        // A new receiver is made on every resume and registered on the application context. It
        // refreshes the clock on each ACTION_TIME_TICK.
        broadcastReceiver_time = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    Time_score.setText(time_score.format(new Date()));
                }
            }
        };

        broacastRegistred = true;
        getApplicationContext().registerReceiver(broadcastReceiver_time, new IntentFilter(Intent.ACTION_TIME_TICK));

        // The list is built only once per activity instance. Later resumes keep the existing
        // adapter and list contents.
        if (mAdapter == null) {
            fillRecyclerView();
        }
    }

    /**
     * Handles the request made in onResume. Any refusal shows a toast, returns to MainActivity and
     * finishes this screen. When all four are granted nothing happens here, and the camera opens
     * in the onResume that follows the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 7:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || (grantResults[1]) != PackageManager.PERMISSION_GRANTED
                        || (grantResults[2]) != PackageManager.PERMISSION_GRANTED
                        || (grantResults[3]) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ContinuousCameraMatchActivity.this, "Permissions manquantes", Toast.LENGTH_LONG).show();
                    //Missing permissions --> back to the main activity
                    Intent i = new Intent(ContinuousCameraMatchActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                    System.gc();
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is reapplied each time the window regains focus, for example after a dialog, so
        // the navigation bar goes away again and only reappears briefly on a swipe.
        if (hasFocus) {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Releases what onResume set up. It cancels the watchdog, pauses the camera, unregisters the
     * clock receiver, drops any pending capture and disposes the connectivity subscription. It is
     * guarded by currentMatch, the same test onCreate uses before doing any setup.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        if (currentMatch != null) {
            // Resetting retryNumber gives the next resume its own camera restart.
            retryNumber = 0;
            if (cameraRetry != null) {
                cameraRetry.removeCallbacksAndMessages(null);
            }

            camera2.onPause();
            if (broadcastReceiver_time != null && broacastRegistred) {
                // The catch absorbs the IllegalArgumentException that unregisterReceiver throws
                // for a receiver that is not registered.
                try {
                    getApplicationContext().unregisterReceiver(broadcastReceiver_time);
                    broacastRegistred = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // Any countdown or pending save is abandoned. The buttons stay disabled while an
            // FFmpeg session is still running, and the mux callback re-enables them when it
            // finishes.
            boolean isRunning = false;
            capturing = false;
            for (FFmpegSession session : FFmpegKit.listSessions()) {
                if (session.getState() == SessionState.RUNNING) {
                    isRunning = true;
                    break;
                }
            }
            if (!isRunning)
                setCaptureButtonClickable(true);

            if (mSaveVideo != null) {
                mSaveVideo.cancel(true);
            }
            AppUtils.safelyDispose(networkDisposable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including the one from the player opened with code 222, rebuilds the screen.
        // The list and adapter are dropped and the activity restarts with its original intent, so
        // the clips are read again from the device and the server.
        videos.clear();
        mAdapter = null;
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the upload receiver and empties Glide's caches. Glide requires its memory
        // cache to be cleared on the main thread and its disk cache off it, hence the separate
        // thread for the disk cache.
        if (currentMatch != null) {
            unregisterReceiver(uploadReceiver);
            System.gc();
            Glide.get(this).clearMemory();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(ContinuousCameraMatchActivity.this).clearDiskCache();
                }
            }).start();
        }
    }

    /**
     * One switch for all three capture buttons. A non-clickable button ignores both real taps and
     * the synthetic taps sent by the volume keys.
     */
    private void setCaptureButtonClickable(boolean activated) {
        clikButton1.setClickable(activated);
        clikButton2.setClickable(activated);
        clikButton3.setClickable(activated);
    }

    /**
     * Runs the capture countdown on one overlay and starts SaveVideo when it completes. The
     * overlay slides in 60dp from the right while fading in. As the slide starts, the donut fills
     * from 0 to 100. When the fill ends the overlay slides and fades back out, and when that ends
     * it is hidden and a save starts if capturing is still true. Example outside basketball: 500ms
     * in, 2500ms fill and 500ms out.
     */
    private void startAnim(final FrameLayout layoutCancel, final DonutProgress progress) {
        // A countdown only starts when the camera has footage to save. Otherwise the camera is
        // restarted, and the tap does nothing else, so the buttons stay clickable.
        if (camera2.isRunning() && !camera2.isCircularBufferEmpty()) {
            capturing = true;
            setCaptureButtonClickable(false);
            final int duration;
            final int durationCancel;
            // Sports whose name contains Basket get a 400ms slide and a 2200ms fill; all others
            // get 500ms and 2500ms.
            if (AppSharedPreference.getSportName(this).contains("Basket")) {
                duration = 400;
                durationCancel = 2200;
            } else {
                duration = 500;
                durationCancel = 2500;
            }
            // Hardware layers are used during the animations and are switched back to none in the
            // end callbacks.
            layoutCancel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            progress.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, AppUtils.dptopx(60, this), TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);

            AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
            alphaAnim.setDuration(duration);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    layoutCancel.setVisibility(View.VISIBLE);
                    layoutCancel.setClickable(true);
                    // A new animator is created for each capture and stored in va, so the cancel
                    // overlays and the back key always reach the current countdown.
                    va = ValueAnimator.ofFloat(0, 100);
                    va.setDuration(durationCancel);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            progress.setProgress((int) value);
                        }
                    });
                    va.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The overlay stops accepting cancel taps once the donut is full.
                            layoutCancel.setClickable(false);
                            TranslateAnimation anim1 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, AppUtils.dptopx(60, ContinuousCameraMatchActivity.this),
                                    TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);

                            AlphaAnimation alphaAnim1 = new AlphaAnimation(1, 0);

                            alphaAnim1.setDuration(duration);
                            anim1.setDuration(duration);

                            Animation.AnimationListener listener = new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    progress.setLayerType(View.LAYER_TYPE_NONE, null);
                                    layoutCancel.setVisibility(View.INVISIBLE);
                                    // capturing is false here if the capture was cancelled or the
                                    // screen paused in the meantime, and in that case no save
                                    // starts.
                                    if (capturing) {
                                        mSaveVideo = new SaveVideo();
                                        mSaveVideo.execute();
                                    }

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            };

                            anim1.setAnimationListener(listener);

                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(anim1);
                            set.addAnimation(alphaAnim1);

                            layoutCancel.startAnimation(set);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Clearing the listeners when the countdown is cancelled means the end
                            // callback, which ValueAnimator also runs after a cancel, neither
                            // slides the overlay out nor saves.
                            va.removeAllListeners();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    va.start();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutCancel.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(anim);
            set.addAnimation(alphaAnim);

            layoutCancel.startAnimation(set);
        } else {
            // Happens when the camera is not running or its buffer is empty; no countdown is
            // shown.
            camera2.restartCamera();
        }
    }

    /**
     * Writes the buffered footage on a background thread. Then, on the main thread, it shows a
     * per-sport toast and hands the files to ffmpegEngine for muxing. An AsyncTask runs only once,
     * so startAnim creates a new one for each capture.
     */
    private class SaveVideo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            StatFs statFs;
            statFs = new StatFs(User.getVideoFolder(ContinuousCameraMatchActivity.this).getPath());
            long blockSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getAvailableBlocksLong();
            // Free space in whole megabytes: available blocks times block size, divided by
            // 1024*1024. Example: 5,000 free blocks of 4096 bytes give 20,480,000 bytes, which is
            // 19 after integer division.
            long total = (blockCount * blockSize) / (1024 * 1024);

            // More than 20 MB must be free; at exactly 20 the save is skipped. The low-storage
            // toast is posted to the main looper because this code runs on a background thread.
            if (total > 20) {
                camera2.saveVideo(ffmpegEngine.mOutputAudioFile, ffmpegEngine.mOutputVideoFile);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MDToast.makeText(getApplicationContext(), "Espace de stockage insuffisant :(", MDToast.LENGTH_SHORT, 3).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The toast is shown only while the capture is still wanted. The mux below starts
            // either way, using the action and the match and sport ids.
            if (capturing) {
                final Bitmap bitmap;

                // The icon depends on the sport name. Names containing Basket get ic_10sec; names
                // containing Handball, Volley, Rink, Dodgeball or Hockey get ic_12sec; any other
                // sport gets ic_15sec.
                if (AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Basket")) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_10sec)).getBitmap();
                } else if (AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Handball")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Volley")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Rink")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Dodgeball")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Hockey")
                ) {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_12sec)).getBitmap();
                } else {
                    bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_15sec)).getBitmap();
                }
                // The chosen icon is rescaled to a 40dp square before it is set on the toast.
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, AppUtils.dptopx(40, ContinuousCameraMatchActivity.this), AppUtils.dptopx(40, ContinuousCameraMatchActivity.this), true));
                final MDToast toast = MDToast.makeText(getApplicationContext(), "", MDToast.LENGTH_LONG, 1);
                toast.setIcon(drawable);

                // American football is tested before plain football because contains("Football")
                // also matches it. For point captures the word depends on the sport, while wow and
                // fail share one generic text. A point capture in a sport that matches none of
                // these branches shows no toast.
                if (action.equals("point") && AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Football Américain")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Touchdown capturé !");
                    // The whole text is drawn 1.3 times larger than the toast's normal size.
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("point") && (AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Football")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Handball")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Rink")
                        || AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Hockey"))) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" But capturé !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("point") && AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Rugby")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Essai capturé !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("point") && AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Basket")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Panier capturé !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("point") && AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Volley")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Smash capturé !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("point") && AppSharedPreference.getSportName(ContinuousCameraMatchActivity.this).contains("Dodgeball")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Catch capturé !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                } else if (action.equals("wow") || action.equals("fail")) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(" Action capturée !");
                    builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(), 0);
                    toast.setText(builder);
                    toast.show();
                }
            }

            // On success the clip is added to the list and the buttons are re-enabled. On error
            // the buttons are re-enabled and a toast is posted through a main-looper Handler.
            ffmpegEngine.executeMuxAudioVideoCommand(action, currentMatch.getId(), currentMatch.getSportId(), new FFmpegEngine.ffmpegListener() {
                @Override
                public void onFinish(File finalFile, String duration) {
                    capturing = false;
                    setCaptureButtonClickable(true);
                    addRecordedVideo(finalFile, duration);
                }

                @Override
                public void onError() {
                    capturing = false;
                    setCaptureButtonClickable(true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            MDToast.makeText(getApplicationContext(), "Une erreur est survenue", MDToast.LENGTH_SHORT, 3).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Turns a muxed file into a local list entry. Example: a file named m7~t~point~r2 splits into
     * match m7, date t and action point, and the fourth field goes unused. Files that belong to
     * another match are ignored entirely.
     */
    private void addRecordedVideo(File file, String duration) {
        String filename = file.getName();
        String[] filenameMap = filename.split("\\~");//[0]=Match_Id, [1]= time, [2]=Action, [3]= replayID
        String match_Id = filenameMap[0];
        String time = filenameMap[1];
        String action = filenameMap[2];
        String replayId = filenameMap[3];

        // Only clips of the current match are listed and reported to VideoService.
        if (match_Id.equals(currentMatch.getId())) {
            Video video = new Video();
            video.setName(filename);
            video.setDate(time);
            video.setAuthorId(AppSharedPreference.getUserId(this));
            video.setAuthorUsername(AppSharedPreference.getUserName(this));
            video.setAuthorLevel(AppSharedPreference.retreiveLevelUser(this));
            // Both playback and thumbnail point at the local file until an upload broadcast
            // replaces them through updateThumbnail.
            video.setUri(Uri.fromFile(file));
            video.setThumbnailUri(Uri.fromFile(file));
            video.setFilePath(file.getPath());
            video.setIsLocal(true);
            video.setAction(action);
            video.setMatch_id(match_Id);
            video.setVideoDurationMillis(duration);
            video.setType(2);
            // Inserting at index 0 keeps the newest clip first, the same order the server requests
            // use with date descending.
            videos.add(0, video);

            if (mAdapter != null) {
                // Posted to the RecyclerView so the adapter is notified on the main thread,
                // whatever thread the mux callback ran on.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemInserted(0);
                        mLayoutManager.scrollToPosition(0);
                        // When the panel is still closed at its first-layout position and no
                        // capture is running, the panel bounces up 35dp and back over 1700ms after
                        // a 480ms delay to signal the new clip. The menu stays unclickable
                        // meanwhile, and closeRecyclerLayout then snaps everything to the closed
                        // stops.
                        if ((recyclerLayout.getY() == YinitialRV) && !capturing) {
                            menu.setClickable(false);
                            ObjectAnimator recyclerAnim = ObjectAnimator.ofFloat(recyclerLayout, "translationY", 0f, AppUtils.dptopx(-35, ContinuousCameraMatchActivity.this), 0f);
                            recyclerAnim.setInterpolator(new EasingInterpolator(Ease.BOUNCE_OUT));
                            recyclerAnim.setStartDelay(480);
                            recyclerAnim.setDuration(1700);
                            recyclerAnim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    closeRecyclerLayout();
                                    menu.setClickable(true);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            recyclerAnim.start();
                            // The menu icon runs the same bounce, in step with the panel.
                            ObjectAnimator menuAnim = ObjectAnimator.ofFloat(menu, "translationY", 0f, AppUtils.dptopx(-35, ContinuousCameraMatchActivity.this), 0f);
                            menuAnim.setInterpolator(new EasingInterpolator(Ease.BOUNCE_OUT));
                            menuAnim.setStartDelay(480);
                            menuAnim.setDuration(1700);

                            menuAnim.start();
                        }
                    }
                });
            }

            // Reported for every clip of this match, whether or not the adapter exists yet.
            VideoService.getInstance().newVideoRecorded();
        }
    }

    /**
     * Switches a listed local clip to its uploaded form. value is the stream URL, value1 the
     * thumbnail URL and value2 the server id, and the type becomes 0 as for server clips. The
     * recycled view pool is cleared so that no view bound with the local layout is reused for this
     * entry.
     */
    private void updateThumbnail(int pos, String value, String value1, String value2) {
        Video localVideo = videos.get(pos);
        localVideo.setUri(Uri.parse(value));
        localVideo.setNode_id(value2);
        localVideo.setIsLocal(false);
        localVideo.setThumbnailUri(Uri.parse(value1));
        localVideo.setType(0);

        videos.set(pos, localVideo);

        mRecyclerView.getRecycledViewPool().clear();
        // The change notification is posted to the main looper, so it runs after the current
        // broadcast handling returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemChanged(pos);
            }
        });
    }

    /**
     * Seeds the list with this match's clips stored on the device, creates the adapter, then
     * subscribes to connectivity so the first server page is requested whenever the device reports
     * a connected state. Each local clip goes to index 0, which reverses the stored order: stored
     * A, B, C becomes C, B, A.
     */
    private void fillRecyclerView() {
        ArrayList<Video> localVideosMatches = User.getVideosMatchesLocalUser(this);

        for (Video localVideo : localVideosMatches) {
            String match_id = localVideo.getMatch_id();
            if (match_id.equals(currentMatch.getId())) {
                localVideo.setType(2);
                videos.add(0, localVideo);
            }
        }

        if (mAdapter == null) {
            setAdapter();
        }

        // Connectivity is observed on an IO thread and delivered on the main thread. It may emit
        // several times, and isAlreadyAdded keeps repeated responses from listing the same clip
        // twice.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            try {
                                loadRecyclerViewfromServer();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Requests the first 10 of this user's clips for the match, of types wow, point and fail,
     * newest first and with caching disabled. No page field is sent here; loadmore adds one for
     * later pages.
     */
    void loadRecyclerViewfromServer() throws IOException {
        JSONObject object = new JSONObject();
        JSONArray jTypesList = new JSONArray();
        jTypesList.put("wow");
        jTypesList.put("point");
        jTypesList.put("fail");

        JSONArray sortBy = new JSONArray();
        sortBy.put("date" + ":" + "desc");

        try {
            object.put("pageSize", 10);
            object.put("sortBy", sortBy);
            object.put("freemode", false);
            object.put("authorID", AppSharedPreference.getUserId(this));
            object.put("matchID", currentMatch.getId());
            object.put("avoidCache", true);
            object.put("types", jTypesList);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        Video.getVideos(object, new Video.getVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> videosTemp) {

                // Server clips are appended after the local ones, skipping any that are already
                // listed, and marked with type 0.
                for (Video videoTemp : videosTemp) {
                    if (!isAlreadyAdded(videoTemp)) {
                        videoTemp.setType(0);
                        videos.add(videoTemp);
                    }
                }

                if (mAdapter != null) {

                    // An empty first page leaves the adapter's more-data flag unchanged.
                    if (videosTemp.size() > 0) {
                        mAdapter.setMoreDataAvailable(true);
                    }
                    mRecyclerView.getRecycledViewPool().clear();
                    mAdapter.notifyDataSetChanged();
                    // Paging restarts whenever a first page arrives, so the next load-more asks
                    // for page 1.
                    offset = 0;
                    mAdapter.setLoadMoreListener(new VideoCameraAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Posted so the list is changed after the adapter's current callback
                            // returns, rather than during it.
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // While offline nothing is added, and paging waits for the
                                    // adapter to call again.
                                    if (AppUtils.isNetworkAvailable(ContinuousCameraMatchActivity.this) && mAdapter != null) {
                                        offset += 1;

                                        //loading item
                                        Video video = new Video();
                                        // Type 3 marks the loading row. The loadmore response
                                        // handlers remove it again.
                                        video.setType(3);
                                        videos.add(video);

                                        mRecyclerView.getRecycledViewPool().clear();
                                        mAdapter.notifyItemInserted(videos.size() - 1);

                                        // The 500ms delay lets the loading row show before the
                                        // request goes out. offset is passed when the delayed task
                                        // runs.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadmore(offset);
                                            }
                                        }, 500);
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Fetches page offset with the same filters as the first load. The response handler then
     * removes the last entry, which onLoadMore appended as the loading row, and announces the new
     * clips. Error handling is posted to the main looper and removes that row only if it is still
     * last.
     */
    private void loadmore(int offset) {
        if (videos.size() > 0) {
            JSONObject object = new JSONObject();
            JSONArray jTypesList = new JSONArray();
            jTypesList.put("wow");
            jTypesList.put("point");
            jTypesList.put("fail");

            JSONArray sortBy = new JSONArray();
            sortBy.put("date" + ":" + "desc");

            try {
                object.put("pageSize", 10);
                object.put("sortBy", sortBy);
                object.put("page", offset);
                object.put("freemode", false);
                object.put("authorID", AppSharedPreference.getUserId(this));
                object.put("matchID", currentMatch.getId());
                object.put("avoidCache", true);
                object.put("types", jTypesList);

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            Video.getVideos(object, new Video.getVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> videosTemp) {
                    if (videos.size() > 0) {

                        int size = videos.size();

                        if (videosTemp.size() > 0) {
                            for (Video videoTemp : videosTemp) {
                                if (!isAlreadyAdded(videoTemp)) {
                                    videoTemp.setType(0);
                                    videos.add(videoTemp);

                                }
                            }

                            // Example: 10 clips plus the loading row give size 11. A page of 10
                            // new clips makes the list 21 long, and removing index 10 leaves 20.
                            // The adapter is told that item 10 was removed and that 10 items (20 -
                            // 11 + 1) were inserted from index 10.
                            videos.remove(size - 1);

                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(size - 1);

                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.CustomnotifyItemRangeinserted(size - 1, videos.size() - size + 1);

                        } else {
                            // An empty page ends paging, and only the loading row is removed.
                            mAdapter.setMoreDataAvailable(false);
                            videos.remove(size - 1);

                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(size - 1);
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the loading row (type 3) is removed here.
                            int size = videos.size();
                            if (size > 0 && videos.get(size - 1).getType() == 3) {
                                videos.remove(size - 1);

                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(size - 1);
                            }
                        }
                    });
                }
            });

        } else {
            // With an empty list there is nothing to page after, so paging is switched off.
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }
        }
    }

    /**
     * Reports whether a server clip is already listed by comparing its getUrlS3 value with each
     * listed entry's name. Entries whose name is null are skipped. The whole list is scanned even
     * after a hit, and an empty list gives false.
     */
    private boolean isAlreadyAdded(Video videoTemp) {
        boolean isAlreadyAdded = false;
        int size = videos.size();
        if (size > 0) {
            for (Video localVideo : videos) {
                if (localVideo.getName() != null && videoTemp.getUrlS3().equals(localVideo.getName())) {
                    isAlreadyAdded = true;
                }
            }
        }
        return isAlreadyAdded;
    }

    /**
     * Builds the adapter over the shared videos list, with callbacks for play, share and delete.
     * The adapter and this activity keep working on the same list instance, which is why every
     * change here is made on videos and then notified.
     */
    private void setAdapter() {
        mAdapter = new VideoCameraAdapter(ContinuousCameraMatchActivity.this, videos, new VideoCameraAdapter.InterfaceAdapter() {
            @Override
            public void playVideo(ImageView imageContainer, final int pos, Video video) {
                // A thumbnail tap plays only when the panel Y is exactly the open stop,
                // screenHeight minus 150dp. Anywhere else, the tap opens the panel unless it is
                // already marked open.
                if (recyclerLayout.getY() == screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)) {
                    // Streamed clips, whose URI contains m3u8, always play. Local clips play only
                    // if their file still exists; otherwise the tap does nothing.
                    if (video.getUri().toString().contains("m3u8") || new File(video.getFilePath()).exists()) {
                        Intent intent = new Intent(ContinuousCameraMatchActivity.this, VideoCamera.class);
                        intent.putExtra("argTransitionName", "thumbnailTransition" + pos);
                        intent.putExtra("argThumbnailUri", video.getThumbnailUri().toString());
                        intent.putExtra("pos", pos);
                        // The player receives clones of the clip and of every list entry, so its
                        // changes do not reach this list. onActivityResult rebuilds the screen
                        // instead.
                        intent.putExtra("video", video.clone());

                        //clone videos array
                        ArrayList<Video> tempVideos = new ArrayList<>();
                        for (Video videoTemp : videos) {
                            tempVideos.add(videoTemp.clone());
                        }
                        intent.putExtra("videos", tempVideos);

                        // The shared-element transition uses the thumbnail's transition name, and
                        // requireNonNull throws if none is set.
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(ContinuousCameraMatchActivity.this, imageContainer, Objects.requireNonNull(ViewCompat.getTransitionName(
                                        imageContainer)));
                        startActivityForResult(intent, 222, options.toBundle());
                    }
                } else {
                    if (!isOpen) {
                        openRecyclerLayout();
                    }
                }
            }

            @Override
            public void shareVideoServer(Video video) {
                // Shares a server clip, passing a third of the screen height together with it.
                Share.shareVideo(ContinuousCameraMatchActivity.this, video, AppUtils.getScreenHeightWithContext(
                        ContinuousCameraMatchActivity.this) / 3, null, null, null, null, 1,false);
            }

            @Override
            public void deleteVideo(Video video) {
                // Video.deleteVideo receives the list and the RecyclerView. Once the last clip is
                // gone the panel closes, because the drag handling ignores touches on an empty
                // list.
                Video.deleteVideo(video, videos, mRecyclerView, ContinuousCameraMatchActivity.this, new Video.deleteVideoListener() {
                    @Override
                    public void onResponse() {
                        if (videos.size() == 0) {
                            closeRecyclerLayout();
                        }
                    }

                    @Override
                    public void onError() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ContinuousCameraMatchActivity.this, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Shares the match summary clip if the server has one for this match and user, and otherwise
     * falls back to sharing the match page. The spinner covers the share icon from the request
     * until one second after sharing starts, or until an error arrives.
     */
    private void checkSummaryAndShareMatch() {
        if (AppUtils.isNetworkAvailable(ContinuousCameraMatchActivity.this)) {
            progressBarShare.setVisibility(View.VISIBLE);
            shareMatchIcon.setVisibility(View.GONE);

            JSONObject object = new JSONObject();
            JSONArray jTypesList = new JSONArray();
            jTypesList.put("summary");

            try {
                object.put("freemode", false);
                object.put("matchID", currentMatch.getId());
                object.put("types", jTypesList);
                object.put("authorID", AppSharedPreference.getUserId(ContinuousCameraMatchActivity.this));

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            Video.getVideos(object, new Video.getVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> videositems) {
                    // The response is acted on only while the screen is still shown.
                    if (getWindow().getDecorView().isShown()) {
                        if (videositems.size() == 0) {
                            shareMatchPage();
                        } else {
                            // Only the match id, the server id of the first summary and the
                            // summary action are filled in before sharing.
                            Video video = new Video();
                            video.setMatch_id(currentMatch.getId());
                            video.setNode_id(videositems.get(0).getNode_id());
                            video.setAction("summary");

                            Share.shareVideo(ContinuousCameraMatchActivity.this, video, AppUtils.getScreenHeightWithContext(ContinuousCameraMatchActivity.this) / 3, null, null, null, null, 1,false);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    shareMatchIcon.setVisibility(View.VISIBLE);
                                    progressBarShare.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }

                @Override
                public void onError(final String error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ContinuousCameraMatchActivity.this, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            shareMatchIcon.setVisibility(View.VISIBLE);
                            progressBarShare.setVisibility(View.GONE);
                        }
                    });
                }
            });

        } else {
            // Without a connection nothing is requested and the share icon stays as it was.
            Toast.makeText(this, "Aucune connexion", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares a summary-action entry that carries only the match id, then restores the share icon
     * after one second.
     */
    private void shareMatchPage() {
        progressBarShare.setVisibility(View.VISIBLE);
        shareMatchIcon.setVisibility(View.GONE);

        Video video = new Video();
        video.setMatch_id(currentMatch.getId());
        video.setAction("summary");

        Share.shareVideo(ContinuousCameraMatchActivity.this, video, AppUtils.getScreenHeightWithContext(
                (ContinuousCameraMatchActivity.this)) / 3, null, null, null, null, 1,false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shareMatchIcon.setVisibility(View.VISIBLE);
                progressBarShare.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Sets up the clip panel as a vertical drawer with two stops: closed at screenHeight minus
     * 40dp and open at screenHeight minus 150dp. Dragging moves the panel and the menu icon
     * together and interpolates the share button and capture buttons across the screen. On
     * release, the panel snaps open or closed.
     */
    public void setDragRecyclerview(final CustomFrameLayout recyclerView) {
        isOpen = false;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        // With a navigation bar, 48dp is added to the width, so every X stop derived from
        // screenWidth sits that much further right.
        if (AppUtils.hasNavBar(getResources())) {
            screenWidth = size.x + AppUtils.dptopx(48, this);
        } else {
            screenWidth = size.x;
        }

        // Release threshold. A drag that leaves the panel above screenHeight minus 70dp, meaning
        // raised more than 30dp from the closed stop, opens it; anything lower closes it.
        final float dragCondition = screenHeight - AppUtils.dptopx(70, this);
        recyclerView.setAlpha(0.65f);

        // Positions are read once after the first layout, and then the listener removes itself.
        // The capture buttons' laid-out X values become their closed-panel positions, and the
        // share button is moved off screen to XmaxShare.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                deltaY = recyclerView.getY() - menu.getY();
                XminShare = screenWidth - shareMatch.getWidth() + AppUtils.dptopx(3, ContinuousCameraMatchActivity.this);
                XmaxShare = screenWidth + AppUtils.dptopx(130, ContinuousCameraMatchActivity.this);
                shareMatch.setX(XmaxShare);

                XminButton1 = clikButton1.getX();
                XminButton2 = clikButton2.getX();
                XminButton3 = clikButton3.getX();
                XmaxButton = screenWidth + clikButton2.getWidth() + AppUtils.dptopx(90, ContinuousCameraMatchActivity.this);

                YinitialRV = recyclerView.getY();
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu icon toggles the panel. Opening with an empty list only rotates the
                // icon and slides the buttons away.
                if (!isOpen) {
                    openRecyclerLayout();
                } else if (isOpen) {
                    closeRecyclerLayout();
                }
            }
        });

        // Scrolling starts disabled so horizontal swipes on the closed panel do not move the list.
        mLayoutManager.setScrollEnabled(false);

        RecyclerLayoutListener = (new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on an empty list are consumed but ignored, so the panel cannot be
                // dragged open with nothing in it.
                if (videos.size() > 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downRawY = event.getRawY();
                            downRawX = event.getRawX();
                            // The finger's offset from the panel top is stored in SharedValues.dY,
                            // and the move step reads it back so the panel keeps its grab point.
                            dY = downRawY - recyclerView.getY();
                            SharedValues.dY = dY;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float y = event.getRawY() - SharedValues.dY;
                            // y is clamped between the open stop and the closed stop, 110dp apart.
                            y = Math.max(screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this), y);
                            y = Math.min(screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this), y);
                            recyclerView.setY(y);
                            menu.setY(y - deltaY);

                            // The share button's X moves linearly from XmaxShare at the closed
                            // stop to XminShare at the open stop. The fraction is the height
                            // raised, screenHeight minus y minus 40dp, divided by the 110dp
                            // between stops. Example: 55dp raised puts it midway.
                            float XshareMenu = XmaxShare - (((screenHeight - y - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)) * (XmaxShare - XminShare))
                                    / ((screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this))));
                            shareMatch.setX(XshareMenu);

                            // The capture buttons follow the same fraction, from XminButton2 at
                            // the closed stop to XmaxButton at the open stop. All three use button
                            // 2's start, so they share one X while dragging.
                            float XmarkerMenu = XminButton2 + (((screenHeight - y - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)) * (XmaxButton - XminButton2))
                                    / ((screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this))));
                            clikButton1.setX(XmarkerMenu);
                            clikButton2.setX(XmarkerMenu);
                            clikButton3.setX(XmarkerMenu);

                            // Each alpha is linear in y. The filter alpha, for example, is 0.6
                            // times the raised fraction: 0 at the closed stop and 0.6 at the open
                            // stop, the same values closeRecyclerLayout and openRecyclerLayout
                            // animate to.
                            float alphaRecyclerLayout = (0.35000002f * y) / ((screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this))) + 1.65f;
                            float alphaListViphoneSE = (0.7f - ((1f * y) / ((screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this))) + 3f));
                            float alphaShareView = (0.8f * y) / ((screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this))) + 2.3f;
                            float alphaFilterView = (0.6f * (screenHeight - y - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this))) / ((screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)) - (screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)));
                            recyclerView.setAlpha(alphaRecyclerLayout);
                            shareMatch.setAlpha(alphaShareView);
                            filterMenu.setAlpha(alphaFilterView);
                            clikButton1.setAlpha(alphaListViphoneSE);
                            clikButton2.setAlpha(alphaListViphoneSE);
                            clikButton3.setAlpha(alphaListViphoneSE);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Release snaps the panel to the stop chosen by dragCondition.
                            if (recyclerView.getY() < dragCondition) {
                                openRecyclerLayout();
                            } else {
                                closeRecyclerLayout();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        recyclerView.setOnTouchListener(RecyclerLayoutListener);
    }

    @Override
    public void onCameraScreenTouch() {
        if (isOpen) {
            closeRecyclerLayout();
        }
    }

    /**
     * Moves the panel to the open stop and enables list scrolling only when there are clips; the
     * menu icon rotates either way. The capture buttons slide off to XmaxButton, fade out and stop
     * accepting taps. isOpen is set at once, before the animations finish.
     */
    public void openRecyclerLayout() {
        if (videos.size() > 0) {
            recyclerLayout.animate().y(screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this)).alpha(1).setInterpolator(
                    new AccelerateInterpolator()).start();
            mLayoutManager.setScrollEnabled(true);
        }
        if (videos.size() > 0) {
            menu.animate().y(screenHeight - AppUtils.dptopx(150, ContinuousCameraMatchActivity.this) - deltaY).rotation(90f)
                    .setInterpolator(new AccelerateInterpolator()).start();
        } else {
            menu.animate().rotation(90f).setInterpolator(new AccelerateInterpolator()).start();
        }

        filterMenu.animate().alpha(0.6f).setInterpolator(new AccelerateInterpolator()).start();
        shareMatch.animate().x(XminShare).alpha(0.8f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton1.animate().x(XmaxButton).alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton2.animate().x(XmaxButton).alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton3.animate().x(XmaxButton).alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
        setCaptureButtonClickable(false);
        isOpen = true;
    }

    /**
     * Returns everything to the closed stops, whatever the list size. The buttons go back to their
     * laid-out X at alpha 0.7, the share button moves off screen and scrolling is turned off.
     */
    public void closeRecyclerLayout() {
        recyclerLayout.animate().y(screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this)).alpha(0.65f).setInterpolator(
                new AccelerateInterpolator()).start();
        mLayoutManager.setScrollEnabled(false);
        menu.animate().y(screenHeight - AppUtils.dptopx(40, ContinuousCameraMatchActivity.this) - deltaY).rotation(-90f).setInterpolator(
                new AccelerateInterpolator()).start();
        filterMenu.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
        shareMatch.animate().x(XmaxShare).alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton1.animate().x(XminButton1).alpha(0.7f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton2.animate().x(XminButton2).alpha(0.7f).setInterpolator(new AccelerateInterpolator()).start();
        clikButton3.animate().x(XminButton3).alpha(0.7f).setInterpolator(new AccelerateInterpolator()).start();
        // A capture in progress keeps the buttons disabled; its mux callback or cancel re-enables
        // them.
        if (!capturing) {
            setCaptureButtonClickable(true);
        }
        isOpen = false;
    }

    /**
     * The volume keys act as a remote trigger. Presses are counted, and 550ms after the last one a
     * synthetic tap goes to button 1 for one press, button 2 for two, and button 3 for three or
     * more. Both keys share one counter, so up and down presses in one burst add up. The key is
     * consumed, so the volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Each press cancels the pending decision and restarts the 550ms window. Example:
                // presses at 0ms and 400ms resolve at 950ms as two presses, which taps button 2.
                handlerTap.removeCallbacksAndMessages(null);
                numberTap++;
                handlerTap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (numberTap == 1) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;

                            // A down event and an up event at the view's origin make the button
                            // run its normal click listener, so the panel, tutorial and clickable
                            // checks all still apply.
                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton1.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton1.dispatchTouchEvent(touchEvent);

                            numberTap = 0;

                        }

                        if (numberTap == 2) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;
                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton2.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton2.dispatchTouchEvent(touchEvent);
                            numberTap = 0;
                        }

                        if (numberTap >= 3) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;

                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton3.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton3.dispatchTouchEvent(touchEvent);
                            numberTap = 0;
                        }
                    }
                }, timeInterval);

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume down runs the same counting and dispatch as volume up, using the same
                // counter.
                handlerTap.removeCallbacksAndMessages(null);
                numberTap++;
                handlerTap.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (numberTap == 1) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;

                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton1.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton1.dispatchTouchEvent(touchEvent);
                            numberTap = 0;
                        }

                        if (numberTap == 2) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;

                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton2.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton2.dispatchTouchEvent(touchEvent);
                            numberTap = 0;
                        }

                        if (numberTap >= 3) {
                            long downTime = SystemClock.uptimeMillis();
                            long eventTime = SystemClock.uptimeMillis() + 50;

                            MotionEvent touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_DOWN,
                                    0.0f,
                                    0.0f,
                                    0);


                            clikButton3.dispatchTouchEvent(touchEvent);

                            touchEvent = MotionEvent.obtain(
                                    downTime,
                                    eventTime,
                                    MotionEvent.ACTION_UP,
                                    0.0f,
                                    0.0f,
                                    0);
                            clikButton3.dispatchTouchEvent(touchEvent);
                            numberTap = 0;
                        }
                    }
                }, timeInterval);
                return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the tutorial hint one second after the call. An entry animation plays first and then a
     * second animation, after which the hint is hidden and the flag cleared. The flag is only set
     * when the entry animation starts, not when the delay is posted.
     */
    public void showTutoToast() {
        if (!isToastAnimationRunning) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation toastAnim = android.view.animation.AnimationUtils.loadAnimation(ContinuousCameraMatchActivity.this, R.anim.anim_toast_tuto_entry);
                    toastAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isToastAnimationRunning = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation toastAnim = android.view.animation.AnimationUtils.loadAnimation(ContinuousCameraMatchActivity.this, R.anim.anim_toast_tuto);
                            toastAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    tutoToast.clearAnimation();
                                    tutoToast.setVisibility(View.GONE);
                                    isToastAnimationRunning = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            tutoToast.startAnimation(toastAnim);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    tutoToast.setVisibility(View.VISIBLE);
                    tutoToast.startAnimation(toastAnim);
                }
            }, 1000);
        }
    }

    /**
     * Inflates the tutorial overlay into container and sets tutoOpen, which blocks the capture
     * buttons and redirects the back key. The header image and title are replaced for sports whose
     * names match the 10s or 12s groups; other sports keep what the layout defines.
     */
    public void openTutorial() {
        View container_view = getLayoutInflater().inflate(R.layout.camera_tutorial_layout, null, false);
        container_view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageView header = container_view.findViewById(R.id.header_tuto);
        if (AppSharedPreference.getSportName(this).contains("Basket")) {
            header.setImageDrawable(getResources().getDrawable(R.drawable.ic_10sec));
        } else if (AppSharedPreference.getSportName(this).contains("Handball")
                || AppSharedPreference.getSportName(this).contains("Volley")
                || AppSharedPreference.getSportName(this).contains("Rink")
                || AppSharedPreference.getSportName(this).contains("Dodgeball")
                || AppSharedPreference.getSportName(this).contains("Hockey")
        ) {
            header.setImageDrawable(getResources().getDrawable(R.drawable.ic_12sec));
        }

        TextView main_title = container_view.findViewById(R.id.title);
        if (AppSharedPreference.getSportName(this).contains("Basket")) {
            main_title.setText("Cadre et appuie À LA FIN DE L’ACTION \n pour garder les 10 dernières secondes");
        } else if (AppSharedPreference.getSportName(this).contains("Handball")
                || AppSharedPreference.getSportName(this).contains("Volley")
                || AppSharedPreference.getSportName(this).contains("Rink")
                || AppSharedPreference.getSportName(this).contains("Dodgeball")
                || AppSharedPreference.getSportName(this).contains("Hockey")
        ) {
            main_title.setText("Cadre et appuie À LA FIN DE L’ACTION \n pour garder les 12 dernières secondes");
        }

        TextView wow_title = container_view.findViewById(R.id.wow);
        TextView skill_title = container_view.findViewById(R.id.skill);
        TextView fail_title = container_view.findViewById(R.id.fail);

        // One bold span object is set on three builders. It covers the first 3 characters of the
        // WOW line, the whole point name and the first 4 characters of the FAIL line.
        Typeface font = ResourcesCompat.getFont(this,R.font.robotobold );
        CustomTypefaceSpan span = new CustomTypefaceSpan("",font);
        SpannableStringBuilder str = new SpannableStringBuilder("WOW : belle action");
        str.setSpan(span,0,3, 0);
        wow_title.setText(str);
        String pointName = Sport.getPointNameWithSportId(AppSharedPreference.getSportId(this), this);
        SpannableStringBuilder str1 = new SpannableStringBuilder(pointName.toUpperCase());
        str1.setSpan(span,0,pointName.length(), 0);
        skill_title.setText(str1);
        SpannableStringBuilder str2 = new SpannableStringBuilder("FAIL : action ratée mais marrante !");
        str2.setSpan(span,0,4, 0);
        fail_title.setText(str2);

        final AppCompatButton restartTuto = container_view.findViewById(R.id.restart_tuto);
        final AppCompatButton endTuto = container_view.findViewById(R.id.end_tuto);

        // Restart sets the first-time flag again and opens TutorialCameraActivity with the match.
        // This screen stays underneath with its overlay still open.
        restartTuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSharedPreference.setFirstTimeCamera(ContinuousCameraMatchActivity.this, true);
                Intent i = new Intent(ContinuousCameraMatchActivity.this, TutorialCameraActivity.class);
                i.putExtra("match", currentMatch);
                startActivity(i);
            }
        });

        endTuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTuto();
            }
        });

        container.addView(container_view);
        tutoOpen = true;
    }

    /**
     * Clears the first-time flag, removes the overlay, unblocks the capture buttons and the back
     * key, and shows the hint toast.
     */
    public void closeTuto() {
        AppSharedPreference.setFirstTimeCamera(this, false);
        container.removeAllViews();
        tutoOpen = false;
        showTutoToast();
    }
}
