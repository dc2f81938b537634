/*
 * Shows the signed-in user's private videos in a paged, pull-to-refresh list that mixes videos
 * stored on the device with pages fetched from the server. Each resume subscribes to connectivity
 * changes and registers a receiver for "uploaded" broadcasts; onPause undoes both. The first
 * connected emission while no adapter exists triggers a full load, which puts local videos first
 * and then appends the first server page of 10, newest first. Reaching the end of the list appends
 * a placeholder row, fetches the next page and swaps the placeholder for the new items. Every
 * change to the videos list is followed by an index-based notify on the adapter, so list and
 * adapter must be changed together on the main thread.
 */
package fr.draroria.Activities.MainScreens.Account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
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

public class AccountPrivateFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private AccountAdapter mAdapter;
    private Handler mHandler;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView smiley;
    private RelativeLayout noresult;
    private TextView noResultText;
    private ProgressBar progressBarRecyclerView;
    private Activity mActivity;
    private int offset;
    /**
     * Index of the last requested server page: reset to 0 after each full load, incremented before
     * each load-more, and also handed to MainActivity when a private video is opened.
     */
    private int page;
    private LinearLayoutManager mLayoutManager;
    /**
     * Backing list for the adapter, holding local entries, remote entries and transient
     * placeholder rows of type 1 added during paging.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    private Disposable networkDisposable;
    /**
     * Root view kept across onCreateView calls, so views, list and adapter survive when the
     * fragment's view is recreated.
     */
    private View view;
    /**
     * Built once in onCreateView; registered in loadDatas on every resume and unregistered in
     * onPause.
     */
    private BroadcastReceiver uploadReceiver;

    public static AccountPrivateFragment create() {
        AccountPrivateFragment fragment = new AccountPrivateFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate and wire everything only on the first call; later calls return the cached view.
        if (view == null) {

            // Inflate the layout for this fragment

            View v = inflater.inflate(R.layout.recycler_view_fragment, container, false);
            view = v;
            progressBarRecyclerView = (ProgressBar)view.findViewById(R.id.progressBar);
            noresult = (RelativeLayout)view.findViewById(R.id.noResultLayout);
            noResultText = (TextView)view.findViewById(R.id.noResult1);
            smiley = (ImageView)view.findViewById(R.id.smiley);
            smiley.setVisibility(View.GONE);
            noresult.setVisibility(View.GONE);
            // RecyclerView node initialization
            mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            offset = 0;

            // Linear Layout Manager
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Optimize recyclerview
            mRecyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen item views attached, so scrolling back does not rebind
            // them.
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // Handling the pull-to-refresh
            mHandler = new Handler(Looper.getMainLooper());
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override

                public void onRefresh() {

                    // The refresh runs 500 ms after the swipe, on the main looper.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            refresh();

                        }

                    }, 500);

                }

            });
            // Once an upload finishes, swap the local entry for the uploaded video's remote data
            uploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The extra is expected to be a JSON array of objects with filename,
                    // streamURL, thumbnailURL, id and date; if parsing fails the array stays empty
                    // and nothing is updated.
                    String resultValue = intent.getStringExtra("resultValue");
                    JSONArray array = new JSONArray();
                    try {
                        array = new JSONArray(resultValue);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // The label lets "continue out" stop scanning the list after the first entry whose
                // name equals the filename, so each uploaded object updates at most one row. A
                // missing key throws inside the try, skipping only that object.
                out:
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject object = array.getJSONObject(i);
                            // Skipped until the adapter exists, because updateThumbnail notifies
                            // mAdapter.
                            if (mAdapter != null && videos.size() != 0) {
                                for (Video v : videos) {
                                    if (object.getString("filename").equals(v.getName())) {

                                        updateThumbnail(videos.indexOf(v), object.getString("streamURL"), object.getString("thumbnailURL"), object.getString("id"), object.getString("date"));
                                        continue out;
                                    }
                                }
                            }
                            ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

        } else {

            // A reused view may still be attached to the previous container; it is detached first,
            // because adding a view that already has a parent throws.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the subscription and receiver exist only while the fragment is
        // resumed.
        loadDatas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.safelyDispose(networkDisposable);
        unregisterReceiver();
    }

    public void loadDatas() {
        // ReactiveNetwork emits the current state and every later change, delivered on the main
        // thread. Loading starts only while connected and before the adapter exists, so
        // reconnecting after a successful load does not reload; repeated emissions before then may
        // schedule several loads, each cancelling the previous requests by tag.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(mActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {

                    @Override
                    public void accept(Connectivity connectivity) throws Exception {
                        if(connectivity.getState()== NetworkInfo.State.CONNECTED & mAdapter == null){
                            // A Handler without a looper binds to the current thread, which is the
                            // main thread here because of observeOn.
                            new android.os.Handler().postDelayed(new java.lang.Runnable() {
                                @Override
                                public void run() {
                                    loadRecyclerViewPrivate();
                                }
                            }, 100);
                        }
                    }
                });
        IntentFilter filter = new IntentFilter("uploaded");
        // The flag overload exists from API 33; RECEIVER_NOT_EXPORTED restricts delivery to
        // broadcasts sent from within this app.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            mActivity.registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(uploadReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onPause runs without a preceding loadDatas; that case is
        // ignored.
        try {
            mActivity.unregisterReceiver(uploadReceiver);
        }catch (IllegalArgumentException ignored){

        }
    }
    /**
     * Turns a local entry into a remote one in place: new stream and thumbnail URIs, server id and
     * date, isLocal false and type 11. The recycled view pool is cleared because the row's view
     * type may change, so a holder built for the old type must not be reused.
     */
    private void updateThumbnail(int index, String streamURL, String ThumbnailURL, String id, String date) {

        Video video = videos.get(index);
        video.setUri(Uri.parse(streamURL));
        video.setDate(date);
        video.setThumbnailUri(Uri.parse(ThumbnailURL));
        video.setNode_id(id);
        video.setIsLocal(false);
        video.setType(11);
        videos.set(index, video);
        mRecyclerView.getRecycledViewPool().clear();
        mAdapter.notifyItemChanged(index);

    }

    public void loadRecyclerViewPrivate() {
        // Cancelling both tagged requests keeps a late response from an earlier load or page from
        // appending to the list that is about to be cleared.
        AndroidNetworking.forceCancel("searchVideosPrivate");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        noresult.setVisibility(View.GONE);

        videos.clear();
        if (mAdapter != null) {
            // Paging is switched off while the list is rebuilt, so an empty list cannot trigger
            // onLoadMore.
            mAdapter.setMoreDataAvailable(false);

            mAdapter.notifyDataChanged();
        }
        ArrayList<Video> videos2 = User.getVideosPrivateLocalUser(mActivity);
        for (Video video : videos2
        ) {
            // Each local video is inserted at index 0, which reverses their order: local [A, B, C]
            // becomes [C, B, A] at the top of the list.
            videos.add(0, video);

        }
        // The spinner is shown only when there are no local videos to display meanwhile.
        if (videos.size() == 0) {
            progressBarRecyclerView.setVisibility(View.VISIBLE);
        }
        JSONObject datas = new JSONObject();
        JSONArray sort = new JSONArray();
        sort.put("date:desc");


        try {
            // First-page request: 10 items, sorted by date descending, filtered to the stored user
            // id; there is no page key, unlike in loadmoreVideoPrivate.
            datas.put("pageSize", 10);
            datas.put("sortBy", sort);
            datas.put("freemode", true);
            datas.put("authorID", AppSharedPreference.getUserId(mActivity));
            datas.put("avoidCache", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ;

        User.getPrivateVideosUser(datas, new User.getPrivateVideosUserListener() {
            @Override
            public void onResponse(ArrayList<Video> listVideos) {
                // The response can arrive after the fragment has been detached; its views are then
                // left untouched.
                if (isAdded()) {

                    if (listVideos.size() > 0) {
                        //load recyclerview
                        for (Video v : listVideos
                        ) {
                            // Drops server videos whose S3 URL matches the name of an entry
                            // already listed, such as a local copy of the same upload.
                            if (!isAlreadyAdded(v)) {
                                videos.add(v);

                            }


                        }


                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    // Shows or hides the empty state and creates the adapter on the first call
                    // only.
                    setAdapter();
                    page = 0;

                    mAdapter.setLoadMoreListener(new AccountAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Posted so the list and adapter change outside the scroll or layout
                            // pass that fired onLoadMore.
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppUtils.isNetworkAvailable(mActivity)) {
                                        page = page + 1;
                                        // Placeholder row of type 1 appended at the end;
                                        // loadmoreVideoPrivate removes the last entry when the
                                        // page arrives or fails.
                                        Video emptyVideo = new Video();
                                        emptyVideo.setType(1);
                                        videos.add(emptyVideo);
                                        mRecyclerView.getRecycledViewPool().clear();
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemInserted(videos.size() - 1);
                                        }
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadmoreVideoPrivate(page);
                                            }
                                        }, 500);


                                    } else {
                                        Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    });
                    // setAdapter has just created the adapter if needed, so this check always
                    // passes here.
                    if (mAdapter != null) {
                        mRecyclerView.setAdapter(mAdapter);

                    }

                    ;
                    // With a page size of 10, only a full page enables further paging: 10 results
                    // enable it, 7 disable it.
                    if (listVideos.size() > 9) {
                        mAdapter.setMoreDataAvailable(true);
                    } else {
                        mAdapter.setMoreDataAvailable(false);
                    }


                    mSwipeRefreshLayout.setRefreshing(false);
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(final String error) {
                // The callback's thread is not fixed, so view updates are posted to the main
                // looper.
                final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        mSwipeRefreshLayout.setRefreshing(false);
                        progressBarRecyclerView.setVisibility(View.GONE);


                    }

                });
            }
        });


    }

    /**
     * Loads the given page only when the list is non-empty and no pull-to-refresh is running;
     * otherwise paging is switched off.
     */
    private void loadmoreVideoPrivate(final int page) {

        if (videos.size() > 0 && !(mSwipeRefreshLayout.isRefreshing())) {
            AndroidNetworking.forceCancel("searchVideosPrivate");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");

            JSONObject datas = new JSONObject();
            JSONArray sort = new JSONArray();
            sort.put("date:desc");


            try {
                datas.put("pageSize", 10);
                datas.put("sortBy", sort);
                datas.put("freemode", true);
                datas.put("authorID", AppSharedPreference.getUserId(mActivity));
                datas.put("avoidCache", true);
                datas.put("page", page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ;

            User.getPrivateVideosUser(datas, new User.getPrivateVideosUserListener() {
                @Override
                public void onResponse(ArrayList<Video> listVideos) {

                    //load recyclerview
                    int position = videos.size();
                    // position is the list size before the new items are added, so position - 1 is
                    // the placeholder added in onLoadMore.
                    if (listVideos.size() > 0) {
                        for (Video v : listVideos
                        ) {

                            if (!isAlreadyAdded(v)) {
                                videos.add(v);
                            }

                        }
                        // Example: 10 items plus the placeholder gives position 11; 4 new videos
                        // bring the size to 15; removing index 10 leaves 14, and the range call
                        // gets start 10 and count 14 - 11 + 1 = 4. If every video was a duplicate,
                        // the count is 0.
                        videos.remove(position - 1);
                        mRecyclerView.getRecycledViewPool().clear();
                        mAdapter.notifyItemRemoved(position - 1);
                        mRecyclerView.getRecycledViewPool().clear();
                        mAdapter.CustomnotifyItemRangeinserted(position - 1, videos.size() - position + 1);

                    } else {
                        // An empty page ends paging and only removes the placeholder, when the
                        // list has one.
                        mAdapter.setMoreDataAvailable(false);
                        if (position > 0) {
                            videos.remove(position - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(position - 1);
                        }

                    }


                }

                @Override
                public void onError(final String error) {

                    final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            mSwipeRefreshLayout.setRefreshing(false);
                            progressBarRecyclerView.setVisibility(View.GONE);

                            try {
                                // Removes the last entry, normally the placeholder; on an empty
                                // list remove(-1) throws, and the catch ignores it.
                                int position = videos.size();
                                videos.remove(position - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(position - 1);
                            } catch (Exception error) {

                            }

                        }

                    });
                }
            });


        } else {
            // Without this, the adapter would keep calling onLoadMore for a load that is skipped.
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }

        }

    }

    /**
     * Compares the candidate's S3 URL with the name of every existing entry, skipping entries with
     * a null name; the loop never breaks early, so each check scans the whole list.
     */
    private boolean isAlreadyAdded(Video v) {
        int size = videos.size();
        boolean isadded = false;
        if (size > 0) {
            for (Video elt : videos
            ) {
                if (!(elt.getName() == null)) {
                    if (v.getUrlS3().equals(elt.getName())) {
                        isadded = true;
                    }
                }

            }

            return isadded;
        } else {

            return false;
        }


    }


    /**
     * Shared by pull-to-refresh: reloads when online, otherwise shows a toast and stops the
     * refresh spinner itself, since no load will stop it.
     */
    public void refresh() {


        if (AppUtils.isNetworkAvailable(mActivity)) {
            loadRecyclerViewPrivate();
        } else {
            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }


    /**
     * Shows the empty-state smiley and text when the list is empty, otherwise hides them. The
     * adapter is created only once, with the fragment's videos list, so later calls only change
     * the empty-state visibility. Of the adapter callbacks, only the private-video, share and
     * delete ones have bodies.
     */
    private void setAdapter() {

        if (videos != null && videos.size() == 0) {
            Glide.with(this).load(R.drawable.smiley_glass).into(smiley);
            noResultText.setText("Tu n’as filmé aucun SKILL!\n\nEntraîne-toi et découvre l'Effet Flashback !");
            noresult.setVisibility(View.VISIBLE);
            smiley.setVisibility(View.VISIBLE);
        } else {
            noresult.setVisibility(View.GONE);
            smiley.setVisibility(View.GONE);
        }
        if (mAdapter == null) {
            mAdapter = new AccountAdapter(mActivity, videos, new AccountAdapter.InterfaceAdapter() {
                @Override
                public void startVideoActivity(AccountAdapter.ViewHolder holder, int position, Video video) {

                }

                @Override
                public void startVideoPrivateActivity(AccountAdapter.ViewHolder holder, int position, Video video) {
                    ((MainActivity)mActivity).sendPrivateVideo(videos,video, 3,page);
                }

                @Override
                public void startVideoMatchActivity(AccountAdapter.ViewHolder holder, int position, Video video, String id) {

                }

                @Override
                public void startClubActivity(AccountAdapter.ViewHolder holder, int position, Video video) {

                }

                @Override
                public void startUserActivity(String id, String name, int type) {

                }

                @Override
                public void shareMatch(Video video) {

                }

                @Override
                public void shareVideoSmall(Video video) {
                    // The share call gets a third of the screen height plus fixed null and zero
                    // arguments.
                    Share.shareVideo(mActivity, video, AppUtils.getScreenHeightWithContext(mActivity) / 3, null, null, null, null, 0,true);

                }

                @Override
                public void deleteVideo(Video video) {
                    // Deletion gets the list and the RecyclerView along with the video; only a
                    // failure is reported here, by a toast.
                    Video.deleteVideo(video, videos, mRecyclerView, mActivity, new Video.deleteVideoListener() {
                        @Override
                        public void onResponse() {

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                        }
                    });

                }

                @Override
                public void reportVideo(String id) {

                }

            });
        }

    }


}
