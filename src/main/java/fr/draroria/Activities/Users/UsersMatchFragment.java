/*
 * Shows one user's filmed matches as a paged list that reloads on swipe and grows by ten more
 * items when the adapter asks for more. Each time the fragment resumes it subscribes to
 * connectivity changes, and the first connected event with no adapter yet triggers
 * loadRecyclerViewMatch. That method clears the shared videos list, queries
 * Match.getMatchesWithVideos and builds a fresh AccountAdapter in setAdapter. Further pages go
 * through loadmoreMatch, which appends results in place of a temporary type 1 row. The view,
 * adapter, list and page counter live in fields that outlast view recreation, and all list changes
 * are followed by matching adapter notifications.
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
import fr.draroria.Models.Match;
import fr.draroria.Models.Share;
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

public class UsersMatchFragment extends Fragment {


    private String userId;
    private Activity mActivity;
    private Handler mHandler;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AccountAdapter mAdapter;
    /**
     * Backing list handed to AccountAdapter, so every add or remove here must be paired with an
     * adapter notify call; while a further page is loading, its last element is the type 1
     * placeholder row.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private RelativeLayout noresult;

    private TextView noResultText;
    private ImageView smiley;
    private ProgressBar progressBarRecyclerView;

    /**
     * Zero-based index of the last page requested; reset to 0 after each full reload, whose
     * request sends no page key, then incremented before each load-more request.
     */
    private int page;
    /**
     * Connectivity subscription created on every onResume and disposed on every onPause, so at
     * most one is active while the fragment is visible.
     */
    private Disposable networkDisposable;

    /**
     * Root view kept across onCreateView calls so the layout, adapter and scroll state survive
     * when the fragment's view is recreated; the else branch below reuses it.
     */
    private View view;

    public UsersMatchFragment() {
    }

    /**
     * Sets no arguments, so the caller must supply a Bundle containing "userId" before the view is
     * created, or getArguments() in onCreateView returns null and throws.
     */
    public static UsersMatchFragment create() {
        return new UsersMatchFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.recycler_view_fragment, container, false);

            userId = getArguments().getString("userId");


            progressBarRecyclerView = (ProgressBar) view.findViewById(R.id.progressBar);
            noresult = (RelativeLayout) view.findViewById(R.id.noResultLayout);

            noResultText = (TextView)view.findViewById(R.id.noResult1);
            smiley = (ImageView) view.findViewById(R.id.smiley);
            smiley.setVisibility(View.GONE); // default est invisbile
            noresult.setVisibility(View.GONE);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // mActivity is assigned in onAttach, which runs before onCreateView, so the layout
            // manager gets a non-null context.
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);


            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


            mHandler = new Handler(Looper.getMainLooper());

            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The reload runs 500 ms after the swipe gesture on the main looper; refresh
                    // itself clears the spinner when offline.
                    mHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, 500);

                }
            });

        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored host is used as context throughout, and startVideoMatchActivity casts it to
        // MainActivity, so this fragment must be hosted by that activity.
        mActivity = activity;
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
        // Stops connectivity callbacks so no load starts while paused; onResume subscribes again
        // and may emit a fresh connected state.
        AppUtils.safelyDispose(networkDisposable);
    }

    // Loads the list once a connection is available and no adapter exists yet
    public void loadDatas() {

        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // The null-adapter test makes the connection event start a load only until
                        // an adapter exists; after the first successful load, later resumes or
                        // reconnections do not reload. Repeated events before the response arrives
                        // can start another load, but loadRecyclerViewMatch cancels the pending
                        // request first.
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED && mAdapter == null) {

                            // The no-argument Handler binds to the current thread's looper, which
                            // is the main one because of observeOn(mainThread()) above.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    loadRecyclerViewMatch();
                                }
                            }, 100);

                        }

                    }
                });


    }

        private void loadRecyclerViewMatch() {
        // Cancels any in-flight request carrying these tags so an older response cannot land after
        // this reload has cleared the list.
        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");

        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);


        // Clearing and notifying before dropping the adapter empties the visible list at once;
        // setAdapter later builds a new adapter over the same list object.
        videos.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataChanged();
            mAdapter = null;

        }


        // First-page query: newest first, ten per page, only matches with videos from this user;
        // no page key is sent here.
        final JSONArray sortBy = new JSONArray();
        sortBy.put("date:desc");

        JSONObject matchQuery = new JSONObject();
        try {
            matchQuery.put("hasVideos", true);
            matchQuery.put("sortBy", sortBy);
            matchQuery.put("pageSize", 10);
            matchQuery.put("hasVideosFrom", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Match.getMatchesWithVideos(mActivity, matchQuery, new Match.getMatchesWithVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> matches) {


                // The response can arrive after the fragment is detached; skipping the UI work
                // then avoids touching views and a context the fragment no longer has.
                if (isAdded()) {


                    if (matches.size() > 0) {
                        for (Video video : matches) {
                            video.setType(9);
                            videos.add(video);
                        }
                    }
                    setAdapter();


                    // Restarts paging, so the first load-more call requests page 1.
                    page = 0;
                    mAdapter.setLoadMoreListener(new AccountAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppUtils.isNetworkAvailable(mActivity)) {

                                        // page is incremented here and read again when the delayed
                                        // runnable fires, so loadmoreMatch receives the value
                                        // current 500 ms later.
                                        page = page + 1;

                                        // Placeholder item shown while the next page loads
                                        Video tempvideo = new Video();
                                        tempvideo.setType(1);
                                        videos.add(tempvideo);
                                        mRecyclerView.getRecycledViewPool().clear();
                                        if (mAdapter != null) {
                                            // Shows the placeholder at the end; for 10 loaded rows
                                            // it is inserted at index 10.
                                            mAdapter.notifyItemInserted(videos.size() - 1);
                                        }
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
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
                    // A full page of 10 enables load-more; for example 7 results means the list is
                    // complete and no further page is requested.
                    if (matches.size() > 9) {
                        mAdapter.setMoreDataAvailable(true);
                    } else {
                        mAdapter.setMoreDataAvailable(false);
                    }


                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage) {

                        // Posts to the main looper so the toast and view changes run on the UI
                        // thread whichever thread delivers the error.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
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

    private void loadmoreMatch(int thepage) {

        // Runs only when there is something to page after and no pull-to-refresh reload is
        // underway; otherwise the else branch switches load-more off.
        if (videos.size() > 0 && !mSwipeRefreshLayout.isRefreshing()) {
            AndroidNetworking.forceCancel("searchVideos");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");


            final JSONArray sortBy = new JSONArray();

            sortBy.put("date:desc");

            JSONObject matchQuery = new JSONObject();
            try {
                matchQuery.put("hasVideos", true);
                matchQuery.put("pageSize", 10);
                matchQuery.put("sortBy", sortBy);
                matchQuery.put("hasVideosFrom", userId);
                // Only the load-more query carries an explicit page number; the first-page query
                // sends none.
                matchQuery.put("page", thepage);


            } catch (JSONException e) {
                e.printStackTrace();
            }


            Match.getMatchesWithVideos(mActivity, matchQuery, new Match.getMatchesWithVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> matches) {

                    if (isAdded()) {

                        if (videos.size() > 0) {

                            // pos counts the placeholder, which sits at index pos - 1.
                            int pos = videos.size();
                            if (matches.size() > 0) {
                                for (Video video : matches) {
                                    video.setType(9);
                                    videos.add(video);
                                }

                                // Example: 10 rows plus placeholder give pos 11; 10 new rows make
                                // 21; removing index 10 leaves 20; the inserted range then starts
                                // at 10 with 20 - 11 + 1 = 10 items, exactly the new rows.
                                videos.remove(pos - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(pos - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.CustomnotifyItemRangeinserted(pos - 1, videos.size() - pos + 1);
                            } else {
                                // An empty page ends paging; the placeholder is removed and no
                                // further load-more requests follow. A non-empty page leaves
                                // load-more on, so the adapter can ask for the next page.
                                mAdapter.setMoreDataAvailable(false);
                                videos.remove(pos - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(pos - 1);

                            }


                        }

                    }
                }

                @Override
                public void onError(String errorMessage) {

                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    progressBarRecyclerView.setVisibility(View.GONE);
                                    // Removes the last row, which during a load-more is the
                                    // placeholder added before the request.
                                    int pos = videos.size();
                                    if (pos > 0) {

                                        videos.remove(pos - 1);
                                        mRecyclerView.getRecycledViewPool().clear();
                                        mAdapter.notifyItemRemoved(pos - 1);
                                    }
                                }
                            });

                }
            });
        } else {
            // The placeholder added before this call is left in the list on this path; only
            // load-more is switched off.
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }
        }


    }


    private void refresh() {


        // A manual refresh reloads from page 0 regardless of the adapter state, unlike the
        // connectivity-driven load in loadDatas.
        if (AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewMatch();

        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setAdapter() {


        // With no rows the empty state shows the sad smiley loaded through Glide and the "no
        // filmed match" text; any rows hide both.
        if (videos != null && videos.size() == 0) {
            Glide.with(UsersMatchFragment.this).load(R.drawable.smiley_sad).into(smiley);

            noResultText.setText("Aucun match filmé");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);

        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);

        }


        // A new adapter is built on each full load, wrapping the shared videos list; only
        // shareMatch and startVideoMatchActivity act, and the other callbacks do nothing.
        mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
            @Override
            public void shareMatch(Video video) {

                // The share view is given a third of the screen height.
                Share.shareVideo(mActivity, video, AppUtils.getScreenHeightWithContext(mActivity) / 3, null, null, null, null, 1, true);
            }

            @Override
            public void deleteVideo(Video video) {

            }

            @Override
            public void reportVideo(String videoId) {

            }

            @Override
            public void shareVideoSmall(Video video) {

            }

            @Override
            public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) {

            }

            @Override
            public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) {

            }

            @Override
            public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {

            }

            @Override
            public void startUserActivity(String videoId, String sporttype, int position) {

            }

            // Casts the host to MainActivity and passes the chosen video to its sendVideo; a
            // different host activity would throw ClassCastException here.
            @Override
            public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String sport) {
                ((MainActivity) mActivity).sendVideo(video, false, false, 1, true);

            }
        });
    }


}
