/*
 * Builds the signed-in user's account screen. It has a collapsing header with the name, a card
 * image chosen by level and follower, video and match counts, plus a tabbed pager of child
 * fragments. onAttach must run first, because every later step uses the stored activity as
 * context. onCreateView inflates and wires the views only once and reuses the cached view
 * afterwards. onResume attaches the header-fading scroll listener and a connectivity subscription
 * whose connected events refresh the counts and the card, and onPause removes both and clears
 * Glide's memory cache.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.app.Activity;
import android.content.Intent;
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
import fr.draroria.Adapters.AccountPagerAdapter;
import fr.draroria.Adapters.SmartFragmentStatePagerAdapter;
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

public class AccountFragment extends Fragment {
    // Store instance variables
    private View view;
    private LinearLayout layout_stats;
    private RelativeLayout layoutCard;
    private RelativeLayout layout_follower;
    private RelativeLayout header;
    private ImageView headerStripes;
    private ImageView settings;
    private ImageView settingsAlert;
    private TextView followers_number;
    private TextView follower_text;
    private TextView pseudo;
    private TextView authorTitle;
    private TextView numberVideos;
    private TextView numberMatches;
    private ImageView userCardAccount;
    private Activity mActivity;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SmartFragmentStatePagerAdapter adapterViewPager;
    /**
     * Card level currently shown; onResume compares it with the stored level so the card image is
     * reloaded only when the level has changed.
     */
    private int userLevel;
    private Menu collapsedMenu;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    /**
     * Connectivity subscription opened in each onResume and disposed in onPause, so one is live
     * only while the fragment is resumed.
     */
    private Disposable networkDisposable;
    /**
     * Created once in onCreateView and added and removed on each resume and pause; the same
     * instance must be kept so the removal matches the listener that was added.
     */
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;

    /**
     * Factory with no arguments; everything the screen shows is read from shared preferences
     * rather than from a Bundle.
     */
    public static AccountFragment create() {
        return new AccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call; later calls reuse it, so the listeners,
        // adapter and texts set here survive the fragment's view being recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.account_activity, container, false);
            settings = view.findViewById(R.id.settings_account);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SettingsAccountActivity.class);
                    startActivity(intent);
                }
            });
            followers_number = view.findViewById(R.id.numberFollower);
            follower_text = view.findViewById(R.id.textFollower);
            layout_follower = view.findViewById(R.id.layout_follower);
            layoutCard = view.findViewById(R.id.layoutUserCard);
            pseudo = view.findViewById(R.id.pseudo);
            authorTitle = view.findViewById(R.id.author_title);
            header = view.findViewById(R.id.header);
            headerStripes = view.findViewById(R.id.header_stripes);
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            // The toolbar becomes the host's action bar, which requires the host to be an
            // AppCompatActivity and mActivity to have been set by onAttach before this runs.
            toolbar = (Toolbar) view.findViewById(R.id.anim_toolbar);
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
            ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Needed so the framework calls onCreateOptionsMenu for this fragment.
            setHasOptionsMenu(true);
            collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
            // A null scrim leaves no colored overlay on the toolbar when it collapses.
            collapsingToolbar.setContentScrim(null);
            userCardAccount = view.findViewById(R.id.user_card);
            // Kept in userLevel so onResume can detect a changed level and reload the card.
            userLevel = AppSharedPreference.retreiveLevelUser(mActivity);
            Glide.with(mActivity)
                    .load(User.getUserCardDrawable(userLevel,mActivity))
                    .into(userCardAccount);
            pseudo.setText(AppSharedPreference.getUserName(mActivity));
            layout_stats = view.findViewById(R.id.layout_stats);
            appBarLayout = view.findViewById(R.id.appbar);
            // Fades the header views out as the app bar collapses
            onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                    // i is the app bar's vertical offset, 0 when expanded and negative as it
                    // collapses. Writing dp(n) for AppUtils.dptopx(n, mActivity), once |i| passes
                    // dp(35) every header view gets alpha 1 - (|i| - dp(50)) / dp(52). For
                    // example, |i| = dp(50) + dp(52)/2 gives 0.5, and |i| = dp(50) + dp(52) gives
                    // 0.
                    if(Math.abs(i)- AppUtils.dptopx(35,mActivity)>0){
                        settings.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        pseudo.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        authorTitle.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        header.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        headerStripes.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        layoutCard.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        layout_stats.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                        layout_follower.setAlpha(1.f-(float)(Math.abs(i)- AppUtils.dptopx(50,mActivity))/ AppUtils.dptopx(52,mActivity));
                    }
                    // Below dp(35) all header views are fully opaque again; at exactly dp(35)
                    // neither branch runs and the previous alphas stay.
                    if(Math.abs(i)- AppUtils.dptopx(35,mActivity)<0) {
                        settings.setAlpha(1.f);
                        pseudo.setAlpha(1.f);
                        authorTitle.setAlpha(1.f);
                        header.setAlpha(1.f);
                        headerStripes.setAlpha(1.f);
                        layoutCard.setAlpha(1.f);
                        layout_stats.setAlpha(1.f);
                        layout_follower.setAlpha(1.f);
                    }
                }
            };


            numberVideos = view.findViewById(R.id.numberVideos);
            // The counts stay blank until setStatsUser fills them after a connected network event.
            numberVideos.setText("");
            numberMatches = view.findViewById(R.id.numberMatches);
            numberMatches.setText("");
            viewPager = view.findViewById(R.id.ac_viewpager);
            // Keeps up to three pages on each side of the current one alive, so pager fragments
            // are not destroyed when switching tabs and the refresh methods can still find them.
            viewPager.setOffscreenPageLimit(3);
            adapterViewPager = new AccountPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapterViewPager);
            // Tab titles and tab count come from the adapter through the pager.
            tabLayout.setupWithViewPager(viewPager);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int pos) {

                }

            });
            viewPager.setCurrentItem(0);
        } else {
            // A reused view may still be attached to the previous container, and adding a view
            // that already has a parent throws IllegalStateException, so it is detached before
            // being returned.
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
        // Used as the context in every later callback; onCreateView, onResume and onPause all
        // depend on it being set.
        mActivity = activity;
    }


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
        // Added here and removed in onPause, so header fading reacts only while the fragment is
        // resumed.
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);
        ((MainActivity) mActivity).hideSportSelectionLayout();
        // Connectivity is observed on an io thread but delivered on the main thread, which lets
        // the consumer update views directly; each CONNECTED event reruns the count requests.
        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override public void accept(final Connectivity connectivity) {
                        if(connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            setStatsUser();
                            // The card is reloaded only when the stored level differs from the one
                            // last displayed.
                            if(userLevel!=AppSharedPreference.retreiveLevelUser(mActivity)){
                                userLevel=AppSharedPreference.retreiveLevelUser(mActivity);
                                Glide.with(mActivity)
                                        .load(User.getUserCardDrawable(userLevel,mActivity))
                                        .into(userCardAccount);

                            }
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Glide.get(mActivity).clearMemory();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Glide's memory cache is cleared on every pause as well as on destroy.
        Glide.get(mActivity).clearMemory();
        // The listener removal is posted to the app bar's message queue, so it runs on the main
        // thread after onPause returns rather than immediately.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener);
            }
        });
        // Ends the connectivity subscription opened in onResume so no events reach the fragment
        // while paused.
        AppUtils.safelyDispose(networkDisposable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Refreshes the first pager page only when its fragment exists and is attached; otherwise the
     * call is ignored.
     */
    public void refreshMatchList() {
        if(getAccountMatchFragment()!=null && getAccountMatchFragment().isAdded()){
            getAccountMatchFragment().refresh();
        }
    }

    public void refreshPrivateList() {
        if(getAccountPrivateFragment()!=null && getAccountPrivateFragment().isAdded()){
            getAccountPrivateFragment().refresh();
        }
    }


    /**
     * Each getter casts the fragment the adapter registered at a pager position, so the casts
     * depend on the adapter's page order; callers check the result for null before use.
     */
    private AccountMatchFragment getAccountMatchFragment() {
        return (AccountMatchFragment) adapterViewPager.getRegisteredFragment(viewPager, 0);
    }

    private AccountPrivateFragment getAccountPrivateFragment() {
        return (AccountPrivateFragment) adapterViewPager.getRegisteredFragment(viewPager, 1);
    }
    private AccountFollowFragment getAccountFollowFragment() {
        return (AccountFollowFragment) adapterViewPager.getRegisteredFragment(viewPager, 2);
    }
    private AccountFavoriteFragment getAccountFavoriteFragment() {
        return (AccountFavoriteFragment) adapterViewPager.getRegisteredFragment(viewPager, 4);
    }

    private void setStatsUser ()
    {

        followers_number.setText(AppSharedPreference.retreiveNbFollowersUser(mActivity));
        // The stored count must be a decimal integer string or parseInt throws
        // NumberFormatException. Counts above 1 get the plural label, so "2" shows "abonnés" while
        // "0" or "1" show "abonné".
        if(Integer.parseInt(AppSharedPreference.retreiveNbFollowersUser(mActivity))>1){
            follower_text.setText("abonnés");
        }else{
            follower_text.setText("abonné");
        }

        // Request filters for the user's video count; a JSONException from put is only logged, and
        // the request still goes out with whatever keys were set.
        JSONObject json = new JSONObject();
        try {
            json.put("freemode",false);
            json.put("authorID",AppSharedPreference.getUserId(mActivity));
            json.put("avoidCache",true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The response arrives asynchronously, so the text is set only if the fragment is still
        // added. Errors are ignored and leave the previous value shown.
        User.getVideosCount(json, new User.getVideosCountUserListener() {
            @Override
            public void onResponse(String stringResponse) {
                if(isAdded() && numberVideos !=null){
                    numberVideos.setText(String.valueOf(stringResponse));
                }
            }

            @Override
            public void onError() {

            }
        });
        // Request filters for the count of matches that have videos from this user; the callback
        // below applies the same added-check as the video count.
        JSONObject json2 = new JSONObject();
        try {
            json2.put("hasVideos",true);
            json2.put("hasVideosFrom",AppSharedPreference.getUserId(mActivity));
            json2.put("avoidCache",true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        User.getMatchesCount(json2, new User.getMatchesCountUserListener() {
            @Override
            public void onResponse(String stringResponse) {
                if(isAdded() && numberMatches !=null){
                    numberMatches.setText(String.valueOf(stringResponse));
                }

            }

            @Override
            public void onError() {

            }
        });

    }

}
