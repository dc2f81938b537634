/*
 * Shows one user's profile page. A collapsing header holds the name, the level card image and the
 * follower, video and match counts, and there are a follow/unfollow button and a tab pager whose
 * pages receive the user id. The arguments "pseudo", "userId" and "userLevel" are read once when
 * the view is first inflated, and that view is cached and reused. Each resume registers an app bar
 * offset listener that fades the header as it collapses, hides the host's sport selection layout,
 * and subscribes to connectivity. Each connected event then reloads the three counts through
 * setStatsUser and the follow button state through User.setFollowAuthor. onPause removes the
 * listener and disposes the subscription.
 */
package fr.draroria.Activities.Users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.UsersPagerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends Fragment {

    // -----------------------------------------
    // Key
    // -----------------------------------------

    private String userId;

    // -----------------------------------------
    // Variables
    // -----------------------------------------

    public String pseudoText;
    private Activity mActivity;
    private Menu collapsedMenu;
    /**
     * Comes from the "userLevel" argument, defaulting to 1, and selects the card drawable shown in
     * the header.
     */
    private int userLevel;
    private Disposable networkDisposable;

    // Struct
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;

    // -----------------------------------------
    // Outlets
    // -----------------------------------------

    private RelativeLayout header;
    private ImageView headerStripes;
    private RelativeLayout layoutCard;
    private LinearLayout layout_stats;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private UsersPagerAdapter adapterViewPager;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;

    private TextView pseudo;

    private ImageView userCardAccount;

    private TextView followers_number;
    private TextView follower_text;
    private RelativeLayout layout_follower;
    private RelativeLayout layout_follow;

    private TextView authorTitle;
    private TextView numberMatches;
    private TextView numberVideos;

    private View view;

    // -----------------------------------------
    // Constructor
    // -----------------------------------------

    public UsersFragment() {
    }

    public static UsersFragment create() {
        UsersFragment userFragment = new UsersFragment();
        return userFragment;
    }

    // -----------------------------------------
    // Main
    // -----------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first call builds everything. Later calls reuse the cached view after detaching it
        // from its old parent, because a view cannot have two parents.
        if(view == null) {

            view = inflater.inflate(R.layout.user_page_activity, container, false);

            Bundle args = getArguments();
            pseudoText = args.getString("pseudo");
            userId = args.getString("userId");
            // A missing "userLevel" falls back to level 1. "pseudo" and "userId" have no fallback.
            userLevel = args.getInt("userLevel", 1);

            // Views
            followers_number = (TextView) view.findViewById(R.id.numberFollower);
            follower_text = (TextView) view.findViewById(R.id.textFollower);
            layout_follower = (RelativeLayout) view.findViewById(R.id.layout_follower);
            layoutCard = (RelativeLayout) view.findViewById(R.id.layoutUserCard);
            pseudo = (TextView) view.findViewById(R.id.pseudo);
            authorTitle = (TextView) view.findViewById(R.id.author_title);
            layout_follow = (RelativeLayout) view.findViewById(R.id.layout_follow);
            header = (RelativeLayout) view.findViewById(R.id.header);
            headerStripes = (ImageView) view.findViewById(R.id.header_stripes);
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);

            // SetUp Toolbar
            toolbar = (Toolbar) view.findViewById(R.id.anim_toolbar);
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (((AppCompatActivity) mActivity).getSupportActionBar() != null) {
                // The chevron resource is decoded and scaled to a square of AppUtils.dptopx(22)
                // pixels per side before becoming the navigation icon.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron);
                BitmapDrawable resizedIcon = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(icon,  AppUtils.dptopx(22, mActivity), AppUtils.dptopx(22, mActivity), true));
                toolbar.setNavigationIcon(resizedIcon);
            }
            // The toolbar's back arrow delegates to the activity's own back handling.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.onBackPressed();
                }
            });

            // Without this the framework never calls onCreateOptionsMenu for this fragment.
            setHasOptionsMenu(true);

            // Collapsing Toolbar
            collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
            // No scrim colour covers the collapsed toolbar. The header fading comes from the
            // offset listener instead.
            collapsingToolbar.setContentScrim(null);

            userCardAccount = (ImageView) view.findViewById(R.id.user_card);

            Glide.with(mActivity)
                    .load(User.getUserCardDrawable(userLevel, mActivity))
                    .into(userCardAccount);

            pseudo.setText(pseudoText);

            // Stats
            layout_stats = (LinearLayout) view.findViewById(R.id.layout_stats);
            appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
            onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Vertical offset == 0 indicates appBar is fully expanded.
                    if (Math.abs(verticalOffset) - AppUtils.dptopx(35, mActivity) > 0) {

                        layout_follow.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        pseudo.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        authorTitle.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        header.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        headerStripes.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        layoutCard.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        layout_stats.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                        layout_follower.setAlpha(1 - (float)(Math.abs(verticalOffset) - AppUtils.dptopx(50, mActivity)) / AppUtils.dptopx(52, mActivity));
                    }

                    if (Math.abs(verticalOffset) - AppUtils.dptopx(35, mActivity) < 0) {

                        layout_follow.setAlpha(1);
                        pseudo.setAlpha(1);
                        authorTitle.setAlpha(1);
                        header.setAlpha(1);
                        headerStripes.setAlpha(1);
                        layoutCard.setAlpha(1);
                        layout_stats.setAlpha(1);
                        layout_follower.setAlpha(1);
                    }
                }
            };

            // Compares the displayed name with the stored user name. On one's own profile the
            // follow button is hidden and the follower block is moved to margins of 172 dp left
            // and 150 dp top to take its place. Requires "pseudo" to be non-null.
            if(pseudoText.equals(AppSharedPreference.getUserName(mActivity))) {
                // C'est le user lui meme
                layout_follow.setVisibility(View.GONE);

                CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(AppUtils.dptopx(172, mActivity), AppUtils.dptopx(150, mActivity), 0, 0);
                layout_follower.setLayoutParams(params);
                layout_follower.requestLayout();
            }

            numberVideos = (TextView) view.findViewById(R.id.numberVideos);
            // The counts start empty and are filled by setStatsUser once the network is connected.
            numberVideos.setText("");

            numberMatches = (TextView) view.findViewById(R.id.numberMatches);
            numberMatches.setText("");

            layout_follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled until followOnResponse, unfollowOnResponse or onError
                    // turns it back on, so a second tap cannot start another request while one is
                    // pending.
                    layout_follow.setClickable(false);
                    User.followAuthor(mActivity, userId, new User.followAuthorListener() {
                        @Override
                        public void goFollow() {
                            // Following swaps in the unfollow_button layout and adds one to the
                            // displayed count. Parsing requires followers_number to already hold
                            // an integer, such as one set by setStatsUser.
                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View insertView = inflater.inflate(R.layout.unfollow_button, layout_follow, false);
                            layout_follow.removeAllViews();
                            layout_follow.addView(insertView);
                            followers_number.setText(String.valueOf(Integer.parseInt(followers_number.getText().toString()) + 1));

                            // Counts under 2 take the singular. Example: 1 → 2 shows "abonnés",
                            // while 1 → 0 in goUnfollow shows "abonné".
                            if(Integer.parseInt(followers_number.getText().toString()) < 2) {
                                follower_text.setText("abonné");
                            } else {
                                follower_text.setText("abonnés");
                            }
                        }

                        @Override
                        public void goUnfollow() {
                            // Mirror of goFollow: swaps in the follow_button layout and subtracts
                            // one from the displayed count.
                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View insertView = inflater.inflate(R.layout.follow_button, layout_follow, false);
                            layout_follow.removeAllViews();
                            layout_follow.addView(insertView);
                            followers_number.setText(String.valueOf(Integer.parseInt(followers_number.getText().toString()) - 1));

                            if(Integer.parseInt(followers_number.getText().toString()) < 2) {
                                follower_text.setText("abonné");
                            } else {
                                follower_text.setText("abonnés");
                            }
                        }

                        @Override
                        public void followOnResponse() {
                            layout_follow.setClickable(true);
                        }

                        @Override
                        public void unfollowOnResponse() {
                            layout_follow.setClickable(true);
                        }

                        @Override
                        public void onError() {
                            layout_follow.setClickable(true);
                        }
                    });
                }
            });

            viewPager = (ViewPager) view.findViewById(R.id.ac_viewpager);
            // Keeps two pages on each side of the current one alive, so switching tabs does not
            // recreate them.
            viewPager.setOffscreenPageLimit(2);

            // Each pager page receives only the user id, in a new Bundle under "userId".
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);

            adapterViewPager = new UsersPagerAdapter(getChildFragmentManager(), bundle);
            viewPager.setAdapter(adapterViewPager);

            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) { }

                @Override
                public void onPageSelected(int i) { }

                @Override
                public void onPageScrollStateChanged(int i) { }
            });

            // Opens on the first tab.
            viewPager.setCurrentItem(0);
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    // -----------------------------------------
    // Cycle de vie
    // -----------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_club, menu);
        collapsedMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed on every pause, so the listener is attached at
        // most once.
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);
        ((MainActivity) mActivity).hideSportSelectionLayout();

        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(final Connectivity connectivity) {
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // Runs on every CONNECTED emission: the initial one on subscription
                            // and each reconnection. Each one refetches the three counts and the
                            // follow button state.
                            setStatsUser();

                            User.setFollowAuthor(mActivity, layout_follow, userId);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Glide.get returns the app-wide Glide instance, so this clears the memory cache for the
        // whole app, not just this page.
        Glide.get(mActivity).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The removal is posted to the app bar's message queue, so it runs on a later pass of the
        // UI thread rather than during onPause.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener);
            }
        });

        // Ends connectivity events, so no count requests are started while the page is paused.
        AppUtils.safelyDispose(networkDisposable);
    }

    // -----------------------------------------
    // Activity Result
    // -----------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // -----------------------------------------
    // Setter
    // -----------------------------------------

    private void setStatsUser() {

        // ----------------------------
        // ----- Nombre Abonnés

        User.getFollowersCount(userId, new User.getFollowersCountUserListener() {
            @Override
            public void onResponse(String nbfollowers) {
                // The callback can arrive after the fragment has been detached. Views are only
                // updated while it is added.
                if (isAdded()) {
                    followers_number.setText(nbfollowers);

                    // The server string is parsed as an integer. Values of 1 or less take the
                    // singular, matching the rule in the follow callbacks. Example: "0" shows
                    // "abonné" and "3" shows "abonnés".
                    if(Integer.parseInt(nbfollowers) > 1) {
                        follower_text.setText("abonnés");
                    } else {
                        follower_text.setText("abonné");
                    }
                }
            }

            @Override
            public void onError() { }
        });

        // ----------------------------
        // ----- Nombre Videos

        JSONObject videosParams = new JSONObject();
        try {
            // Asks for the count of videos whose authorID is this user, with freemode set to
            // false.
            videosParams.put("freemode", false);
            videosParams.put("authorID", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        User.getVideosCount(videosParams, new User.getVideosCountUserListener() {
            @Override
            public void onResponse(String nbVideo) {
                if (isAdded()) {
                    // The response arrives asynchronously, so the view reference is checked before
                    // use.
                    if (numberVideos != null) {
                        numberVideos.setText(String.valueOf(nbVideo));
                    }
                }
            }

            @Override
            public void onError() {

            }
        });


        // ----------------------------
        // ----- Nombre Matches

        JSONObject matchesParams = new JSONObject();
        try {
            // Asks for the count of matches that have videos and have videos from this user.
            matchesParams.put("hasVideos", true);
            matchesParams.put("hasVideosFrom", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        User.getMatchesCount(matchesParams, new User.getMatchesCountUserListener() {
            @Override
            public void onResponse(String nbMatches) {
                if (isAdded()) {
                    if (numberMatches != null) {
                        // The count string is shown as received, without parsing.
                        numberMatches.setText(String.valueOf(nbMatches));
                    }
                }
            }

            @Override
            public void onError() {

            }
        });
    }
}
