/*
 * Lists the videos returned for the current user's follows in a swipe-to-refresh list, with a
 * no-subscription message when it is empty. onResume calls loadDatas, which waits for a CONNECTED
 * event and, while no adapter exists, triggers loadRecyclerViewFollow. That method clears the
 * shared list, shows the progress bar and fetches through User.getCurrentUserFollow. Its response
 * refills the list and passes through setAdapter. Swipe-to-refresh reloads after a network check,
 * and the adapter's callbacks open a user or club screen in MainActivity.
 */
package fr.draroria.Activities.MainScreens.Account;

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

public class AccountFollowFragment extends Fragment {

    private Activity mActivity;
    /**
     * Connectivity subscription created in onResume and disposed in onPause, so it only reacts
     * while the fragment is resumed.
     */
    private Disposable networkDisposable;

    /**
     * Cached root view, returned again on later onCreateView calls instead of a fresh inflation.
     */
    private View view;
    private RelativeLayout noresult;
    private ProgressBar progressBarRecyclerView;
    private RecyclerView mRecyclerView;
    private AccountAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * List given to the adapter at creation; loads clear and refill it in place.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler mHandler;

    private TextView noResultText;
    private ImageView smiley;

    public AccountFollowFragment() {
    }

    public static AccountFollowFragment create() {
        return new AccountFollowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wiring happens once; afterwards the same view and listeners are reused.
        if (view == null) {
            view = inflater.inflate(R.layout.recycler_view_fragment, container, false);

            progressBarRecyclerView = view.findViewById(R.id.progressBar);

            noresult = view.findViewById(R.id.noResultLayout);

            noResultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);
            smiley.setVisibility(View.GONE);

            noresult.setVisibility(View.GONE);

            mRecyclerView = view.findViewById(R.id.recycler_view);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mHandler = new Handler(Looper.getMainLooper());

            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The reload is delayed by 500 ms on the main looper. Offline, it shows a
                    // toast and stops the spinner, since no load would run to stop it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (AppUtils.isNetworkAvailable(mActivity)) {
                                loadRecyclerViewFollow();
                            } else {
                                Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                        }
                    }, 500);
                }
            });


        } else {
            // The cached view may still sit in the container it was last added to; it must be
            // removed first, because a view with a parent cannot be added elsewhere.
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
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadDatas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends connectivity observation while paused; the next onResume subscribes again.
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas() {

        // Events are watched on the io scheduler and handled on the main thread, so the Handler
        // created inside uses the main looper.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // A load starts only while no adapter exists. After a successful load,
                            // resuming does not refetch, while a failed first load is retried on
                            // the next CONNECTED event 100 ms later.
                            if (mAdapter == null) {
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

        // Cancels pending requests with these tags before fetching follows.
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        AndroidNetworking.forceCancel("searchVideosPrivate");

        noresult.setVisibility(View.GONE);

        // The list is emptied and the adapter redrawn before the request, so stale rows vanish.
        // With the list now empty, the progress bar becomes visible.
        videos.clear();
        if (mAdapter != null) {
            mAdapter.setMoreDataAvailable(false);
            mAdapter.notifyDataChanged();
        }

        if (videos.size() == 0)
            progressBarRecyclerView.setVisibility(View.VISIBLE);

        User.getCurrentUserFollow(mActivity, new User.getUserFollowListener() {
            @Override
            public void onResponse(ArrayList<Video> videosResult) {

                // Skips view updates when the response arrives after the fragment was detached.
                if (isAdded()) {

                    // Clearing before addAll makes the list match this response exactly.
                    videos.clear();
                    videos.addAll(videosResult);

                    setAdapter();

                    // The first response attaches the adapter just built; later ones reattach the
                    // same instance.
                    if (mAdapter != null)
                        mRecyclerView.setAdapter(mAdapter);

                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError() {

                // Switches to the main looper so the toast and view changes run on the main
                // thread, whatever thread reports the error; the list stays empty.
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

    private void setAdapter() {

        // No results shows the smiley and the no-subscription text; otherwise both are hidden.
        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_glass).into(smiley);
            noResultText.setText("Aucun abonnement !\n\n" + "Tu peux t’abonner aux clubs et auteurs\n" + "pour suivre leurs vidéos en temps réel");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }

        // Built once; later loads reuse it with the same videos list. Only the user and club
        // callbacks act; the others are empty.
        if (mAdapter == null) {

            mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
                @Override
                public void startUserActivity(String username, String objectId, int position) {
                    ((MainActivity)mActivity).replaceCurrentFragmentByUsersFragment(username, objectId, position);
                }

                @Override
                public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String objectId) {
                }

                @Override
                public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                    ((MainActivity)mActivity).replaceCurrentFragmentByClubsFragment(1, video);
                }

                @Override
                public void shareVideoSmall(Video video) {
                }

                @Override
                public void shareMatch(Video video) {
                }

                @Override
                public void reportVideo(String objectId) {
                }

                @Override
                public void deleteVideo(Video video) {
                }

            });
        }

    }

}
