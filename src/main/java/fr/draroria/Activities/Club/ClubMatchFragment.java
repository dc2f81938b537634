/*
 * Shows a club's filmed matches as a paged list of videos with pull-to-refresh. On resume it
 * watches network connectivity and, once connected with no adapter yet, loads a first page of up
 * to 10 matches that have videos, newest first. The adapter's load-more callback adds a
 * placeholder row, waits briefly, then fetches the next page and swaps the placeholder for the
 * results. Both loads and the adapter share one videos list, so each change to it is followed by a
 * matching adapter notification. Swipe refresh clears the list and reloads from the first page.
 */
package fr.draroria.Activities.Club;

import android.app.Activity;
import android.graphics.PorterDuff;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.SearchVideosAdapter;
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

/**
 * Built through create(); whoever adds the fragment must also set an arguments bundle holding
 * "clubID" before the view is created.
 */
public class ClubMatchFragment extends Fragment{

    /**
     * Root view inflated once and kept, so later onCreateView calls hand back the same views,
     * adapter and list.
     */
    private View v;
    /**
     * Set in onAttach, which Android runs before onCreateView, so every method here can use it as
     * the context.
     */
    private Activity mActivity;
    private LinearLayoutManager mLayoutManager;
    private  RecyclerView mRecyclerView;
    private SearchVideosAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView smiley;
    private RelativeLayout noresult;
    private TextView noresultText;
    private ProgressBar progressBarRecyclerView;
    /**
     * Main-looper handler used to delay refresh and load-more work.
     */
    private Handler mHandler;
    public  static ClubMatchFragment create(){
        return new ClubMatchFragment();
    }
    /**
     * Number of the last page asked for by load-more; the first-page request sends no page value,
     * and this is reset to 0 after each first-page response.
     */
    private int page;
    private String clubID;
    /**
     * Backing list given to the adapter; cleared by each first-page load and grown by paging.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * Connectivity subscription opened in loadDatas and disposed in onPause.
     */
    private Disposable networkDisposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views only on the first call; later calls reuse the kept view.
        if (v == null) {
            v = inflater.inflate(R.layout.recycler_view_fragment, container, false);
            // getArguments() must not be null here, so the arguments bundle must be set before the
            // view is created.
            clubID = getArguments().getString("clubID");
            progressBarRecyclerView =  v.findViewById(R.id.progressBar);
            noresult = v.findViewById(R.id.noResultLayout);
            noresult.setVisibility(View.GONE);
            noresultText = v.findViewById(R.id.noResult1);
            smiley = v.findViewById(R.id.smiley);
            smiley.setColorFilter(ContextCompat.getColor(mActivity, R.color.dark_blue), PorterDuff.Mode.MULTIPLY);
            smiley.setVisibility(View.GONE);
            mRecyclerView = v.findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mHandler = new Handler(Looper.getMainLooper());
            mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Waits 500 ms before reloading.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 500);
                }
            });
        }else{
            // The kept view may still sit in the previous container, and Android refuses to add a
            // view that already has a parent, so it is detached before being returned.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubscribes on each resume, but loadDatas only loads while mAdapter is null, so a list
        // already shown is not fetched again.
        loadDatas();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Glide.get(mActivity).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        Glide.get(mActivity).clearMemory();
        // Stops connectivity callbacks while paused; onResume subscribes again.
        AppUtils.safelyDispose(networkDisposable);
    }

    /**
     * Starts the first load as soon as connectivity reports CONNECTED. Checks run off the main
     * thread and results arrive on it.
     */
    public void loadDatas(){
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) throws Exception {
                        // Only the first connected event with no adapter yet triggers a load;
                        // later network changes are ignored once the adapter exists.
                        if(connectivity.getState() == NetworkInfo.State.CONNECTED && mAdapter == null){
                            // new Handler() binds to the main looper here, because observeOn
                            // delivers this callback on the main thread.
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


    /**
     * Loads the first page from scratch and sets up paging. It empties the shared list, requests
     * 10 matches with videos for clubID sorted by date descending, then builds or reuses the
     * adapter.
     */
    public void loadRecyclerViewMatch(){
        // Cancels in-flight requests with these tags so an older first-page or paging response
        // cannot land in the list that is about to be cleared.
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        AndroidNetworking.forceCancel("searchVideos");
        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);
        videos.clear();

        if(mAdapter != null){
            // Tells an existing adapter the list was emptied, so it never draws rows that no
            // longer exist.
            mAdapter.notifyDataChanged();
        }
        JSONArray sortBy = new JSONArray();
        sortBy.put("date:desc");
        JSONObject params = new JSONObject();
        try {
            params.put("hasVideos",true);
            params.put("clubID",clubID);
            params.put("sortBy",sortBy);
            // The page size of 10 is what the greater-than-9 test below relies on.
            params.put("pageSize",10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Match.getMatchesWithVideos(mActivity, params, new Match.getMatchesWithVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> videoResult) {
                // Drops the response if the fragment was detached meanwhile, since the views and
                // activity may be gone.
                if (isAdded()) {
                    if (videoResult.size() > 0) {
                        for (Video video: videoResult) {
                            // Gives every real match row type 9, as opposed to the type-1
                            // placeholder that paging adds.
                            video.setType(9);
                            videos.add(video);
                        }
                    } else {
                        noresult.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // Creates the adapter on the first response only, and shows the empty-state
                    // message when no videos came back.
                    setAdapter();
                    page = 0;

                    // Set again on each first-page load, so the callback always refers to the
                    // current adapter and list.
                    mAdapter.setLoadMoreListener(new SearchVideosAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // With no network, shows a toast and leaves page and list
                                    // unchanged.
                                    if(AppUtils.isNetworkAvailable(mActivity)) {
                                        // The first page counts as 0, so the first load-more asks
                                        // for page 1.
                                        page++;

                                        // placeholder row shown while the next page loads
                                        Video addVideo = new Video();
                                        addVideo.setType(1);
                                        videos.add(addVideo);
                                        // Clears cached row views so the new row type is bound
                                        // with a fresh view.
                                        mRecyclerView.getRecycledViewPool().clear();
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemInserted(videos.size() - 1);
                                        }

                                        // loadmoreMatch receives the page value as it is when the
                                        // delay ends.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadmoreMatch(page);
                                            }
                                        }, 500);
                                    }else{
                                        Toast.makeText(mActivity,"Aucune connexion",Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

                    if (mAdapter != null) {
                        // Attaches the adapter to the RecyclerView again after each first-page
                        // load.
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    // A full page means more may follow: 10 results give true, and 7 give false,
                    // which stops load-more.
                    if (videoResult.size() > 9) {
                        mAdapter.setMoreDataAvailable(true);
                    } else {
                        mAdapter.setMoreDataAvailable(false);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // Posts to the main looper so the toast and view changes run on the UI thread,
                // whichever thread reports the error.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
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
     * Fetches one more page and replaces the placeholder row with it. Runs only when the list has
     * rows and no swipe refresh is in progress; otherwise it just turns paging off.
     */
    private void loadmoreMatch(final int page) {
        // Skips paging during a pull-to-refresh, because that reload is about to clear the list.
        if(videos.size()>0 && mSwipeRefreshLayout.isRefreshing() == false){
            AndroidNetworking.forceCancel("searchMatchesWithVideos");
            AndroidNetworking.forceCancel("searchVideos");

            JSONArray sortBy = new JSONArray();
            sortBy.put("date:desc");
            JSONObject params = new JSONObject();
            try {
                params.put("hasVideos",true);
                params.put("pageSize",10);
                params.put("sortBy", sortBy);
                params.put("page", page);
                params.put("clubID", clubID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Match.getMatchesWithVideos(mActivity, params, new Match.getMatchesWithVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> videoResult) {
                    if(isAdded()) {
                        // The list may have been emptied by a refresh while this request was in
                        // flight, and then there is nothing to replace.
                        if(videos.size()>0){
                            int oldsize = videos.size();
                            if (videoResult.size() > 0) {
                                for (Video video: videoResult) {
                                    video.setType(9);
                                    videos.add(video);
                                }
                                // The placeholder was the last row before the new results were
                                // appended, so it sits at oldsize - 1. With 10 rows plus the
                                // placeholder, oldsize is 11 and index 10 is removed.
                                int indexLast = oldsize - 1;
                                videos.remove(indexLast);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(indexLast);

                                mRecyclerView.getRecycledViewPool().clear();
                                // Counted after the removal: 20 rows now, so 20 - 11 + 1 = 10
                                // inserted rows starting at index 10.
                                mAdapter.CustomnotifyItemRangeinserted(indexLast, videos.size() - oldsize + 1);

                            } else {
                                // An empty page ends paging and removes the placeholder.
                                mAdapter.setMoreDataAvailable(false);
                                int indexLast = oldsize - 1;
                                videos.remove(indexLast);

                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(indexLast);
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard",Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);

                            // Removes the last row, which is the placeholder added before this
                            // request.
                            int oldsize = videos.size();
                           if(oldsize > 0){
                               int indexLast = oldsize - 1;
                               videos.remove(indexLast);
                               mRecyclerView.getRecycledViewPool().clear();
                               mAdapter.notifyItemRemoved(indexLast);
                           }
                        }
                    });
                }
            });
        }else if(mAdapter != null){
            // Turns load-more off when the guard fails.
            mAdapter.setMoreDataAvailable(false);
        }
    }

    /**
     * Reloads on a pull only when the network is up; otherwise it shows a toast and stops the
     * refresh spinner so it does not keep spinning.
     */
    private void refresh(){
        if(AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewMatch();
        }else{
            Toast.makeText(mActivity,"Aucune connexion",Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows or hides the empty state to match the list, and creates the adapter once, bound to the
     * shared videos list.
     */
    private void setAdapter() {


        // An empty list shows the winking smiley and a message inviting the user to film the
        // club's first match.
        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_wink).into(smiley);
            noresult.setVisibility(View.VISIBLE);
            noresultText.setText("Aucun match filmé sur le club.\nEt si c’était toi qui filmait le premier ?");
            smiley.setVisibility(View.VISIBLE);


        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);

        }
        // The adapter is built only once; later loads keep it and notify it of changes.
        if (mAdapter == null) {

            mAdapter = new SearchVideosAdapter(mActivity, videos, new SearchVideosAdapter.InterfaceAdapter() {
                @Override
                public void startVideoActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video) {

                }

                // Only this callback and shareMatch act; the other callbacks have empty bodies, so
                // those adapter actions do nothing here. This cast requires the host activity to
                // be MainActivity.
                @Override
                public void startVideoMatchActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video, String nocopy) {
                    ((MainActivity)mActivity).sendVideo(video,false,false,1,true);
                }

                @Override
                public void shareVideo(Video video) {

                }

                @Override
                public void shareMatch(Video video) {
                    // Passes a third of the screen height as the size argument to the share call.
                    Share.shareVideo(mActivity,video,(AppUtils.getScreenHeightWithContext(mActivity)/3),null,null,null,null,1,true);

                }

                @Override
                public void startClubActivity(SearchVideosAdapter.ViewHolder holder, int position, Video video) {

                }

                @Override
                public void reportVideo(String videoid) {

                }
                @Override
                public void loadMore(int videoid, ImageView img, ProgressBar progressBar) {

                }

                @Override
                public void loadMoreMatch(int videoid, ImageView img, ProgressBar progressBar) {

                }
            });

        }
    }
}
