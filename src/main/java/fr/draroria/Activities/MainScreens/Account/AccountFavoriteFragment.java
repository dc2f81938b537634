/*
 * Shows the current user's favorite videos in a swipe-to-refresh list, with a no-result message
 * when the list is empty. Loading starts in onResume. loadDatas watches connectivity, and on the
 * first CONNECTED event while no adapter exists it calls loadRecyclerViewFavorite. That method
 * clears the list, shows the progress bar and asks User.getCurrentUserFavorite for the videos. The
 * response refills the shared videos list and goes through setAdapter, which builds the
 * AccountAdapter once and switches the empty-state views. Once the adapter exists, reloads come
 * from a swipe or a successful report, both through refresh.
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
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.AccountAdapter;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Share;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AccountFavoriteFragment extends Fragment {

    private Activity mActivity;
    /**
     * Subscription to connectivity changes, set on each onResume and disposed in onPause, so no
     * connectivity callback runs while the fragment is paused.
     */
    private Disposable networkDisposable;

    /**
     * Root view kept across onCreateView calls, so the list and its widgets are reused instead of
     * being inflated again.
     */
    private View view;
    private RelativeLayout noresult;
    private ProgressBar progressBarRecyclerView;
    private RecyclerView mRecyclerView;
    private AccountAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list handed to the adapter when it is built; each load clears and refills this same
     * object instead of replacing it.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Main-thread handler that delays the swipe-refresh reload.
     */
    private Handler mHandler;

    private TextView noResultText;
    private ImageView smiley;
    private SweetAlertDialog deleteDialog;


    public AccountFavoriteFragment() {
    }

    public static AccountFavoriteFragment create() {
        return new AccountFavoriteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are inflated and wired only the first time; later calls return the cached view.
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
                    // The reload runs 500 ms after the swipe, on the main thread, through refresh,
                    // which checks the network first.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountFavoriteFragment.this.refresh();
                        }

                    }, 500);
                }
            });


        } else {
            // A view can have only one parent, and adding one that is still attached throws, so
            // the cached view is detached from its previous container before it is returned again.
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

        // Stops observing connectivity while paused; onResume subscribes again through loadDatas.
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas() {

        // Connectivity events are produced on the io scheduler and delivered on the main thread,
        // so the Handler created in the callback is bound to the main looper.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // Loads only while no adapter exists, so after a successful load later
                            // resumes or reconnections do not reload. If the first load failed,
                            // mAdapter is still null and the next CONNECTED event retries.
                            // Example: offline at resume, the network comes up, CONNECTED is
                            // emitted and the list loads 100 ms later.
                            if (mAdapter == null) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadRecyclerViewFavorite();
                                    }
                                }, 100);
                            }
                        }
                    }
                });
    }

    public void loadRecyclerViewFavorite() {

        // Cancels pending requests tagged with these names in the networking library before the
        // new load starts.
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        AndroidNetworking.forceCancel("searchVideosPrivate");

        noresult.setVisibility(View.GONE);

        // Empties the list and redraws the adapter first, so the old rows disappear while the
        // request runs; since the list is then empty, the progress bar is shown.
        videos.clear();
        if (mAdapter != null) {
            mAdapter.setMoreDataAvailable(false);
            mAdapter.notifyDataChanged();
        }

        if (videos.size() == 0)
            progressBarRecyclerView.setVisibility(View.VISIBLE);

        User.getCurrentUserFavorite(mActivity, new User.getCurrentUserFavoriteListener() {
            @Override
            public void onResponse(ArrayList<Video> videosResult) {

                // The response can arrive after the fragment is detached; isAdded skips all view
                // updates in that case.
                if (isAdded()) {

                    // Cleared again before adding, so the list holds exactly the videos of this
                    // response.
                    videos.clear();
                    videos.addAll(videosResult);

                    setAdapter();

                    // On the first response this attaches the newly built adapter; on later ones
                    // it reattaches the same adapter.
                    if (mAdapter != null)
                        mRecyclerView.setAdapter(mAdapter);

                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError() {

                // Posts to the main looper so the toast and view updates run on the main thread
                // whichever thread calls onError; the list stays cleared.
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

    /**
     * Shared by the swipe listener and the report callback. Without network it shows a toast and
     * stops the refresh spinner instead of loading.
     */
    private void refresh() {

        if (AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewFavorite();
        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    private void setAdapter() {

        // An empty result shows the smiley image and the no-favorites message; any other size
        // hides both.
        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_glass).into(smiley);
            noResultText.setText("Aucun favoris.\n" + "Tu peux ajouter tes highlights préférés en favoris\n" + "pour les retrouver facilement");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }

        // The adapter is built once and then reused with the same videos list. Of its callbacks,
        // only opening a video, sharing and reporting do anything here.
        if (mAdapter == null) {

            mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
                @Override
                public void startUserActivity(String username, String objectId, int position) {
                }

                @Override
                public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                    ((MainActivity) mActivity).sendVideo(video, false, false, 0, true);
                }

                @Override
                public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String objectId) {
                }

                @Override
                public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void shareVideoSmall(Video video) {
                    // Passes a third of the screen height; for example, a 1920 px tall screen
                    // gives 640.
                    Share.shareVideo(mActivity, video, AppUtils.getScreenHeightWithContext(mActivity) / 3, null, null, null, null, 0, true);
                }

                @Override
                public void shareMatch(Video video) {
                }

                @Override
                public void reportVideo(String objectId) {
                    Video.reportVideo(mActivity, objectId, new Video.reportVideoListener() {
                        @Override
                        public void onResponse() {
                            // After a report succeeds, the spinner is shown and the list reloaded;
                            // refresh turns the spinner off again when the load ends or when
                            // offline.
                            mSwipeRefreshLayout.setRefreshing(true);
                            refresh();
                        }

                        @Override
                        public void onError(String e) {
                            Toast.makeText(mActivity, e, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void deleteVideo(Video video) {
                }

            });
        }

    }


}
