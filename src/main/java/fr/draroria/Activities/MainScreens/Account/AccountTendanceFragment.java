/*
 * Shows the signed-in user's own videos of three types, sorted by popularity, in a paged list with
 * pull-to-refresh. onResume subscribes to connectivity changes, and the first connected event
 * while no adapter exists starts loadRecyclerViewTendances. That method clears the list, fetches
 * the first page and builds the adapter. The adapter's load-more callback appends a placeholder
 * row, raises page and calls loadmoreVideo after a delay; loadmoreVideo swaps the placeholder for
 * the fetched rows. The videos list is handed to the adapter, and each change to it is followed by
 * a matching notify call.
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

public class AccountTendanceFragment extends Fragment {
    private Activity mActivity;
    /**
     * Cached across onCreateView calls so the layout is inflated and wired only once per fragment
     * instance.
     */
    private View view;
    private RecyclerView mRecyclerView;
    /**
     * Holds real rows of type 10, plus a trailing empty row of type 1 while a further page is
     * being fetched.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    private AccountAdapter mAdapter;
    private ProgressBar progressBarRecyclerView;
    private RelativeLayout noresult;
    private TextView noResultText;
    private ImageView smiley;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Index of the last page requested: reset to 0 after the first load, which sends no page key,
     * and raised by one before each load-more request.
     */
    private int page;
    private Handler mHandler;

    public AccountTendanceFragment() {
    }

    public static AccountTendanceFragment create() {
        return new AccountTendanceFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // On later calls the cached view is detached from its old parent before being returned,
        // since Android throws IllegalStateException when a view that already has a parent is
        // added again.
        if (view == null) {
            view = inflater.inflate(R.layout.recycler_view_fragment, container, false);
            progressBarRecyclerView = view.findViewById(R.id.progressBar);

            noresult = view.findViewById(R.id.noResultLayout);
            noResultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);
            smiley.setVisibility(View.GONE);
            noresult.setVisibility(View.GONE);


            mRecyclerView = view.findViewById(R.id.recycler_view);
            // mActivity is set in onAttach, which runs before onCreateView, so the layout manager
            // gets a non-null context here.
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // Main-looper handler used to delay both the swipe refresh and each load-more request.
            mHandler = new Handler(Looper.getMainLooper());

            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Waits 500 ms before reloading; the swipe spinner stays visible until the
                    // load finishes or fails.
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
            if (parent != null)
                parent.removeView(view);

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
        // Runs on every resume, but loadDatas only fetches while mAdapter is null, so coming back
        // to an already filled list does not reload it.
        loadDatas();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Disposable networkDisposable;
    @Override
    public void onPause() {
        super.onPause();
        // Stops connectivity callbacks while paused; onResume subscribes again.
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas() {
        // The subscription works on the io scheduler and delivers each connectivity state to the
        // consumer on the main thread.
        networkDisposable =
                ReactiveNetwork.observeNetworkConnectivity(mActivity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Connectivity>() {
                            @Override
                            public void accept(final Connectivity connectivity) {
                                if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                    // Loads only when nothing has been built yet, so later
                                    // reconnects do not wipe the list.
                                    if (mAdapter == null) {
                                        // A Handler built with no looper binds to the current
                                        // thread, which is the main thread here because of
                                        // observeOn.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadRecyclerViewTendances();
                                            }
                                        }, 100);
                                    }
                                }
                            }
                        });
    }

    public void loadRecyclerViewTendances() {

        // Cancels any in-flight request under either tag before the list is cleared, so it does
        // not complete against the reloaded list.
        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);
        // The list is emptied and the old adapter told of it, then dropped so setAdapter builds a
        // fresh one over the same list.
        videos.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataChanged();
            mAdapter = null;
        }

        // First-page query: 10 items, the three listed types, most popular first, limited to the
        // current user's videos.
        JSONObject params = new JSONObject();
        JSONArray types = new JSONArray();
        types.put("wow");
        types.put("point");
        types.put("fail");
        JSONArray sortby = new JSONArray();
        sortby.put("popularity:desc");

        try {
            params.put("pageSize", 10);
            params.put("freemode", false);
            params.put("sortBy", sortby);
            params.put("types", types);
            params.put("authorID", AppSharedPreference.getUserId(mActivity));
        } catch (JSONException e) {
            e.printStackTrace();
        }



        Video.getVideos(params, new Video.getVideosListener() {

            @Override
            public void onResponse(ArrayList<Video> vdos) {
                // Skips all work if the fragment was detached while the request was pending, since
                // views and Glide.with(this) need an attached fragment.
                if (isAdded()) {
                    if (vdos.size() > 0) {
                        for (Video v : vdos) {
                            v.setType(10);
                            videos.add(v);
                        }
                    } else {
                        // An empty result still goes on to setAdapter, which shows the no-result
                        // message.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    setAdapter();
                    // Reset so the first load-more asks for page 1.
                    page = 0;

                    mAdapter.setLoadMoreListener(new AccountAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Posting runs the insert on a later main-thread turn, outside the
                            // adapter or layout pass that called onLoadMore.
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppUtils.isNetworkAvailable(mActivity)) {
                                        // For example, the first load-more requests page 1 and the
                                        // second requests page 2.
                                        page = page+1;

                                        // An empty Video of type 1 becomes the last row;
                                        // loadmoreVideo later removes it again.
                                        Video box = new Video();
                                        box.setType(1);
                                        videos.add(box);
                                        mRecyclerView.getRecycledViewPool().clear();
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemInserted(videos.size() - 1);
                                        }


                                        // The runnable reads the page field when it runs, 500 ms
                                        // later.
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                loadmoreVideo(page);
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

                    // A full page of 10 means another page may exist; for example, 7 results
                    // switch load-more off.
                    if (vdos.size() > 9) {
                        mAdapter.setMoreDataAvailable(true);
                    } else {
                        mAdapter.setMoreDataAvailable(false);
                    }




                    // Runs for both empty and non-empty results, ending the swipe spinner and
                    // hiding the progress bar.
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // UI changes are posted to the main looper because the thread running this
                // callback is not assumed.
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

    private void loadmoreVideo(int page) {

        // Fetches only while the list holds rows, the placeholder included, and no pull-to-refresh
        // is running, because a refresh clears the list; otherwise load-more is switched off.
        if ((videos.size() > 0) && (mSwipeRefreshLayout.isRefreshing() == false)) {

            AndroidNetworking.forceCancel("searchVideos");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");
            JSONObject params = new JSONObject();
            JSONArray types = new JSONArray();
            types.put("wow");
            types.put("point");
            types.put("fail");
            JSONArray sortby = new JSONArray();
            sortby.put("popularity:desc");

            try {
                params.put("pageSize", 10);
                params.put("freemode", false);
                params.put("sortBy", sortby);
                params.put("types", types);
                params.put("authorID", AppSharedPreference.getUserId(mActivity));
                // Same query as the first load, plus the page index.
                params.put("page", page);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Video.getVideos(params, new Video.getVideosListener() {


                @Override
                public void onResponse(ArrayList<Video> vdos) {
                    // Re-checks the list size because a refresh may have emptied it while this
                    // request was pending.
                    if ((isAdded() == true) && (videos.size() > 0)) {

                        // The size includes the placeholder, which therefore sits at boxposition -
                        // 1.
                        int boxposition = videos.size();

                        if (vdos.size() > 0) {

                            for (Video v : vdos) {
                                v.setType(10);
                                videos.add(v);
                            }


                            // Trace with 10 rows plus placeholder: size 11 and placeholder at 10;
                            // 10 new rows give size 21; removing index 10 leaves 20, so the new
                            // rows now start at index 10.
                            videos.remove(boxposition - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(boxposition - 1);

                            mRecyclerView.getRecycledViewPool().clear();
                            // The count videos.size() - boxposition + 1 gives 20 - 11 + 1 = 10,
                            // which equals vdos.size() after the placeholder is gone.
                            mAdapter.CustomnotifyItemRangeinserted(boxposition - 1, videos.size() - boxposition + 1);


                        } else {
                            // An empty page ends paging and only removes the placeholder.
                            mAdapter.setMoreDataAvailable(false);


                            videos.remove(boxposition - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(boxposition - 1);

                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);

                            // Removes the last row, which is the placeholder appended before this
                            // request.
                            int size = videos.size();
                            if (size > 0) {
                                videos.remove(size - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(size - 1);
                            }
                        }
                    });
                }
            });


        } else {
            // The adapter may still be null when no load has completed.
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }
        }

    }

    /**
     * Shared by the swipe gesture and by a successful report; when offline it shows a toast and
     * stops the spinner itself.
     */
    private void refresh() {
        if (AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewTendances();
        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    private void setAdapter() {
        // Shows the empty-state message and the smiley loaded by Glide when the list is empty;
        // otherwise both are hidden.
        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_happy).into(smiley);
            String baseText1 = "Tu n’as filmé aucune vidéo !" +"\n\n" + "Pas de vidéos, pas de tendances.";
            String baseText2 = "\n" + "Simple, basique.";
            noResultText.setText(baseText1 + baseText2);
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        }else{
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }



        // Built only when null; loadRecyclerViewTendances nulls it first, so each full load gets a
        // new adapter and its load-more listener.
        if (mAdapter == null) {
            mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
                @Override
                public void startClubActivity(AccountAdapter.ViewHolder viewHolder, int position, Video video) {
                }
                @Override
                public void startVideoPrivateActivity(AccountAdapter.ViewHolder viewHolder, int position, Video video) {
                }
                @Override
                public void startVideoMatchActivity(AccountAdapter.ViewHolder viewHolder, int position, Video video, String share) {
                }
                @Override
                public void startUserActivity(String authorId, String clubId, int position) {
                }
                @Override
                public void startVideoActivity(AccountAdapter.ViewHolder viewHolder, int position, Video video) {
                    ((MainActivity) mActivity).sendVideo(video, false, false, 0, true);
                }
                @Override
                public void deleteVideo(Video video) {

                }
                @Override
                public void reportVideo(final String videoid) {
                    // On success the spinner is shown and the whole list is reloaded through
                    // refresh.
                    Video.reportVideo(mActivity, videoid, new Video.reportVideoListener() {
                        @Override
                        public void onResponse() {
                            mSwipeRefreshLayout.setRefreshing(true);
                            refresh();
                        }
                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void shareMatch(final Video vid) {

                }

                @Override
                public void shareVideoSmall(final Video vid) {
                    // A third of the screen height is passed to Share.shareVideo, for example 640
                    // on a 1920-pixel screen.
                    int screenHeightDividethree = AppUtils.getScreenHeightWithContext(mActivity) / 3;
                    Share.shareVideo(mActivity, vid, screenHeightDividethree, null, null, null,null,0, true);
                }
            });
        }


    }


}
