/*
 * Shows a list of the items returned by User.getUserfollow for the user id passed in the fragment
 * arguments, with pull-to-refresh. onResume subscribes to connectivity changes. When the device is
 * connected and no adapter exists yet, loadRecyclerViewFollow runs shortly after. It fetches the
 * list, refills the shared videos list and builds a new AccountAdapter through setAdapter. A swipe
 * calls refresh, which reloads only when the network is available. The inflated view is kept in
 * the view field and reused by later onCreateView calls, and the connectivity subscription is
 * disposed in onPause.
 */
package fr.draroria.Activities.Users;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.AccountAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class UsersFollowFragment extends Fragment {

    // -----------------------------------------
    // Key
    // -----------------------------------------

    private String userId;

    // -----------------------------------------
    // Variables
    // -----------------------------------------

    private Activity mActivity;
    /**
     * Bound to the main looper; delays the swipe-triggered refresh by 500 ms.
     */
    private Handler mHandler;
    
    /**
     * Set anew by each loadDatas call from onResume and disposed in onPause, so only one
     * connectivity subscription is live while the fragment is resumed.
     */
    private Disposable networkDisposable;

    /**
     * The same list object is handed to AccountAdapter, so it is cleared and refilled in place
     * instead of being replaced.
     */
    private ArrayList<Video> videos = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private AccountAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    // -----------------------------------------
    // Outlets
    // -----------------------------------------

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout noresult;
    private TextView noResultText;
    private ProgressBar progressBarRecyclerView;
    private ImageView smiley;
    private View view;

    // -----------------------------------------
    // Constructor
    // -----------------------------------------

    public UsersFollowFragment() { }

    /**
     * Returns a fragment with no arguments. The caller must attach a Bundle holding "userId"
     * before the view is created, because onCreateView reads it unconditionally.
     */
    public static UsersFollowFragment create() {
        UsersFollowFragment userFollowFragment = new UsersFollowFragment();
        return userFollowFragment;
    }

    // -----------------------------------------
    // Main
    // -----------------------------------------

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the first call inflates and wires the views. Later calls return the cached view
        // after detaching it from its previous parent, because a view attached to a parent cannot
        // be added to another.
        if(view == null) {

            view = inflater.inflate(R.layout.recycler_view_fragment, container, false);

            Bundle args = getArguments();
            // Read once. A reused view keeps the user id from the first creation.
            userId = args.getString("userId");

            // initialisation des view
            progressBarRecyclerView = (ProgressBar) view.findViewById(R.id.progressBar);
            noresult = (RelativeLayout) view.findViewById(R.id.noResultLayout);
            noResultText = (TextView) view.findViewById(R.id.noResult1);
            smiley = (ImageView) view.findViewById(R.id.smiley);
            smiley.setVisibility(View.GONE);
            noresult.setVisibility(View.GONE);

            // SetUp RecyclerView
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // mActivity is set in onAttach, which the framework calls before onCreateView, so it
            // is available here.
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen item views ready for reuse without rebinding.
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // SetUp un handler pour gerer le refresh
            mHandler = new Handler(Looper.getMainLooper());

            // SetUp SwipeRefresh
            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner stays visible during the 500 ms wait, and refresh or the load
                    // callbacks stop it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 500);
                }
            });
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
    public void onResume() {
        super.onResume();

        // Every resume starts a fresh connectivity subscription, paired with the dispose in
        // onPause.
        loadDatas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops connectivity events while paused, so no load is started for a fragment that is not
        // visible.
        AppUtils.safelyDispose(networkDisposable);
    }

    // -----------------------------------------
    // Request
    // -----------------------------------------

    public void loadDatas() {

        // ReactiveNetwork emits the current connectivity on subscription and then each change.
        // Events are delivered on the main thread, so the callback can touch views.
        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(final Connectivity connectivity) {
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // mAdapter is null before the first successful load and after a failed
                            // one, since loadRecyclerViewFollow nulls it and only a response
                            // recreates it. Example: the device goes offline and back after a
                            // successful load, and nothing is refetched. After an onError, the
                            // next CONNECTED event retries.
                            if(mAdapter == null) {
                                // Handler() takes the current thread's looper, which is the main
                                // one here because of observeOn.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadRecyclerViewFollow();
                                    }
                                }, 100);
                            }
                        }
                    }
                });
    }

    public void loadRecyclerViewFollow() {

        // Cancels any in-flight AndroidNetworking requests tagged with these names before starting
        // a new fetch.
        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");

        noresult.setVisibility(View.GONE);

        // The old adapter is told there is no more data and notified of the emptied list before
        // being dropped, so the visible list stops referring to stale items.
        videos.clear();
        if(mAdapter != null) {
            mAdapter.setMoreDataAvailable(false);
            mAdapter.notifyDataChanged();
            mAdapter = null;
        }

        // Always true at this point because the list was just cleared, so the spinner shows during
        // every load.
        if(videos.size() == 0) {
            progressBarRecyclerView.setVisibility(View.VISIBLE);
        }

        User.getUserfollow(userId, new User.getUserFollowListener() {
            @Override
            public void onResponse(ArrayList<Video> newVideos) {
                // The response can arrive after the fragment is detached. Skipping then avoids
                // touching views and Glide with no attached host.
                if (isAdded()) {
                    videos.clear();
                    videos.addAll(newVideos);

                    // setAdapter always assigns a new adapter, even for an empty result, so the
                    // list view always receives one here.
                    setAdapter();
                    if (mAdapter != null) {
                        mRecyclerView.setAdapter(mAdapter);
                    }


                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                // Posted to the main looper so the toast and view updates run on the UI thread
                // whatever thread reports the error.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    // -----------------------------------------
    // Refresh
    // -----------------------------------------
    
    private void refresh() {
        // A one-off availability check, unlike the subscription in loadDatas. When offline, the
        // swipe spinner is stopped at once.
        if(AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewFollow();
        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // -----------------------------------------
    // Load
    // -----------------------------------------

    private void setAdapter() {

        // An empty result shows the sad-smiley placeholder with "Aucun abonnement". The adapter is
        // still built below with the empty list.
        if(videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_sad).into(smiley);

            noResultText.setText("Aucun abonnement");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }

        // Tapping a user replaces the current fragment with a UsersFragment for that user, and
        // tapping a club opens the clubs fragment with 1 and the item. Other callbacks do nothing.
        // Both casts require the host activity to be MainActivity.
        mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
            @Override
            public void startUserActivity(String username, String userId, int level) {
                ((MainActivity) mActivity).replaceCurrentFragmentByUsersFragment(username, userId, level);
            }

            @Override
            public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) { }

            @Override
            public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) { }

            @Override
            public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                ((MainActivity) mActivity).replaceCurrentFragmentByClubsFragment(1, video);
            }

            @Override
            public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String matchId) { }

            @Override
            public void deleteVideo(Video video) { }

            @Override
            public void reportVideo(String videoId) { }

            @Override
            public void shareMatch(Video video) { }

            @Override
            public void shareVideoSmall(Video video) { }
        });
    }
}
