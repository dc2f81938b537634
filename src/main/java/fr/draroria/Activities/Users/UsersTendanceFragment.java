/*
 * Shows one user's videos as a paged, popularity-sorted list, with swipe-to-refresh and an
 * empty-state message. Each time the fragment resumes, it subscribes to connectivity changes. The
 * first CONNECTED event while no adapter exists triggers loadRecyclerViewTendances, which builds a
 * fresh adapter over the shared videos list. Scrolling to the end adds a placeholder row and
 * increments page, then loadmoreVideo swaps that placeholder for the next page's results. The
 * videos list, mAdapter and page are shared by every callback, and all of them run on the main
 * thread.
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
 * Fragment that holds the list state. It relies on onAttach having set mActivity before
 * onCreateView uses it as the layout manager's context.
 */
public class UsersTendanceFragment extends Fragment {

    /**
     * Set in onAttach. Used as the context for toasts, connectivity and the layout manager, and
     * cast to MainActivity when a video is opened.
     */
    private Activity mActivity;
    /**
     * Cached root view, so the layout is inflated only once per fragment instance.
     */
    private View view;
    /**
     * Read from the "userId" argument and sent to the server as "authorID".
     */
    private String userId;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Main-looper handler used for the delayed refresh and load-more requests.
     */
    private Handler mHandler;
    private ProgressBar progressBarRecyclerView;

    // NoResult
    private RelativeLayout noresult;
    private TextView noResultText;
    private ImageView smiley;

    /**
     * Null means no list has been built yet. loadDatas relies on this to decide whether to fetch.
     */
    private AccountAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list shared with the adapter. Real videos are tagged type 10, and the temporary
     * load-more row is tagged type 1.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private Disposable networkDisposable;

    /**
     * Page index for load more. It is reset to 0 after the first load and incremented before each
     * further request.
     */
    private int page;

    /**
     * Returns an instance without arguments, so the caller must supply a Bundle with "userId"
     * before the fragment is shown.
     */
    public static UsersTendanceFragment create(){
        return new UsersTendanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        // On a second onCreateView the cached view is reused instead of inflating the layout
        // again.
        if (view == null){
            view = inflater.inflate(R.layout.recycler_view_fragment,container,false);

            // Expects the "userId" key in the fragment arguments.
            userId = getArguments().getString("userId");

            progressBarRecyclerView = view.findViewById(R.id.progressBar);

            noresult = view.findViewById(R.id.noResultLayout);
            noResultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);

            // Both stay hidden until setAdapter finds an empty result.
            smiley.setVisibility(View.GONE);
            noresult.setVisibility(View.GONE);

            // Recycler View
            mRecyclerView = view.findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // handler
            mHandler = new Handler(Looper.getMainLooper());
            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Waits 500 ms before reloading, and refresh() stops the spinner itself if
                    // there is no network.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 500);
                }
            });
        } else{
            // A View can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent !=null){
                parent.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, but the mAdapter check in loadDatas stops an already built list
        // from being fetched again.
        loadDatas();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops connectivity callbacks while paused. onResume subscribes again.
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas(){
        // ReactiveNetwork reports the current state on subscription and then every change. Results
        // are delivered on the main thread so the UI can be touched directly.
        networkDisposable = ReactiveNetwork
                .observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>(){
                    @Override
                    public void accept(Connectivity connectivity) {
                        // Loads only once a list is missing. If the first load failed and mAdapter
                        // is still null, the next CONNECTED event retries it.
                        if (connectivity.getState() == NetworkInfo.State.CONNECTED && mAdapter == null){
                            // Created on the main thread because the observer runs there.
                            new Handler().postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    loadRecyclerViewTendances();
                                }
                            },100);
                        }
                    }
                });
    }

    public void loadRecyclerViewTendances(){
        // Cancels any in-flight requests with these tags, so an older response cannot land in the
        // freshly cleared list.
        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");

        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);

        // The old adapter is notified before being dropped so it stops showing rows that were just
        // cleared, and a new adapter is built when the response arrives.
        videos.clear();
        if (mAdapter != null){
            mAdapter.notifyDataChanged();
            mAdapter = null;
        }

        // Request body: pages of 10, three video types, sorted by popularity descending, filtered
        // to this author. The first page is requested with no "page" key.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonTypes = new JSONArray();
        jsonTypes.put("wow");
        jsonTypes.put("point");
        jsonTypes.put("fail");

        JSONArray jsonSort = new JSONArray();
        jsonSort.put("popularity:desc");
        try {
            jsonObject.put("pageSize",10);
            jsonObject.put("freemode",false);
            jsonObject.put("sortBy",jsonSort);
            jsonObject.put("types",jsonTypes);
            jsonObject.put("authorID",userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Video.getVideos(jsonObject, new Video.getVideosListener() {
            @Override
            public void onResponse(final ArrayList<Video> newVideos) {
                // The response may arrive after the fragment is detached, when its views and
                // context are no longer usable.
                if (!isAdded()){
                    return;
                }
                // An empty result stops the spinner here, and setAdapter then shows the "no video"
                // message.
                if (newVideos.size() > 0){
                    for (Video video : newVideos){
                        video.setType(10);
                        videos.add(video);
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                setAdapter();

                // Load more starts counting from 0, so the first scroll to the end requests page
                // 1.
                page = 0;
                mAdapter.setLoadMoreListener(new AccountAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // Posted so the list change runs after the current RecyclerView pass
                        // rather than inside the adapter callback.
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AppUtils.isNetworkAvailable(mActivity)){
                                    // The type 1 placeholder appended here is always the last row,
                                    // and loadmoreVideo removes it at index oldSize - 1.
                                    page = page + 1;
                                    Video noVideo= new Video();
                                    noVideo.setType(1);
                                    videos.add(noVideo);
                                    mRecyclerView.getRecycledViewPool().clear();
                                    if (mAdapter != null) {
                                        mAdapter.notifyItemInserted(videos.size() - 1);
                                    }
                                    // Waits 500 ms before fetching the next page.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadmoreVideo(page);
                                        }
                                    },500);
                                } else {
                                    Toast.makeText(mActivity,"Aucune connexion",Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                });

                if (mAdapter != null){
                    mRecyclerView.setAdapter(mAdapter);
                }

                // A full page suggests more may follow. For example, 10 results enable load more,
                // while 7 results disable it.
                if (newVideos.size() > 9){
                    mAdapter.setMoreDataAvailable(true);
                } else{
                    mAdapter.setMoreDataAvailable(false);
                }

                mSwipeRefreshLayout.setRefreshing(false);
                progressBarRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMesage) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity,"Une erreur est survenue, veuillez réessayer plus tard",Toast.LENGTH_LONG).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Skipped when the list is empty or a refresh is running, and load more is then turned off.
     */
    private void loadmoreVideo(int page){
        if (videos.size() > 0 && !mSwipeRefreshLayout.isRefreshing()){
            AndroidNetworking.forceCancel("searchVideos");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");

            JSONObject jsonObject = new JSONObject();
            JSONArray jsonTypes = new JSONArray();
            jsonTypes.put("wow");
            jsonTypes.put("point");
            jsonTypes.put("fail");

            JSONArray jsonSort = new JSONArray();
            jsonSort.put("popularity:desc");
            try {
                jsonObject.put("pageSize",10);
                jsonObject.put("freemode",false);
                jsonObject.put("sortBy",jsonSort);
                jsonObject.put("types",jsonTypes);
                jsonObject.put("authorID",userId);
                jsonObject.put("page",page);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Video.getVideos(jsonObject, new Video.getVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> newVideos) {
                    if (!isAdded()){
                        return;
                    }
                    // Example: 10 videos plus the placeholder give oldSize 11. Ten new videos make
                    // 21 rows, and removing index 10 leaves 20. The inserted range then starts at
                    // 10 with a count of 20 - 11 + 1 = 10, covering positions 10 to 19.
                    if (videos.size() > 0){
                        int oldSize = videos.size();

                        if (newVideos.size() > 0){
                            for (Video video : newVideos){
                                video.setType(10);
                                videos.add(video);
                            }
                            videos.remove(oldSize - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(oldSize - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.CustomnotifyItemRangeinserted(oldSize - 1, videos.size() - oldSize + 1);
                        } else {
                            // An empty page means the end was reached, so load more is disabled
                            // and only the placeholder is removed.
                            mAdapter.setMoreDataAvailable(false);
                            videos.remove(oldSize - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(oldSize - 1);
                        }
                    }
                }

                @Override
                public void onError(String errorMesage) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);

                            // The last row is the placeholder added in onLoadMore, so it is
                            // removed on failure too.
                            int oldSize = videos.size();
                            if (oldSize > 0){
                                videos.remove(oldSize -1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(oldSize -1);
                            }
                        }
                    });
                }
            });
        } else {
            if (mAdapter != null){
                mAdapter.setMoreDataAvailable(false);
            }
        }
    }

    /**
     * Reloads from scratch only when the network is available. Otherwise it warns and stops the
     * spinner.
     */
    private void refresh(){
        if (AppUtils.isNetworkAvailable(mActivity)){
            loadRecyclerViewTendances();
        } else{
            Toast.makeText(mActivity,"Aucune connexion",Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // ADAPTER SETTINGS ///
    private void setAdapter(){
        // The empty state is chosen from the list size before the adapter is built, so it reflects
        // the latest load.
        if (videos != null && videos.size() ==0){
            Glide.with(this).load((Integer) R.drawable.smiley_sad).into(smiley);
            noResultText.setText("Aucune vidéo");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else{
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }

        // A new adapter wraps the same videos list, so later additions to the list reach the
        // adapter through the notify calls.
        mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
            @Override
            public void startUserActivity(String userFirstName, String userLastName, int autorID) {

            }

            @Override
            public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video selectedvVideo) {

            }

            @Override
            public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video selectedVideo, String type) {

            }

            // Assumes the hosting activity is a MainActivity.
            @Override
            public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video selectedVideo) {
                ((MainActivity) mActivity).sendVideo(selectedVideo, false, false, 0, true);
            }

            @Override
            public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video selectedVideo) {

            }

            @Override
            public void reportVideo(String videoId) {
                // After a report succeeds, the spinner is shown and the whole list is reloaded.
                Video.reportVideo(mActivity, videoId, new Video.reportVideoListener() {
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
            public void shareVideoSmall(Video selectedVideo) {
                // Share view sized to one third of the screen height.
                Share.shareVideo(mActivity, selectedVideo, AppUtils.getScreenHeightWithContext(mActivity) / 3, null, null, null, null, 0, true);
            }

            @Override
            public void shareMatch(Video selectedVideo) {

            }

            @Override
            public void deleteVideo(Video selectedVideo) {

            }
        });
    }
}
