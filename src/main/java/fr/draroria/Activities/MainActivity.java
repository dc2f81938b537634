/*
 * Runs the app's main screen: a four-page pager of tab containers switched by a custom bottom
 * navbar, a draggable video player laid over it, and a sport picker list in the header. onCreate
 * wires the views, the pager, the two player fragments and the picker, then passes the launch
 * intent to handleIntent, which routes notification extras to a tab or to the player after short
 * posted delays. Player requests from the tabs go through sendVideo or sendPrivateVideo, which
 * share the canSendVideo flag to drop calls while the drag view is still moving. Back presses are
 * resolved in a fixed order: maximized player, open picker, the current tab's child back stack,
 * then the tab history kept in pagerHistory. The current sport is read from AppSharedPreference;
 * if it is missing or not in the stored list, onResume forces the picker open and back cannot
 * close it.
 */
package fr.draroria.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.draroria.Activities.MainScreens.Account.AccountFragmentContainer;
import fr.draroria.Activities.MainScreens.Home.HomeFragmentContainer;
import fr.draroria.Activities.MainScreens.SearchVideos.SearchVideosFragmentContainer;
import fr.draroria.Activities.MainScreens.Tendance.TendanceFragmentContainer;
import fr.draroria.Activities.Video.BottomFragmentVideo;
import fr.draroria.Activities.Video.TopFragmentVideo;
import fr.draroria.Adapters.MainPagerAdapter;
import fr.draroria.Adapters.SportPickerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Extensions.CustomViewPager;
import fr.draroria.Extensions.DragView.CustomDragSource;
import fr.draroria.Extensions.DragView.DragView;
import fr.draroria.Extensions.Firebase.FirebaseMessagingHelper;
import fr.draroria.Extensions.Firebase.ForceUpdateChecker;
import fr.draroria.Models.Sport;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;
import fr.draroria.Services.VideoService;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {

    //----------------------------------------------------------------------------------------
    // MainActivity
    //----------------------------------------------------------------------------------------

    private MainPagerAdapter adapterViewPager;
    /**
     * Page indices in the order they were last selected, each index at most once with the most
     * recent at the end; onPageSelected appends to it and onBackPressed consumes it from the end.
     */
    private ArrayList<Integer> pagerHistory = new ArrayList<>();

    /**
     * Header views for the sport picker: the title, the arrow and the sport icon all toggle the
     * list, and the layout and shadow line are shown or hidden by the public header methods
     * further down.
     */
    private TextView title;
    private ImageView sportSelectionArrow;
    private ImageView sportSelection;
    private RecyclerView recyclerViewSport;
    /**
     * Kept as a field so closeSportSelection can scroll the list back to the top; the same object
     * is installed on recyclerViewSport in onCreate.
     */
    private RecyclerView.LayoutManager mLayoutManagerAutocomplete;
    private SportPickerAdapter sportPickerAdapter;
    /**
     * True while the sport list is shown; only openSportSelection and closeSportSelection change
     * it, and the toggle listeners and onBackPressed read it.
     */
    private boolean sportSelectionListIsOpen;
    private RelativeLayout backgroundSportTitle;
    private View lineShadowTop;

    private RelativeLayout topLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Disposable networkDisposable;
    /**
     * Shared gate for sendVideo and sendPrivateVideo: cleared on entry and set back after the drag
     * view's translation duration, so sends arriving while a transition runs are dropped, not
     * queued.
     */
    private boolean canSendVideo = true;

    //----------------------------------------------------------------------------------------
    // View Pager
    //----------------------------------------------------------------------------------------

    public CustomViewPager viewPager;

    //----------------------------------------------------------------------------------------
    // Player
    //----------------------------------------------------------------------------------------

    public CustomDragSource videoDragView;
    /**
     * Player fragments created in onCreate and added into frameTop and frameBottom; most player
     * methods below forward to them, so they must exist before any of those methods is used.
     */
    public TopFragmentVideo topFragmentVideo;
    public BottomFragmentVideo bottomFragmentVideo;

    //----------------------------------------------------------------------------------------
    // Navbar items (Cam / News / Videos / Account)
    //----------------------------------------------------------------------------------------

    private RelativeLayout bottomLayout;
    /**
     * Click targets for the four pages; their listeners map Cam to index 0, Videos to 1, News to 2
     * and Account to 3, which is not the order of these fields.
     */
    public RelativeLayout navCamLayout;
    public RelativeLayout navNewsLayout;
    public RelativeLayout navVideosLayout;
    public RelativeLayout navAccountLayout;
    private ImageView navCamIcon;
    private ImageView navNewsIcon;
    private ImageView navVideosIcon;
    private ImageView navAccountIcon;
    private TextView navCamText;
    private TextView navNewsText;
    private TextView navVideosText;
    private TextView navAccountText;
    /**
     * Holds the account tip while it is shown; both handled prompt states set it back to null.
     */
    private MaterialTapTargetPrompt mFabPrompt;

    public MainActivity()
    {
    }

    //----------------------------------------------------------------------------------------
    // Create View
    //----------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Done before super.onCreate so the window flags are in place before content is attached;
        // on API 21 and up the status bar is made transparent, and the drag view below is pushed
        // down by the status bar height to make room for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Starts the forced-update check with this activity as listener; its callback is
        // onUpdateNeeded further down.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //----------------------------------------------------------------------------------------
        // Sport methods
        //----------------------------------------------------------------------------------------

        topLayout = findViewById(R.id.layout_sport);
        // The shadow line under the header is toggled together with topLayout by the header
        // visibility methods.
        lineShadowTop = findViewById(R.id.line_top);

        //----------------------------------------------------------------------------------------
        // Notifs
        //----------------------------------------------------------------------------------------

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //----------------------------------------------------------------------------------------
        // View Pager
        //----------------------------------------------------------------------------------------

        viewPager = findViewById(R.id.am_view_pager);
        // With the four page indices the navbar uses, a limit of 3 keeps the fragment of every
        // page alive whichever page is shown, so the container getters can reach all tabs.
        viewPager.setOffscreenPageLimit(3);

        // The adapter uses the activity's fragment manager; the tab containers it creates run
        // their own child fragment managers, which the back and navbar logic pop.
        adapterViewPager = new MainPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapterViewPager);     // crée à chaque fragment sa page avec le fragment actuel
        viewPager.setBackgroundColor(Color.TRANSPARENT);

        //----------------------------------------------------------------------------------------
        // Player
        //----------------------------------------------------------------------------------------

        bottomLayout = findViewById(R.id.tabLayoutVideoMatch);

        //----------------------------------------------------------------------------------------
        // Navbar items (Cam / News / Videos / Account)
        //----------------------------------------------------------------------------------------

        navCamLayout = findViewById(R.id.nav_cam);
        navNewsLayout = findViewById(R.id.nav_news);
        navVideosLayout = findViewById(R.id.nav_videos);
        navAccountLayout = findViewById(R.id.nav_account);
        navCamIcon = findViewById(R.id.ic_cam);
        navNewsIcon = findViewById(R.id.ic_news);
        navVideosIcon = findViewById(R.id.ic_videos);
        navAccountIcon = findViewById(R.id.ic_account);
        navCamText = findViewById(R.id.cam_text);
        navNewsText = findViewById(R.id.news_text);
        navVideosText = findViewById(R.id.tv_text);
        navAccountText = findViewById(R.id.account_text);

        // Swipe paging is turned off, so pages change only through setCurrentItem calls from the
        // navbar, intents and back handling.
        disableSwipeViewPager();

        // Every navbar tab follows one rule: a tap on another tab jumps there without animation,
        // and a tap on the tab already shown pops that container's whole child back stack so it
        // returns to its root screen.
        navCamLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if(viewPager.getCurrentItem() != 0){
                    viewPager.setCurrentItem(0, false);
                }else{
                    // POP_BACK_STACK_INCLUSIVE with a null name clears every entry on the child
                    // stack, not just the top one.
                    getHomeContainerFragment().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
        });

        navVideosLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Index 1 is the Videos tab, served by the search container.
                if(viewPager.getCurrentItem() != 1){
                    viewPager.setCurrentItem(1, false);
                }else{
                    getSearchVideosFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        navNewsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Index 2 is the News tab, served by the trends container.
                if(viewPager.getCurrentItem() != 2){
                    viewPager.setCurrentItem(2, false);
                }else{
                    getTendanceFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        navAccountLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (viewPager.getCurrentItem() != 3) {
                    viewPager.setCurrentItem(3, false);
                } else {
                    getAccountFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

            }
            @Override
            public void onPageSelected(int position)
            {
                // Keeps the navbar highlight in step with every page change, including those made
                // by back handling and intents.
                setNavCurrentItemSelectedStyle(position);

                // The cast selects remove(Object), deleting the value instead of the element at
                // that index; e.g. history [0,2,1] with position 2 becomes [0,1], then [0,1,2]
                // after the add.
                pagerHistory.remove((Integer) position);
                pagerHistory.add(position);
            }
            @Override
            public void onPageScrollStateChanged(int state){

            }
        });

        viewPager.setCurrentItem(0);

        //----------------------------------------------------------------------------------------
        // Video Drag
        //----------------------------------------------------------------------------------------

        videoDragView = findViewById(R.id.videoDragView);
        final View alphaDragView = findViewById(R.id.alphaDragView);
        final View videoDragViewShadow = findViewById(R.id.shadowDragView);

        // Created once here and reused for the activity's lifetime; later player calls reach them
        // through these fields.
        topFragmentVideo = new TopFragmentVideo();
        bottomFragmentVideo = new BottomFragmentVideo();

        // On met la marge de la status bar
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoDragView.getLayoutParams();
        // requestLayout is needed because editing the params object in place does not trigger a
        // new layout by itself; adjustBottomScreen writes this top margin again when it adds a
        // bottom inset.
        params.setMargins(0, AppUtils.getStatusBarHeight(getResources()), 0, 0);
        videoDragView.requestLayout();

        ((CustomDragSource)videoDragView).setDragListener(new DragView.DragListener() {
            @Override
            public void onExpanded() {
            }

            @Override
            public void onChangeState(DragView.State state) {
                // Only the maximized state turns on the orientation listener and control fading;
                // every other state turns both off. When maximizing over the News page (index 2)
                // the trends feed's own video is paused first, and the container is checked for
                // null before use.
                if(state == DragView.State.MAX){
                    topFragmentVideo.myOrientationEventListener.enable();
                    if(viewPager.getCurrentItem() == 2 && getTendanceFragmentContainer() != null){
                        getTendanceFragmentContainer().pauseVideo();
                    }
                    topFragmentVideo.enableControlsFadeAnimation();
                }else {
                    topFragmentVideo.myOrientationEventListener.disable();
                    topFragmentVideo.disableControlsFadeAnimation();
                }

                // A close clears the player's source and history and empties the list below it.
                if(state == DragView.State.CLOSE){
                    topFragmentVideo.clearSourceAndHistory();
                    bottomFragmentVideo.clearList();
                }
            }

            @Override
            public void onChangePercent(float percent) {
                // The backdrop and the player shadow fade in opposite directions: at percent 0.25
                // alphaDragView gets 0.75 and the shadow 0.25.
                alphaDragView.setAlpha(1.0f - percent);
                videoDragViewShadow.setAlpha(percent);

                // getView is null until the bottom fragment's view exists, so early callbacks skip
                // this. Past 0.85 the list is hidden and below it shown again; the visibility
                // tests avoid repeated setVisibility calls on every percent step.
                if(bottomFragmentVideo.getView() != null) {
                    if (percent > 0.85) {
                        if (bottomFragmentVideo.getView().getVisibility() == View.VISIBLE) {
                            bottomFragmentVideo.getView().setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (bottomFragmentVideo.getView().getVisibility() == View.INVISIBLE) {
                            bottomFragmentVideo.getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Controls show only at exactly 0 and are hidden for any other value, so partial
                // drags never leave them visible.
                if(percent == 0){
                    topFragmentVideo.showControls();
                }else{
                    topFragmentVideo.hideControls();
                }
            }
        });

        // hauteur en 16/9 de la largeur de l'écran
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills x with the display width in pixels; the player height is width*9/16 in
        // integer division, e.g. 1080 px gives 9720/16 = 607.
        display.getSize(size);
        ((CustomDragSource) videoDragView).setMHeightWhenMax((size.x * 9) / 16);
        ((CustomDragSource) videoDragView).setHeightMax((size.x * 9) / 16, false);

        // Two separate transactions add the player fragments; commit only schedules the add, so
        // their views do not exist yet while onCreate continues.
        getSupportFragmentManager().beginTransaction().add(R.id.frameTop, topFragmentVideo).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.frameBottom, bottomFragmentVideo).commit();

        //----------------------------------------------------------------------------------------
        // Sport methods
        //----------------------------------------------------------------------------------------

        title = findViewById(R.id.title_sport);
        // The title is filled from preferences here and refreshed again in onResume and after each
        // pick.
        title.setText(AppSharedPreference.getSportName(this));
        sportSelectionArrow = findViewById(R.id.sportSelectionArrow);
        sportSelection = findViewById(R.id.sportSelection);
        backgroundSportTitle = findViewById(R.id.background_sport_title);
        recyclerViewSport = findViewById(R.id.recycler_sport);
        mLayoutManagerAutocomplete = new LinearLayoutManager(this);
        final LinearLayoutManager llm = (LinearLayoutManager) mLayoutManagerAutocomplete;
        recyclerViewSport.setLayoutManager(llm);
        // The list keeps up to 20 item views cached off screen and assumes its own size does not
        // depend on its contents.
        recyclerViewSport.setHasFixedSize(true);
        recyclerViewSport.setItemViewCacheSize(20);
        recyclerViewSport.setDrawingCacheEnabled(true);
        recyclerViewSport.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The adapter is built once, then the list starts collapsed; onResume reopens it if no
        // valid sport is stored.
        setSportAdapter();
        closeSportSelection();

        // Title, icon and arrow share one toggle: open when closed, otherwise route through
        // onBackPressed, which first minimizes a maximized player and refuses to close the list
        // while no valid sport is stored.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!sportSelectionListIsOpen){
                    openSportSelection();
                }else{
                    onBackPressed();
                }
            }
        });

        sportSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!sportSelectionListIsOpen){
                    openSportSelection();
                }else{
                    onBackPressed();
                }
            }
        });

        sportSelectionArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!sportSelectionListIsOpen){
                    openSportSelection();
                }else{
                    onBackPressed();
                }
    }
        });

        //----------------------------------------------------------------------------------------
        // Move the bottom part on virtual navbars phones
        //----------------------------------------------------------------------------------------

        if(AppUtils.hasNavBar(getResources())){
            // Runs only on devices with a virtual navbar; its height becomes the bottom margin of
            // the navbar, the player and the sport list.
            adjustBottomScreen();
        }
        //----------------------------------------------------------------------------------------
        // Notifications
        //----------------------------------------------------------------------------------------

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String instanceIdResult) {
                // The token arrives asynchronously and may be sent after onCreate has returned.
                User.sendFirebaseToken(instanceIdResult);
            }
        });

        // Topic subscriptions follow the current sport and a global app topic.
        FirebaseMessagingHelper.subscribeCurrentSportTopic(this);
        FirebaseMessagingHelper.subscribeToGlobalAppTopic();

        //----------------------------------------------------------------------------------------
        // Tutorial videos
        //----------------------------------------------------------------------------------------

        AppUtils.downloadTutorialVideo("skills", this);

        // An empty stored id means no sport has been chosen yet, so only the shared tutorial is
        // fetched. Otherwise the tutorial key comes from the sport name lowercased, with spaces
        // removed and é replaced by e, e.g. "Vélo Club" becomes "veloclub".
        if (!AppSharedPreference.getSportId(this).equals("")) {
            // Si l'utilisateur a déjà choisi un sport
            AppUtils.downloadTutorialVideo(
                    AppSharedPreference.getSportName(this).toLowerCase()
                            .replaceAll(" ", "")
                            .replaceAll("é", "e"), this
            );
        }

        //----------------------------------------------------------------------------------------
        // If notifs has been launch
        //----------------------------------------------------------------------------------------

        handleIntent(getIntent());
}

    /**
     * Routes extras from the launch intent or a new intent; only the first present key in the
     * order trend, tv, video, match, account is acted on. Tab switches are posted to the main
     * looper so they run after the current lifecycle call returns, and player launches wait a
     * further 500 ms.
     */
    private void handleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // No extras means a plain launch and nothing is routed.
        if (extras != null) {
            final String trend = extras.getString("trend");
            final String tv = extras.getString("tv");
            // getSerializable returns null when the key is absent; the cast assumes any stored
            // object is a Video.
            final Video videoExtra = (Video) extras.getSerializable("video");
            final Video matchExtra = (Video) extras.getSerializable("match");
            final String match = extras.getString("matchID");
            // getBoolean yields false for a missing key, so account and comment default to false.
            final boolean account = extras.getBoolean("account");
            final boolean comment = extras.getBoolean("comment");

            if (trend != null) {
                new Handler().post(new Runnable() {
                    public void run() {
                        // The trends container is reset to its root only when it is attached and
                        // actually holds entries; then a maximized player is minimized and the
                        // News page (index 2) shown.
                        if (getTendanceFragmentContainer().isAdded() && getTendanceFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0) {
                            getTendanceFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        if (videoDragView.isMaximize()) {
                            ((CustomDragSource) videoDragView).minimize();
                        }
                        viewPager.setCurrentItem(2, false);
                    }
                });
            } else if (tv != null) {
                new Handler().post(new Runnable() {
                    public void run() {
                        // A tv extra minimizes a maximized player and opens the Videos page (index
                        // 1) without touching its back stack.
                        if (videoDragView.isMaximize()) {
                            ((CustomDragSource) videoDragView).minimize();
                        }
                        viewPager.setCurrentItem(1, false);
                    }
                });
            } else if (videoExtra != null) {
                // A video opened from the account first resets and shows the Account page; the
                // video itself is sent whether or not account is set.
                if (account) {
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (getAccountFragmentContainer().isAdded() && getAccountFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0) {
                                getAccountFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            viewPager.setCurrentItem(3, false);
                        }
                    });
                }

                // Runs 500 ms later, after the posted tab switch; a non-null matchID alone selects
                // message type 1 over 0, whatever its value.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (match != null) {
                                    sendVideo(videoExtra, comment, account, 1, true);
                                } else {
                                    sendVideo(videoExtra, comment, account, 0, true);
                                }
                            }
                        }, 500);
            } else if (matchExtra != null) {
                // Same flow as the video case, but a match extra is always sent with message type
                // 1.
                if (account) {
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (getAccountFragmentContainer().isAdded() && getAccountFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0) {
                                getAccountFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            viewPager.setCurrentItem(3, false);
                        }
                    });
                }

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                sendVideo(matchExtra, comment, account, 1, true);
                            }
                        }, 500);
            } else if (account) {
                // Account alone resets the Account container, minimizes a maximized player and
                // shows page 3.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (getAccountFragmentContainer().isAdded() && getAccountFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0) {
                            getAccountFragmentContainer().getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        if (videoDragView.isMaximize()) {
                            ((CustomDragSource) videoDragView).minimize();
                        }
                        viewPager.setCurrentItem(3, false);
                    }
                });
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The service is started on every resume through its shared instance.
        VideoService.getInstance().startService();

        // Re-syncs the navbar highlight with the current page each time the activity returns to
        // the foreground.
        setNavCurrentItemSelectedStyle(viewPager.getCurrentItem());

        // The account tip is scheduled 500 ms after resume only when firstTimeCamera is false and
        // firstTimeAccount is true; the prompt handlers clear firstTimeAccount once it is tapped
        // or dismissed, so it stops reappearing.
        if(!AppSharedPreference.firstTimeCamera(this)){
            if(AppSharedPreference.firstTimeAccount(this)){
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                    showAccountPrompt(navAccountLayout);
                            }
                        }, 500);
            }
        }

        // A sport counts as valid only if an id is stored and the stored sports text contains it,
        // a substring test on the raw string; otherwise the picker is forced open.
        if(AppSharedPreference.getSportId(this).equals("")
                || !AppSharedPreference.retreiveSports(this).contains(AppSharedPreference.getSportId(this))){
            openSportSelection();
        }else{
            title.setText(AppSharedPreference.getSportName(this));
            // Glide loads the stored icon URL into the header icon, replacing any earlier image.
            Glide.with(this).load(AppSharedPreference.getSportIcon(this)).into(sportSelection);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance go through the same routing as the launch
        // intent.
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The memory cache is cleared on the main thread, while the disk cache is cleared on a new
        // thread because Glide requires disk clearing off the main thread.
        Glide.get(this).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(MainActivity.this).clearDiskCache();
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.safelyDispose(networkDisposable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 800 with RESULT_OK is handled: the returned user's profile opens in
        // the current tab, and a missing userLevel reads as 0.
        if (requestCode == 800) {
            if (resultCode == RESULT_OK) {
                replaceCurrentFragmentByUsersFragment(
                        data.getStringExtra("pseudo"),
                        data.getStringExtra("userId"),
                        data.getIntExtra("userLevel", 0)
                );
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // UI METHODS
    //----------------------------------------------------------------------------------------

    public void setNavCurrentItemSelectedStyle(int currentItem) {

        // Selected tab gets blue_bolt, icon scale 1.05 and text scale 1; the other three go grey
        // with icon scale 1.0 and text 0.95. Any index other than 0 to 3 changes nothing.
        switch (currentItem) {

            case 0:
                navCamIcon.setColorFilter(getResources().getColor(R.color.blue_bolt));
                navCamText.setTextColor(getResources().getColor(R.color.blue_bolt));

                navCamIcon.setScaleX(1.05f);
                navCamIcon.setScaleY(1.05f);
                navCamText.setScaleX(1);
                navCamText.setScaleY(1);

                navNewsIcon.setColorFilter(getResources().getColor(R.color.grey));
                navVideosIcon.setColorFilter(getResources().getColor(R.color.grey));
                navAccountIcon.setColorFilter(getResources().getColor(R.color.grey));

                navNewsText.setTextColor(getResources().getColor(R.color.grey));
                navVideosText.setTextColor(getResources().getColor(R.color.grey));
                navAccountText.setTextColor(getResources().getColor(R.color.grey));

                navNewsIcon.setScaleX(1.0f);
                navNewsIcon.setScaleY(1.0f);
                navNewsText.setScaleX(0.95f);
                navNewsText.setScaleY(0.95f);

                navVideosIcon.setScaleX(1.0f);
                navVideosIcon.setScaleY(1.0f);
                navVideosText.setScaleX(0.95f);
                navVideosText.setScaleY(0.95f);

                navAccountIcon.setScaleX(1.0f);
                navAccountIcon.setScaleY(1.0f);
                navAccountText.setScaleX(0.95f);
                navAccountText.setScaleY(0.95f);

                break;

            // Index 1 is the Videos tab even though Videos comes after News in the field order.
            case 1:
                navVideosIcon.setColorFilter(getResources().getColor(R.color.blue_bolt));
                navVideosText.setTextColor(getResources().getColor(R.color.blue_bolt));

                navVideosIcon.setScaleX(1.05f);
                navVideosIcon.setScaleY(1.05f);
                navVideosText.setScaleX(1);
                navVideosText.setScaleY(1);

                navCamIcon.setColorFilter(getResources().getColor(R.color.grey));
                navNewsIcon.setColorFilter(getResources().getColor(R.color.grey));
                navAccountIcon.setColorFilter(getResources().getColor(R.color.grey));

                navCamText.setTextColor(getResources().getColor(R.color.grey));
                navNewsText.setTextColor(getResources().getColor(R.color.grey));
                navAccountText.setTextColor(getResources().getColor(R.color.grey));

                navNewsIcon.setScaleX(1.0f);
                navNewsIcon.setScaleY(1.0f);
                navNewsText.setScaleX(0.95f);
                navNewsText.setScaleY(0.95f);

                navCamIcon.setScaleX(1.0f);
                navCamIcon.setScaleY(1.0f);
                navCamText.setScaleX(0.95f);
                navCamText.setScaleY(0.95f);

                navAccountIcon.setScaleX(1.0f);
                navAccountIcon.setScaleY(1.0f);
                navAccountText.setScaleX(0.95f);
                navAccountText.setScaleY(0.95f);
                break;

            // Index 2 highlights the News tab, matching the News page of the pager.
            case 2:
                navNewsIcon.setColorFilter(getResources().getColor(R.color.blue_bolt));
                navNewsText.setTextColor(getResources().getColor(R.color.blue_bolt));

                navNewsIcon.setScaleX(1.05f);
                navNewsIcon.setScaleY(1.05f);
                navNewsText.setScaleX(1);
                navNewsText.setScaleY(1);

                navCamIcon.setColorFilter(getResources().getColor(R.color.grey));
                navVideosIcon.setColorFilter(getResources().getColor(R.color.grey));
                navAccountIcon.setColorFilter(getResources().getColor(R.color.grey));

                navCamText.setTextColor(getResources().getColor(R.color.grey));
                navVideosText.setTextColor(getResources().getColor(R.color.grey));
                navAccountText.setTextColor(getResources().getColor(R.color.grey));

                navCamIcon.setScaleX(1.0f);
                navCamIcon.setScaleY(1.0f);
                navCamText.setScaleX(0.95f);
                navCamText.setScaleY(0.95f);

                navVideosIcon.setScaleX(1.0f);
                navVideosIcon.setScaleY(1.0f);
                navVideosText.setScaleX(0.95f);
                navVideosText.setScaleY(0.95f);

                navAccountIcon.setScaleX(1.0f);
                navAccountIcon.setScaleY(1.0f);
                navAccountText.setScaleX(0.95f);
                navAccountText.setScaleY(0.95f);
                break;

            // Index 3 highlights the Account tab.
            case 3:

                navAccountIcon.setColorFilter(getResources().getColor(R.color.blue_bolt));
                navAccountText.setTextColor(getResources().getColor(R.color.blue_bolt));

                navAccountIcon.setScaleX(1.05f);
                navAccountIcon.setScaleY(1.05f);
                navAccountText.setScaleX(1);
                navAccountText.setScaleY(1);

                navCamIcon.setColorFilter(getResources().getColor(R.color.grey));
                navNewsIcon.setColorFilter(getResources().getColor(R.color.grey));
                navVideosIcon.setColorFilter(getResources().getColor(R.color.grey));

                navCamText.setTextColor(getResources().getColor(R.color.grey));
                navNewsText.setTextColor(getResources().getColor(R.color.grey));
                navVideosText.setTextColor(getResources().getColor(R.color.grey));

                navNewsIcon.setScaleX(1.0f);
                navNewsIcon.setScaleY(1.0f);
                navNewsText.setScaleX(0.95f);
                navNewsText.setScaleY(0.95f);

                navCamIcon.setScaleX(1.0f);
                navCamIcon.setScaleY(1.0f);
                navCamText.setScaleX(0.95f);
                navCamText.setScaleY(0.95f);

                navVideosIcon.setScaleX(1.0f);
                navVideosIcon.setScaleY(1.0f);
                navVideosText.setScaleX(0.95f);
                navVideosText.setScaleY(0.95f);
                break;
        }
    }

    /**
     * Lifts the navbar, the player and the sport list above a virtual navigation bar. The player's
     * top margin is written again because setMargins replaces all four sides, and passing 0 would
     * undo the status-bar offset set in onCreate.
     */
    public void adjustBottomScreen() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
        params.setMargins(0, 0, 0, AppUtils.virtualNavBarHeight(getResources()));
        bottomLayout.requestLayout();

        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) videoDragView.getLayoutParams();
        params2.setMargins(0, AppUtils.getStatusBarHeight(getResources()), 0, AppUtils.virtualNavBarHeight(getResources()));
        videoDragView.requestLayout();

        ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) recyclerViewSport.getLayoutParams();
        // The sport list also keeps 10 dp side margins, converted to pixels for the current
        // density.
        params3.setMargins(AppUtils.dptopx(10, this), 0, AppUtils.dptopx(10, this), AppUtils.virtualNavBarHeight(getResources()));
        recyclerViewSport.requestLayout();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, if a text field holds focus and the touch lands outside its visible
        // bounds, the keyboard is hidden and the search container may close an empty search.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof AutoCompleteTextView || v instanceof EditText ) {

                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                // Raw coordinates are screen positions, compared against the field's global
                // visible rectangle.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);

                    getSearchVideosFragmentContainer().closeSearchIfEmptyOnKeyboardClosing();
    }
            }
        }
        // The event is always passed on, so the touch still reaches the view under the finger
        // after the keyboard is hidden.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Header visibility helpers: hide or show the sport header with its shadow line, or show the
     * header alone without the shadow.
     */
    public void hideSportSelectionLayout(){
        topLayout.setVisibility(View.GONE);
        lineShadowTop.setVisibility(View.GONE);
    }

    public void showSportSelectionLayout(){
        topLayout.setVisibility(View.VISIBLE);
        lineShadowTop.setVisibility(View.VISIBLE);
    }

    public void showSportSelectionLayoutWithoutShadow(){
        topLayout.setVisibility(View.VISIBLE);
        lineShadowTop.setVisibility(View.GONE);
    }

    /**
     * Called once from onCreate; after it, only code changes the page.
     */
    public void disableSwipeViewPager() {
        viewPager.setPagingEnabled(false);
    }

    //---------------------------------------------------------------------------------------
    // Player Methods
    //----------------------------------------------------------------------------------------

    public void sendVideo(final Video vid, boolean comment, boolean fromAccount, int type_message, boolean fromIntent)
    {
        // The gate is claimed before the URI check, so even a call with a null URI blocks further
        // sends until the translation duration elapses.
        if(canSendVideo){
            canSendVideo = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    canSendVideo = true;
                }
            }, ((CustomDragSource) videoDragView).getTranslationDuration());
            // A send proceeds only with a URI and when the drag view either has a pending state
            // other than CLOSE or already reports itself closed.
            if(vid.getUri() != null && (((CustomDragSource)videoDragView).getMTempState() != DragView.State.CLOSE || ((CustomDragSource)videoDragView).isClose()))
            {

                // Same URI as the one playing, a non-empty list below and a player not maximized:
                // the player is only brought back to full size instead of reloading the video.
                if(topFragmentVideo.currentVideo != null && vid.getUri().equals(topFragmentVideo.currentVideo.getUri()) && bottomFragmentVideo.videos != null && bottomFragmentVideo.videos.size() != 0 && !((CustomDragSource)videoDragView).isMaximize())
                {
                    topFragmentVideo.hideControls();
                    ((CustomDragSource) videoDragView).maximize();
                }else{
                    // Otherwise a clone of the video is handed to the player with the launch
                    // flags, and the view is maximized unless it already is; controls are hidden
                    // before the maximize starts.
                    Video myVideo = vid.clone();    // clone
                    topFragmentVideo.playVideo(myVideo, comment, fromAccount, type_message, fromIntent);
                    if(!((CustomDragSource)videoDragView).isMaximize()){
                        topFragmentVideo.hideControls();
                        ((CustomDragSource) videoDragView).maximize();
                    }
                }
            }
        }
    }

    // Listes de match ou list dans compte (de videos privees)
    public void sendPrivateVideo(ArrayList<Video> videos, final Video vid, int selectedPos, int movement)
    {
        // Same gate, URI test and maximize-only shortcut as sendVideo; only the list handed to the
        // player differs.
        if(canSendVideo){
            canSendVideo = false;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    canSendVideo = true;
                }
            }, ((CustomDragSource) videoDragView).getTranslationDuration());
            if(vid.getUri() != null && (((CustomDragSource)videoDragView).getMTempState() != DragView.State.CLOSE || ((CustomDragSource)videoDragView).isClose()))
            {
                if(topFragmentVideo.currentVideo != null && vid.getUri().equals(topFragmentVideo.currentVideo.getUri()) && bottomFragmentVideo.videos != null && bottomFragmentVideo.videos.size() != 0 && !((CustomDragSource)videoDragView).isMaximize()) {
                    topFragmentVideo.hideControls();
                    ((CustomDragSource) videoDragView).maximize();
                }else{
                    Video myVideo = vid.clone();
                    // Builds a fresh list of clones, leaving out every entry whose type is 1;
                    // selectedPos and movement are passed through unchanged.
                    ArrayList<Video> cloneList = new ArrayList<>();
                    for(Video video : videos){
                        if(video.getType() != 1)
                            cloneList.add(video.clone());
                    }

                    topFragmentVideo.playPrivateVideo(cloneList, myVideo, selectedPos, movement);
                    if(!((CustomDragSource)videoDragView).isMaximize()){
                        topFragmentVideo.hideControls();
                        ((CustomDragSource) videoDragView).maximize();
                    }
                }
            }
        }
    }

    /**
     * Thin forwards to the player fragments and tab containers; each relies on the fragment fields
     * created in onCreate.
     */
    public void loadPreviousMatchVideo(){
        bottomFragmentVideo.loadPreviousMatchOrPrivateVideo();
    }

    public void loadNextMatchVideo(){
        bottomFragmentVideo.loadNextMatchOrPrivateVideo();
    }

    public void pauseVideoPlayer(){
        topFragmentVideo.pausePlayer();
    }

    /**
     * currentVideo is read and written directly on the top fragment; nothing is copied here.
     */
    public Video getCurrentVideo(){
        return topFragmentVideo.currentVideo;
    }

    public void setCurrentVideo(Video video) {
        topFragmentVideo.currentVideo = video;
    }

    /**
     * Both getters return the fragments' own list objects, so a caller that edits them changes the
     * player's data.
     */
    public ArrayList<Video> getVideosPlayed() {
        return topFragmentVideo.videoPlayed;
    }

    public ArrayList<Video> getVideosDragViewList() {
        return bottomFragmentVideo.videos;
    }

    public void loadRecyclerViewVideosDrag(Video videoClicked, boolean comment, boolean fromAccount, int type_message){
        bottomFragmentVideo.loadRecyclerView(videoClicked, comment, fromAccount, type_message);
    }

    public void loadPrivateRecyclerViewVideosDrag(ArrayList<Video> videos, Video clickedVideo, int selectedPos, int movement){
        bottomFragmentVideo.loadRecyclerViewPrivate(videos, clickedVideo, selectedPos, movement);
    }

    public void setPlayerActionButtons(Video video) {
        bottomFragmentVideo.setActionButtons(video);
    }

    public int getCurrentPlayerMode() {
        return bottomFragmentVideo.currentMode;
    }

    public void refreshAccountMatchList() {
        getAccountFragmentContainer().refreshMatchList();
    }

    public void refreshAccountPrivateList() {
        getAccountFragmentContainer().refreshPrivateList();
    }

    public void showPreviousExoButton(boolean show) {
        topFragmentVideo.showPreviousExoButton(show);
    }

    /**
     * The bottom fragment is queried with its own selectedPosition.
     */
    public boolean hasPreviousMatchOrPrivateVideo() {
        return bottomFragmentVideo.hasPreviousMatchOrPrivateVideo(bottomFragmentVideo.selectedPosition);
    }

    /**
     * Maximizes unless the pending state is CLOSE.
     */
    public void maximizeDragViewIfNotClosed() {
        if(((CustomDragSource)videoDragView).getMTempState() != DragView.State.CLOSE) {
            ((CustomDragSource) videoDragView).maximize();
        }
    }

    /**
     * Returns false while videoDragView is still null, before onCreate has looked it up.
     */
    public boolean isVideoDragViewMaximized() {
        if (videoDragView != null)
            return ((CustomDragSource)videoDragView).isMaximize();
        return false;
    }

    public void closeVideoDragView() {
        // Closes only from a maximized or minimized view, under the same pending-state test as
        // sendVideo.
        if((((CustomDragSource)videoDragView).isMaximize() || ((CustomDragSource)videoDragView).isMinimize()) && (((CustomDragSource)videoDragView).getMTempState() != DragView.State.CLOSE || ((CustomDragSource)videoDragView).isClose())) {
            ((CustomDragSource) videoDragView).close();
        }
    }

    //----------------------------------------------------------------------------------------
    // Navigation Methods
    //----------------------------------------------------------------------------------------

    public void replaceCurrentFragmentByUsersFragment(String pseudo, String userId, int userLevel){
        // Opens the user profile inside whichever tab is showing, then after 30 ms minimizes the
        // player if its current state is MAX so the new screen is visible.
        switch (viewPager.getCurrentItem()){
            case 0:
                getHomeContainerFragment().replaceFragmentByUsersFragment(pseudo, userId, userLevel);
                break;
            case 1:
                getSearchVideosFragmentContainer().replaceFragmentByUsersFragment(pseudo, userId, userLevel);
                break;
            case 2:
                getTendanceFragmentContainer().replaceFragmentByUsersFragment(pseudo, userId, userLevel);
                break;
            case 3:
                getAccountFragmentContainer().replaceFragmentByUsersFragment(pseudo, userId, userLevel);
                break;
        }

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Checks the current state, not the pending one, so a player already
                        // moving away from MAX is left alone.
                        if(((CustomDragSource)videoDragView).getMCurrentState() == DragView.State.MAX) {
                            ((CustomDragSource) videoDragView).minimize();
                        }
                    }
                }, 30);
    }

    public void replaceCurrentFragmentByClubsFragment(final int clubs, final Video video) {
        // Same pattern as the user profile: the clubs screen opens in the current tab, then a
        // maximized player is minimized after 30 ms.
        switch (viewPager.getCurrentItem()){
            case 0:
                getHomeContainerFragment().replaceFragmentByClubsFragment(clubs, video);
                break;
            case 1:
                getSearchVideosFragmentContainer().replaceFragmentByClubsFragment(clubs, video);
                break;
            case 2:
                getTendanceFragmentContainer().replaceFragmentByClubsFragment(clubs, video);
                break;
            case 3:
                getAccountFragmentContainer().replaceFragmentByClubsFragment(clubs, video);
                break;
        }

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (((CustomDragSource) videoDragView).getMCurrentState() == DragView.State.MAX) {
                            ((CustomDragSource) videoDragView).minimize();
                    }
                }
                }, 30);
    }

    // Gérer le onBackPressed pour les fragments + activity
    @Override
    public void onBackPressed()
    {
        // Priority order: minimize a maximized player; close the sport list unless no valid sport
        // is stored, in which case the press is swallowed; pop or undo state inside the current
        // tab; finally step back through pagerHistory.
        if(((CustomDragSource)videoDragView).isMaximize()){
            ((CustomDragSource)videoDragView).minimize();
        } else if (sportSelectionListIsOpen) {
            if(AppSharedPreference.getSportId(this).equals("")
                    || !AppSharedPreference.retreiveSports(this).contains(AppSharedPreference.getSportId(this))){
             // If user did not choose sport yet, he cant return
            }else {
                closeSportSelection();
            }
        } else {
            switch (viewPager.getCurrentItem()){
                case 0:
                    // Home pops a pushed screen first, then restores hidden icons, before back may
                    // leave the tab.
                    if(getHomeContainerFragment().getChildFragmentManager().getBackStackEntryCount() > 0){
                        getHomeContainerFragment().getChildFragmentManager().popBackStack();
                        return;
                    } else if (getHomeContainerFragment() != null && getHomeContainerFragment().isIconHidden()) {
                        getHomeContainerFragment().showIconsBackPressed();
                        return;
                    }
                    break;
                case 1:
                    if(getSearchVideosFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0)
                    {
                        getSearchVideosFragmentContainer().getChildFragmentManager().popBackStack();
                        return;
                    }
                    // On Videos, a search that is not cleared is handed to the container before
                    // back may leave the tab.
                    if(!getSearchVideosFragmentContainer().searchCleared()){
                        getSearchVideosFragmentContainer().performBackPressed();

                        return;
                    }
                    break;
                case 2:
                    if(getTendanceFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0){
                        getTendanceFragmentContainer().getChildFragmentManager().popBackStack();
                        return;
                    }
                    break;
                case 3:
                    if(getAccountFragmentContainer().getChildFragmentManager().getBackStackEntryCount() > 0) {
                        getAccountFragmentContainer().getChildFragmentManager().popBackStack();
                        return;
                    }
                    break;
            }

            // Drops the current page from the end of the history, then jumps to the previous one
            // and removes it too; onPageSelected appends it again. E.g. [0,1,3] on page 3 becomes
            // [0,1], then page 1 is shown and the history ends as [0,1].
            if (pagerHistory.size() > 0) {
                if (pagerHistory.get(pagerHistory.size() - 1) == viewPager.getCurrentItem()) {
                    pagerHistory.remove(pagerHistory.size() - 1);
                }
                if (pagerHistory.size() > 0) {
                    int lastItemPos = pagerHistory.get(pagerHistory.size() - 1);
                    pagerHistory.remove(pagerHistory.size() - 1);
                    viewPager.setCurrentItem(lastItemPos, false);
                } else {
                    // With no history left, back goes to page 0 and only exits the activity from
                    // page 0.
                    if (viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(0, false);
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0, false);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Looks up a tab container by page index through the adapter and casts it; the index must
     * match the tab mapping used by the navbar.
     */
    private TendanceFragmentContainer getTendanceFragmentContainer(){
        return (TendanceFragmentContainer)adapterViewPager.getRegisteredFragment(viewPager,2);
    }

    private HomeFragmentContainer getHomeContainerFragment(){
        return (HomeFragmentContainer)adapterViewPager.getRegisteredFragment(viewPager,0);
    }

    private SearchVideosFragmentContainer getSearchVideosFragmentContainer(){
        return (SearchVideosFragmentContainer)adapterViewPager.getRegisteredFragment(viewPager,1);
    }

    private AccountFragmentContainer getAccountFragmentContainer(){
        return (AccountFragmentContainer)adapterViewPager.getRegisteredFragment(viewPager,3);
    }

    private void setSportAdapter() {
        // Builds the list only once per activity; later calls keep the existing adapter even if
        // the stored sports change.
        if(sportPickerAdapter == null){
            String sportsList = AppSharedPreference.retreiveSports(this);
            ArrayList<Sport> sports;
            sports = new ArrayList<>();
            // A type-0 entry with no other fields set is always placed first, ahead of the parsed
            // sports.
            Sport sport = new Sport();
            sport.setType(0);
            sports.add(sport);
            try
            {
                // Each array item must carry labels.default, id and four icon URLs; getString
                // throws when one is missing, and the catch then stops parsing while keeping the
                // sports added so far. Text that is not a JSON array leaves only the type-0 entry.
                JSONArray jsonArray = new JSONArray(sportsList);
                if (jsonArray.length() > 0)
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String label = jsonObject.getJSONObject("labels").getString("default");
                        String id = jsonObject.getString("id");
                        String iconURL = jsonObject.getString("iconURL");
                        String pointIconURL = jsonObject.getString("pointIconURL");
                        String wowIconURL = jsonObject.getString("wowIconURL");
                        String failIconURL = jsonObject.getString("failIconURL");

                        Sport newSport = new Sport();
                        newSport.setName(label);
                        newSport.setIconUri(Uri.parse(iconURL));
                        newSport.setSportId(id);
                        newSport.setFailIconUri(Uri.parse(failIconURL));
                        newSport.setPointIconUri(Uri.parse(pointIconURL));
                        newSport.setWowIconUri(Uri.parse(wowIconURL));
                        // Parsed sports are marked type 1, which sets them apart from the leading
                        // type-0 entry.
                        newSport.setType(1);
                        sports.add(newSport);
                    }
                }
            }catch(Exception e){

            }

            // Specify an sportListAdapter
            sportPickerAdapter =
                    new SportPickerAdapter(this, sports, new SportPickerAdapter.InterfaceAdapter() {
                        @Override
                        public void selectSport(String sportID) {
                            // Picking the sport that is already current skips every reload and
                            // only closes the list.
                            if(!sportID.equals(AppSharedPreference.getSportId(MainActivity.this))) {
                                Sport.changeCurrentSport(MainActivity.this, sportID);
                                title.setText(AppSharedPreference.getSportName(MainActivity.this));
                                Glide.with(MainActivity.this).load(AppSharedPreference.getSportIcon(MainActivity.this)).into(sportSelection);

                                // Search and trends reload only when a network is available,
                                // otherwise a toast is shown; the search suggestion history is
                                // cleared even when offline. Each container is checked for null
                                // first.
                                if (getSearchVideosFragmentContainer() != null) {
                                    getSearchVideosFragmentContainer().clearSuggestionHistorySearch();
                                    if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                                        getSearchVideosFragmentContainer().loadRecyclerView();
                                    } else {
                                        Toast.makeText(MainActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                                    }
                                }

                                if (getTendanceFragmentContainer() != null) {
                                    if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                                        getTendanceFragmentContainer().loadRecyclerView();
                                    } else {
                                        Toast.makeText(MainActivity.this, "Aucune connexion", Toast.LENGTH_LONG).show();
                                    }
                                }

                                if(getHomeContainerFragment() != null){
                                    // The home logo flag is true when the lowercased sport name
                                    // contains handball.
                                    getHomeContainerFragment().updateHand4LogoVisibility(AppSharedPreference.getSportName(MainActivity.this).toLowerCase().contains("handball"));
                                }

                                // Redraws the rows after the current sport changes.
                                sportPickerAdapter.notifyDataSetChanged();
                            }
                            // The list closes on every pick, changed or not.
                            closeSportSelection();
                        }
                    });

            recyclerViewSport.setAdapter(sportPickerAdapter);
        }
    }

    //----------------------------------------------------------------------------------------
    // Animate Methods
    //----------------------------------------------------------------------------------------

    private void openSportSelection() {
        // Arrow turns to -180, the header gets a white rounded background with dark_blue tints,
        // and the list is shown and animated in before the flag is set.
        sportSelectionArrow.animate().rotation(-180).start();
        backgroundSportTitle.setBackground(getResources().getDrawable(R.drawable.card_view_rounded_top_white));
        title.setTextColor(getResources().getColor(R.color.dark_blue));
        sportSelectionArrow.setColorFilter(ContextCompat.getColor(this, R.color.dark_blue));
        sportSelection.setColorFilter(ContextCompat.getColor(this, R.color.dark_blue));
        recyclerViewSport.setVisibility(View.VISIBLE);
        sportSelectionListIsOpen = true;
        runLayoutAnimation(recyclerViewSport);
    }

    private void closeSportSelection(){
        sportSelectionArrow.animate().rotation(0).start();
        // Reverses openSportSelection: arrow back to 0, transparent header, white tints and a
        // hidden list.
        backgroundSportTitle.setBackgroundColor(Color.TRANSPARENT);
        title.setTextColor(getResources().getColor(R.color.white));
        sportSelectionArrow.setColorFilter(ContextCompat.getColor(this, R.color.white));
        sportSelection.setColorFilter(ContextCompat.getColor(this, R.color.white));
        recyclerViewSport.setVisibility(View.GONE);
        // Scrolls the hidden list back to the first item so it reopens at the top.
        mLayoutManagerAutocomplete.smoothScrollToPosition(recyclerViewSport, null, 0);
        sportSelectionListIsOpen = false;
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller =
                AnimationUtils.loadLayoutAnimation(context, R.anim.anim_recyclerview_from_top);
        // Setting the controller and scheduling it makes the children animate at the next layout
        // pass, each time the list is opened.
        recyclerView.setLayoutAnimation(controller);
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        // Declining or cancelling calls finishAffinity, closing this activity and those below it
        // in the task; outside touches are ignored, so the only ways out are the two buttons or
        // back. Accepting opens the given URL.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Rematch monte d'une division")
                .setMessage("Installe la mise à jour pour découvrir les nouveautés !")
                .setPositiveButton("Mettre à jour",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        })
                .setNegativeButton("Non merci",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finishAffinity();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishAffinity();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK starts the viewer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showAccountPrompt(View view) {
        // Highlights the given view with a tip; touches on the focal area and outside the prompt
        // are captured by it, and only the two states below are handled.
        mFabPrompt = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(view)
                .setPrimaryText("Retrouve tes vidéos dans ton compte !")
                .setAnimationInterpolator(new FastOutSlowInInterpolator())
                .setCaptureTouchEventOutsidePrompt(true)
                .setCaptureTouchEventOnFocal(true)
                .setFocalColour(getResources().getColor(R.color.green_acid))
                .setFocalRadius((float) AppUtils.dptopx(30, this))
                .setBackgroundColour(getResources().getColor(R.color.blue_bolt_transparent))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener()
                {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state)
                    {
                        // Focal area pressed
                        if (state == 3)
                        {
                            // After finishing, the Account tab is opened through its own click
                            // listener, and both the first-time and visited-before flags are
                            // stored.
                            prompt.finish();
                            mFabPrompt = null;
                            navAccountLayout.performClick();
                            AppSharedPreference.setFirstTimeAccount(MainActivity.this, false);
                            AppSharedPreference.setAccountVisitedBeforeNav(MainActivity.this, true);
                        // Pressed outside the focal area
                        }else if (state == 8) {
                            // Dismissal only clears the first-time flag; the Account tab is not
                            // opened.
                            prompt.finish();
                            mFabPrompt = null;
                            AppSharedPreference.setFirstTimeAccount(MainActivity.this, false);
                        }
                    }
                })
                .show();
    }
}
