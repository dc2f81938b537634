/*
 * Shows the signed-in user's own match videos in a swipe-to-refresh list that keeps loading as the
 * user scrolls. On resume it watches connectivity, and on a connected state while no adapter
 * exists it fetches the first page of matches (ten per page, newest first) from the server. Local
 * matches not yet uploaded are then merged at the top of the list, and loadAdapter builds or
 * reuses the single adapter and wires its load-more callback. Each later page adds a loading
 * placeholder, requests the next page index, and swaps the placeholder for the results. The videos
 * list is handed to the adapter when it is created, and each change to it is followed by an
 * adapter notification.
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
import fr.draroria.AppSharedPreference;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMatchFragment extends Fragment {

    private Activity mActivity;

    /**
     * Root view kept across onCreateView calls, so the layout is inflated and wired once per
     * fragment instance.
     */
    private View view;
    private RelativeLayout noresult;
    private TextView noResultText;
    private ImageView smiley;
    /**
     * Index of the last page requested; reset to 0 when the list is reloaded from the start, and
     * incremented just before each load-more request.
     */
    private int page;
    /**
     * Main-looper handler used to delay the pull-to-refresh reload and each load-more request.
     */
    private android.os.Handler mHandler;
    private AccountAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;

    /**
     * Backing list for the adapter; while a page loads, its last element is a placeholder Video of
     * type 1.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private ProgressBar progressBarRecyclerView;
    /**
     * Connectivity subscription created in loadDatas and disposed in onPause; each onResume
     * creates a new one.
     */
    private Disposable networkDisposable;

    public static AccountMatchFragment create() {
        return new AccountMatchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a later call the cached view is returned instead of inflating again, so list state
        // survives the view being recreated.
        if (view == null) {
            view = inflater.inflate(
                    R.layout.recycler_view_fragment, container, false);

            progressBarRecyclerView = view.findViewById(R.id.progressBar);
            noresult = view.findViewById(R.id.noResultLayout);
            noResultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);

            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);

            mRecyclerView = view.findViewById(R.id.recycler_view);
            // mActivity is set in onAttach, which the fragment lifecycle runs before onCreateView,
            // so it is not null here.
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mHandler = new android.os.Handler(Looper.getMainLooper());

            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The reload starts 500 ms after the swipe gesture rather than inside
                            // the listener.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, 500);
                        }
                    }
            );
        } else {
            // A View can have only one parent, so the cached view is detached from its old
            // container; otherwise the framework would throw when adding it to the new one.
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
        // Runs on every resume, but loadDatas only loads while mAdapter is null, so after the
        // first load the list is reloaded only by swipe-to-refresh.
        loadDatas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops connectivity updates while the fragment is not visible.
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas() {

        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // Only a connected state with no adapter yet starts a load; later
                        // connectivity events after the list exists do nothing.
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED && mAdapter == null) {
                            // The subscriber runs on the main thread, so this Handler is bound to
                            // the main looper and the load runs there 100 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRecyclerViewMatch();
                                }
                            }, 100);
                        }
                    }
                });
    }

    public void loadRecyclerViewMatch() {

        // Cancels any request still in flight under these tags, so an older search cannot complete
        // after this one starts.
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        AndroidNetworking.forceCancel("searchVideosPrivate");

        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);
        // The list is emptied and the adapter notified before the request, so old rows disappear
        // while the spinner shows.
        videos.clear();

        if (mAdapter != null) {
            mAdapter.notifyDataChanged();
        }

        final JSONArray jSortBy = new JSONArray();
        jSortBy.put("date:desc");


        JSONObject jParams = new JSONObject();
        try {

            jParams.put("hasVideos", true);
            jParams.put("sortBy", jSortBy);
            // No page key is sent, so the server's first page is returned; loadAdapter treats more
            // than 9 results as a full page of 10.
            jParams.put("pageSize", 10);
            jParams.put("hasVideosFrom", AppSharedPreference.getUserId(mActivity));
            jParams.put("avoidCache", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        User.getMatchesUser(mActivity, jParams, new User.getMatchesUserListener() {
            @Override
            public void onResponse(final ArrayList<Video> videosResp) {
                // The response may arrive after the fragment is detached; then nothing is touched.
                if (!isAdded()) {
                    return;
                }

                videos.addAll(videosResp);
                Boolean newMatchAdded = false;

                // Match IDs already queued from local storage, so a local match listed twice is
                // merged only once.
                final ArrayList<String> tabMatches = new ArrayList<>();

                // Local matches not uploaded yet are fetched and put at the top of the list
                for (final Video video : User.getVideosMatchesLocalUser(mActivity)) {
                    Boolean addMatchLocal = false;

                    // The flag ends true only if no server video has the same match ID and the ID
                    // is not already queued. With server IDs A and B, a local A gives false and a
                    // local C gives true.
                    for (Video videoMatch : videos) {
                        if (video.getMatch_id().equals(videoMatch.getMatch_id()) || tabMatches.contains(video.getMatch_id())) {
                            addMatchLocal = false;
                            break;
                        } else {
                            addMatchLocal = true;
                        }
                    }

                    // With an empty server list the loop above never runs, so this sets the flag
                    // for a local match not yet queued.
                    if (videos.size() == 0 && !tabMatches.contains(video.getMatch_id())) {
                        addMatchLocal = true;
                    }

                    if (addMatchLocal) {
                        tabMatches.add(video.getMatch_id());

                        newMatchAdded = true;

                        // Each local match is resolved asynchronously, and its callback inserts it
                        // and loads the adapter independently of the others.
                        User.getMatchNotUploaded(mActivity, video.getMatch_id(), video.getUri(), video.getAction(), video.getFilePath(), new User.getMatchNotUploadedUserListener() {
                            @Override
                            public void onResponse(final Video matchVideo) {

                                // Inserted at position 0, so unsent matches appear above the
                                // server results. loadAdapter runs once per resolved local match,
                                // resetting page each time.
                                videos.add(0, matchVideo);

                                loadAdapter(videosResp);

                                if (mAdapter != null && mRecyclerView != null) {
                                    mRecyclerView.getRecycledViewPool().clear();
                                    mAdapter.notifyItemInserted(0);
                                    mRecyclerView.smoothScrollToPosition(0);
                                }

                            }

                            @Override
                            public void onError(String error) {
                                // A local match that fails to resolve is left out, but the list is
                                // still shown.
                                loadAdapter(videosResp);
                            }
                        });
                    }
                }

                // When no local match was queued, no callback will call loadAdapter, so it is
                // called here directly.
                if (!newMatchAdded) {
                    loadAdapter(videosResp);
                }

            }

            @Override
            public void onError(String errorCode) {

                // Toast and view changes are posted to the main looper before touching the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    /**
     * Shows the empty state or the list, creates the adapter on first use, and decides from the
     * server page size whether more pages can load.
     */
    private void loadAdapter(ArrayList<Video> videosResp) {
        setAdapter();
        // The list was just reloaded from the first page, so paging restarts at index 0.
        page = 0;

        mAdapter.setLoadMoreListener(new AccountAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Defers the insertion to a later main-thread pass instead of changing the list
                // inside the adapter's own callback.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {

                        if (AppUtils.isNetworkAvailable(mActivity)) {
                            //Load more data for reyclerview
                            page = page + 1;

                            //Adding loading item
                            Video videoLoading = new Video();
                            // Type 1 marks the loading row; loadmoreMatch removes the last
                            // element, so it relies on this placeholder being last.
                            videoLoading.setType(1);
                            videos.add(videoLoading);

                            mRecyclerView.getRecycledViewPool().clear();

                            if (mAdapter != null) {
                                mAdapter.notifyItemInserted(videos.size() - 1);
                            }

                            //call service in 500 mllisecond after adding loading item in receyclerview


                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the page field when the delay ends, so it uses the
                                    // value set just above.
                                    loadmoreMatch(page);
                                }
                            }, 500);

                        } else {
                            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                        }

                    }
                });

            }
        });

        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }

        // More pages are offered only when the first request returned a full page: 10 results
        // enables load-more, 7 disables it. Only server results count, not merged local matches.
        if (videosResp.size() > 9) {
            mAdapter.setMoreDataAvailable(true);
        } else {
            mAdapter.setMoreDataAvailable(false);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        progressBarRecyclerView.setVisibility(View.GONE);

    }

    private void loadmoreMatch(int page) {

        // Skips loading when the list is empty or a refresh is running, and turns load-more off
        // instead.
        if (videos.size() > 0 && !mSwipeRefreshLayout.isRefreshing()) {
            AndroidNetworking.forceCancel("searchMatchesWithVideos");
            AndroidNetworking.forceCancel("searchVideosPrivate");
            final JSONArray jSortBy = new JSONArray();
            jSortBy.put("date:desc");

            JSONObject jParams = new JSONObject();
            try {

                jParams.put("hasVideos", true);
                jParams.put("pageSize", 10);
                jParams.put("sortBy", jSortBy);
                jParams.put("hasVideosFrom", AppSharedPreference.getUserId(mActivity));
                jParams.put("avoidCache", true);
                // Zero-based page index after the first page, for example 1 on the first
                // load-more.
                jParams.put("page", page);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            User.getMatchesUser(mActivity, jParams, new User.getMatchesUserListener() {
                @Override
                public void onResponse(ArrayList<Video> newVideos) {

                    if (!isAdded()) {
                        return;
                    }

                    // The size before adding, whose last index holds the loading placeholder.
                    int sizeArrayAvantAdd = videos.size();

                    if (newVideos.size() > 0) {

                        // New rows are appended after the placeholder, which is then removed from
                        // its old last index.
                        videos.addAll(newVideos);

                        //remove loading time adapter
                        videos.remove(sizeArrayAvantAdd - 1);

                        mRecyclerView.getRecycledViewPool().clear();
                        mAdapter.notifyItemRemoved(sizeArrayAvantAdd - 1);

                        mRecyclerView.getRecycledViewPool().clear();
                        // With 10 rows plus the placeholder (size 11) and 10 new rows, size
                        // becomes 21 and then 20 after the removal. The insert starts at 10 and
                        // covers 20 - 11 + 1 = 10 rows.
                        mAdapter.CustomnotifyItemRangeinserted(sizeArrayAvantAdd - 1, videos.size() - sizeArrayAvantAdd + 1);

                    } else {
                        // An empty page means the server has no more matches, so load-more is
                        // turned off and only the placeholder is removed.
                        mAdapter.setMoreDataAvailable(false);

                        if (sizeArrayAvantAdd > 0) {
                            videos.remove(sizeArrayAvantAdd - 1);

                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(sizeArrayAvantAdd - 1);
                        }
                    }
                }

                @Override
                public void onError(String errorCode) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);

                            // On failure the last element, which is the placeholder, is removed so
                            // the spinner row does not stay.
                            int sizeArrayAvantAdd = videos.size();

                            if (sizeArrayAvantAdd > 0) {
                                videos.remove(sizeArrayAvantAdd - 1);

                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(sizeArrayAvantAdd - 1);
                            }
                        }
                    });
                }
            });

        } else {

            // The adapter may not exist yet, so it is checked before disabling load-more.
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }

        }

    }

    public void refresh() {
        // Reloads only with a network connection; otherwise the refresh spinner is stopped at once
        // so it does not keep spinning.
        if (AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewMatch();
        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setAdapter() {

        // With no videos, the empty-state message and smiley are shown in place of the list.
        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_happy).into(smiley);
            noResultText.setText("Tu n’as filmé aucun match !\n\nAllez, lance-toi et régale tous les fans\nde sport amateur !");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }

        // The adapter is created only once and reused on later reloads. Of its callbacks, only
        // opening a match and sharing a match do anything.
        if (mAdapter == null) {
            mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
                // Casts the host to MainActivity, so this fragment must be attached to that
                // activity for a tap on a match to work.
                @Override
                public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, final Video video, String action) {
                    ((MainActivity) mActivity).sendVideo(video, false, false, 2, true);
                }

                @Override
                public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void startUserActivity(String idUser, String urlProfilUser, int fromPage) {
                }

                @Override
                public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                }

                @Override
                public void deleteVideo(Video video) {

                }

                @Override
                public void reportVideo(String idVideo) {
                }

                @Override
                public void shareMatch(final Video video) {
                    // Shares the match with a size of one third of the screen height.
                    Share.shareVideo(mActivity, video, AppUtils.getScreenHeightWithContext(mActivity) / 3, null, null, null, null, 1, true);
                }

                @Override
                public void shareVideoSmall(Video video) {

                }

            });
        }

    }
}
