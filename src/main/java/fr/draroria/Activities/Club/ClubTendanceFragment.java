/*
 * Shows one club's videos, filtered to three video types and sorted by popularity, in a
 * RecyclerView that grows page by page as the user scrolls. Each resume subscribes to connectivity
 * changes, and the first connected event loads page one if no adapter exists yet; swipe-to-refresh
 * and a successful report also reload page one. Scrolling to the end appends a type-1 loading row,
 * and the next page's response replaces that row with type-10 video rows. The fragment owns the
 * videos list and the page counter, and tells the adapter which positions changed after each edit.
 * The connectivity subscription is opened in onResume and disposed in onPause.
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
 * The inflated view is cached in a field, so when the fragment's view is recreated the same view,
 * list and adapter are reused instead of being rebuilt.
 */
public class ClubTendanceFragment extends Fragment{
    /**
     * Index of the last page asked for by load-more; it is reset to 0 after each first-page load
     * and incremented before each request, so the first load-more asks for page 1.
     */
    private int page;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows shown by the adapter: type 10 marks a real video and type 1 the temporary loading row,
     * which is only ever at the end.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * Stays null until the first response arrives, and loadDatas uses that null to decide whether
     * the initial load still has to run.
     */
    private SearchVideosAdapter mAdapter;
    private ImageView smiley;
    private TextView noresultText;
    private RelativeLayout noresult;
    /**
     * Bound to the main looper, so the delayed refresh and load-more runnables run on the UI
     * thread.
     */
    private Handler mHandler;
    private View view;
    /**
     * Set in onAttach, which runs before onCreateView, so it is already available as the context
     * for colors, layout managers, toasts and Glide.
     */
    private Activity mActivity;
    private ProgressBar progressBarRecyclerView;
    /**
     * Read once from the fragment arguments and sent as "clubID" with every request.
     */
    private String clubID;
    private Disposable networkDisposable;

    /**
     * No arguments are set here, but onCreateView reads "clubID" from getArguments(), so the
     * caller must supply an arguments bundle before the view is created.
     */
    public static ClubTendanceFragment create() {
        return new ClubTendanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring happen only on the first call; later calls return the same view,
        // with its listeners and adapter still attached.
        if(view == null){
            view = inflater.inflate(R.layout.recycler_view_fragment, container, false);
            clubID = getArguments().getString("clubID");
            progressBarRecyclerView = view.findViewById(R.id.progressBar);
            noresult = view.findViewById(R.id.noResultLayout);
            noresult.setVisibility(View.GONE);
            noresultText = view.findViewById(R.id.noResult1);
            smiley = view.findViewById(R.id.smiley);
            // MULTIPLY tints the smiley toward dark_blue, keeping its transparent areas
            // transparent.
            smiley.setColorFilter(ContextCompat.getColor(mActivity, R.color.dark_blue), PorterDuff.Mode.MULTIPLY);
            smiley.setVisibility(View.GONE);
            mRecyclerView = view.findViewById(R.id.recycler_view);
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen row views ready, so scrolling back does not rebind them.
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mHandler = new Handler(Looper.getMainLooper());

            mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The reload is delayed by 500 ms on the main thread, and the spinner keeps
                    // showing until the request completes.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 500);
                }
            });
        }else{
            // Reusing the cached view: detach it from its previous parent first
            ViewGroup parent = (ViewGroup) view.getParent();
            // A View can have only one parent, and returning a view that is still attached would
            // make the new container throw IllegalStateException when adding it.
            if(parent != null){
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

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes again on every resume, which matches the dispose in onPause so only one
        // subscription is live at a time.
        loadDatas();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory image cache for the whole app, not only this fragment's images.
        Glide.get(mActivity).clearMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        Glide.get(mActivity).clearMemory();
        AppUtils.safelyDispose(networkDisposable);
    }

    public void loadDatas(){
        // Connectivity changes are observed on an IO thread and delivered on the main thread, so
        // the consumer may touch views directly.
        networkDisposable = ReactiveNetwork.
                observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        if(connectivity.getState() ==  NetworkInfo.State.CONNECTED){
                            // Only the first connected event loads data; once the adapter exists,
                            // later reconnects do nothing, and refreshing is left to swipe or
                            // report.
                            if(mAdapter == null){
                                // The no-argument Handler uses the current thread's looper, which
                                // is the main one here because of observeOn.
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

    public void loadRecyclerViewTendances(){
        // Cancels any pending requests under these tags before a fresh first-page load starts.
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        AndroidNetworking.forceCancel("searchVideos");
        noresult.setVisibility(View.GONE);
        progressBarRecyclerView.setVisibility(View.VISIBLE);
        // The rows are emptied and the adapter is told right away, so old results disappear while
        // the progress bar is visible.
        videos.clear();
        if(mAdapter != null){
            mAdapter.notifyDataChanged();
        }
        // First-page body: 10 per page, freemode off, the three types, popularity descending, this
        // club; it has no "page" key, unlike load-more requests.
        JSONObject params = new JSONObject();
        JSONArray typedevideos = new JSONArray();
        typedevideos.put("wow");
        typedevideos.put("point");
        typedevideos.put("fail");
        JSONArray tris = new JSONArray();
        tris.put("popularity:desc");
        try {
            params.put("pageSize",10);
            params.put("freemode",false);
            params.put("sortBy",tris);
            params.put("types",typedevideos);
            params.put("clubID",clubID);
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the request is still sent with
            // whatever keys were added.
            e.printStackTrace();
        }
        Video.getVideos(params, new Video.getVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> listModels) {
                // The response can arrive after the fragment is detached, when its views and
                // activity must not be touched, so it is then ignored.
                if(isAdded()){
                    if(listModels.size() > 0){
                        for(Video video : listModels){
                            video.setType(10);
                            videos.add(video);
                        }
                    }else{
                        noresult.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    setAdapter();
                    // Reset after every first-page load, so after a refresh the next load-more
                    // asks for page 1 again.
                    page = 0;
                    // Set again on every first-page load, replacing the listener from the previous
                    // load.
                    mAdapter.setLoadMoreListener(new SearchVideosAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // The list change is posted to run later on the main thread instead of
                            // inside the adapter's own callback.
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if( AppUtils.isNetworkAvailable(mActivity) ){
                                        // The field is read again when the delayed runnable runs,
                                        // so loadmoreVideo gets the value as incremented here.
                                        page += 1;
                                        // Placeholder item shown as a loading row
                                        Video video = new Video();
                                        video.setType(1);
                                        videos.add(video);
                                        // Cleared so rows recycled for the other view type are not
                                        // reused for the new loading row.
                                        mRecyclerView.getRecycledViewPool().clear();
                                        if(mAdapter != null){
                                            mAdapter.notifyItemInserted(videos.size() - 1);
                                        }
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadmoreVideo(page);
                                            }
                                        }, 500);
                                    }else{
                                        Toast.makeText(mActivity, "Aucune connexion",Toast.LENGTH_LONG).show();
                                    }
                                }

                            });

                        }
                    });
                    if(mAdapter != null){
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    // A full page (10 or more, tested as more than 9) means another page may
                    // exist; a shorter page is treated as the last.
                    if(listModels.size() > 9){
                        mAdapter.setMoreDataAvailable(true);
                    }else{
                        mAdapter.setMoreDataAvailable(false);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(final String error) {
                // UI updates are posted to the main looper, whatever thread delivers the error.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard",
                                Toast.LENGTH_LONG).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void loadmoreVideo(int page){
        // Skips the request while the list is empty or a swipe refresh is running, since that
        // refresh clears the list, and stops further load-more calls instead.
        if(videos.size() > 0 && !mSwipeRefreshLayout.isRefreshing()){
            AndroidNetworking.forceCancel("searchMatchesWithVideos");
            AndroidNetworking.forceCancel("searchVideos");
            JSONObject params = new JSONObject();
            JSONArray typedevideos = new JSONArray();
            typedevideos.put("wow");
            typedevideos.put("point");
            typedevideos.put("fail");
            JSONArray tris = new JSONArray();
            tris.put("popularity:desc");
            try {
                params.put("pageSize",10);
                params.put("freemode",false);
                params.put("sortBy",tris);
                params.put("types",typedevideos);
                params.put("clubID",clubID);
                // Unlike the first-page body, this one names the page, counted from 0 for the
                // first page, so the first load-more asks for page 1.
                params.put("page",page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Video.getVideos(params, new Video.getVideosListener() {
                @Override
                public void onResponse(ArrayList<Video> listModels) {
                    // Same detach guard as the first-page load; the loading row is then left in
                    // place.
                    if(isAdded()){
                        if( videos.size() > 0){
                            // The size still counts the loading row, so index - 1 is that row's
                            // position.
                            int index = videos.size();
                            if(listModels.size() > 0){
                                for(Video video : listModels){
                                    video.setType(10);
                                    videos.add(video);
                                }
                                // The new rows were appended after the loading row; removing it
                                // shifts them down by one, so they start at index - 1.
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                // With 10 rows plus the loading row, index is 11; after ten more
                                // arrive and the loading row is removed the list holds 20, so this
                                // call receives 10 and 10.
                                mAdapter.CustomnotifyItemRangeinserted(index - 1, videos.size() - index + 1);
                            }else{
                                // An empty page ends paging, and only the loading row is taken
                                // away.
                                mAdapter.setMoreDataAvailable(false);
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                            }
                        }
                    }

                }

                @Override
                public void onError(final String error) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard",
                                    Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);
                            // Removes the last row, which is the loading row added before this
                            // request.
                            int index = videos.size();
                            if(index > 0){
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                            }
                        }
                    });
                }
            });
        }else{
            // Both mAdapter and mSwipeRefreshLayout are non-null here; only the load-more listener
            // reaches this method, after both are set.
            if(mAdapter != null){
                mAdapter.setMoreDataAvailable(false);
            }
        }
    }

    private void refresh(){
        // Without a network the spinner is stopped at once and the current rows stay in place.
        if( AppUtils.isNetworkAvailable(mActivity) ){
            loadRecyclerViewTendances();
        }else{
            Toast.makeText(mActivity, "Aucune connexion",Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setAdapter(){
        // An empty list shows the no-result layout with the winking smiley and an invitation text;
        // any other list hides both.
        if(videos != null && videos.size() == 0){
            Glide.with(this).load(R.drawable.smiley_wink).into(smiley);
            noresult.setVisibility(View.VISIBLE);
            noresultText.setText("Aucune vidéo filmée sur le club.\nEt si c’était toi le premier ?");
            smiley.setVisibility(View.VISIBLE);
        }else{
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }
        // Built once with the fragment's list; later loads only change the list and send notify
        // calls.
        if(mAdapter == null){
            mAdapter = new SearchVideosAdapter(mActivity, videos, new SearchVideosAdapter.InterfaceAdapter() {
                @Override
                public void startVideoActivity(SearchVideosAdapter.ViewHolder viewHolder, int position, Video video) {
                    ((MainActivity) mActivity).sendVideo(video, false, false,0,true);
                }

                @Override
                public void startVideoMatchActivity(SearchVideosAdapter.ViewHolder viewHolder, int position, Video video, String cote) {
                }

                @Override
                public void startClubActivity(SearchVideosAdapter.ViewHolder viewHolder, int position, Video video) {
                }

                @Override
                public void shareVideo(Video video) {
                    int height = AppUtils.getScreenHeightWithContext(mActivity);
                    // The share width is a third of the screen height, e.g. 1920 px tall gives
                    // 640.
                    int width = height / 3;
                    Share.shareVideo(mActivity, video, width, null, null,null,null,0,true);
                }

                @Override
                public void shareMatch(Video video) {
                }

                @Override
                public void loadMore(int position, ImageView imageView, ProgressBar progressBarVideo) {
                }

                @Override
                public void loadMoreMatch(int position, ImageView imageView, ProgressBar progressBarVideo) {
                }

                @Override
                public void reportVideo(String id) {
                    // After a successful report the spinner is shown and page one is reloaded, so
                    // the list is fetched again from the server.
                    Video.reportVideo(mActivity, id, new Video.reportVideoListener() {
                        @Override
                        public void onResponse() {
                            mSwipeRefreshLayout.setRefreshing(true);
                            refresh();
                        }

                        @Override
                        public void onError(String error) {
                            // The error message from the report call is shown to the user as it
                            // is, with no list reload.
                            Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }
}
