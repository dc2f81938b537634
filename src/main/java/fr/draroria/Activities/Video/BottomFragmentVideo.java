/*
 * Drives the list shown under the video player. It fills the shared videos list with typed rows: a
 * header copy of the playing video, numbered separator rows, summaries, match clips and popular
 * suggestions. That list goes to a single PlayerAdapter, and the selection moves when the host
 * asks for the previous or next clip. loadRecyclerView and loadRecyclerViewPrivate reset the list,
 * then chain asynchronous Video.getVideos calls whose callbacks append rows in a fixed order
 * before the adapter is attached. matchVideos holds a match's non-summary clips, of which
 * numberMatchVideosLoaded are already in videos. Paged load-more callbacks append the rest, and a
 * broadcast receiver rewrites rows in place when an upload finishes.
 */
package fr.draroria.Activities.Video;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.bumptech.glide.Glide;
import com.valdesekamdem.library.mdtoast.MDToast;

import fr.draroria.Activities.Comment.CommentActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.PlayerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Comment;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback casts mActivity to MainActivity, so this fragment only works inside that
 * activity. mActivity must be set by onAttach before onCreateView runs, because view setup already
 * loads icons through it.
 */
public class BottomFragmentVideo extends Fragment {
    private RelativeLayout barLayout;
    private TextView like_video_text, commentCount;
    /**
     * selectedPosition is an index into videos for the highlighted row, written by the load paths,
     * by previous/next navigation and by the adapter's play callbacks. currentMode holds the mode
     * passed to the last loadRecyclerView or loadRecyclerViewPrivate call. The code branches on
     * the values 0, 1, 2 and 3, and many paths skip their work when it is 0.
     */
    public int selectedPosition, currentMode;
    /**
     * setAdapter creates mAdapter only once and binds it to the videos list instance. videos is
     * cleared and refilled but never reassigned, so the adapter always reads the same list that
     * the load paths modify.
     */
    public PlayerAdapter mAdapter;
    private ImageView like_video, shareIcon, commentIcon, downloadIcon;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar progressBarRecyclerView;
    private RelativeLayout like_video_layout, share_video_layout, more_video_layout, comment_video_layout, download_video_layout;
    private Activity mActivity;
    private BroadcastReceiver uploadReceiver;
    /**
     * Row 0 of videos is always the header copy of the playing video, and row 1 is a separator.
     * Most scans here start at index 1 or 2 for that reason. matchVideos holds the clips of one
     * match, sorted or in server order, from which rows are copied into videos in batches.
     */
    public ArrayList<Video> videos = new ArrayList<>();
    public ArrayList<Video> matchVideos = new ArrayList<>();
    private Handler mHandler;
    /**
     * pageSuggestions counts suggestion pages requested from the adapter and is reset when mode 0
     * rebuilds the list. numberMatchVideosLoaded counts how many matchVideos entries are already
     * placed in videos. pageVideo is the last page requested by the paged suggestion or private
     * lists.
     */
    private int pageSuggestions = 0, numberMatchVideosLoaded, pageVideo = 0;
    private LinearSmoothScroller smoothScroller;
    /**
     * Only calculateSpeedPerPixel reads this value. Raising it slows every smooth scroll started
     * through smoothScroller.
     */
    private final float MILLISECONDS_PER_INCH = 100f;
    /**
     * Chosen in mode 0 from the number of played videos. loadmoreSuggestionsVideos reuses it, so
     * later suggestion pages keep the page size of the first request.
     */
    private int pageSize;

    public BottomFragmentVideo() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view lookups below depend on R.layout.video_fragment_bottom defining these ids. A
        // missing id would leave the field null and fail in initializeVideoInteracButton.
        View v = inflater.inflate(R.layout.video_fragment_bottom, container, false);
        barLayout = v.findViewById(R.id.video_bar);
        like_video = v.findViewById(R.id.like_video);
        like_video_layout = v.findViewById(R.id.like_video_layout);
        like_video_text = v.findViewById(R.id.like_video_text);
        share_video_layout = v.findViewById(R.id.share_video_layout);
        more_video_layout = v.findViewById(R.id.more_video_layout);
        download_video_layout = v.findViewById(R.id.download_video_layout);
        comment_video_layout = v.findViewById(R.id.comment_video_layout);
        commentCount = v.findViewById(R.id.comment_count);
        shareIcon = v.findViewById(R.id.share_video);
        commentIcon = v.findViewById(R.id.comment_video);
        downloadIcon = v.findViewById(R.id.download_video);

        // Glide loads the static drawables into the four action icons. This uses mActivity as
        // context, which onAttach has already set by this point in the lifecycle.
        Glide.with(mActivity).load(R.drawable.ic_share_green).into(shareIcon);
        Glide.with(mActivity).load(R.drawable.ic_comment).into(commentIcon);
        Glide.with(mActivity).load(R.drawable.ic_download).into(downloadIcon);
        Glide.with(mActivity).load(R.drawable.ic_submit).into(like_video);

        // The click listeners are attached only after every button layout has been looked up,
        // because the handlers reference those fields directly.
        initializeVideoInteracButton();

        progressBarRecyclerView = v.findViewById(R.id.progressBar);
        // The spinner stays hidden until a load path starts, and each load path hides it again
        // when it finishes or fails.
        progressBarRecyclerView.setVisibility(View.GONE);

        mRecyclerView = v.findViewById(R.id.recycler_videoFrag);
        mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // avoids re-measuring on every insert. Up to 20 off-screen rows are kept bound, and nested
        // scrolling is disabled so the list scrolls on its own.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // This main-looper handler is used by the delayed load-more step in loadMatchVideos, so
        // its runnable touches views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        // One scroller instance is reused by previous/next navigation and by the play callbacks.
        // SNAP_TO_START aligns the target row's top edge with the top of the list.
        smoothScroller = new LinearSmoothScroller(mActivity) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // LinearSmoothScroller treats this value as milliseconds per pixel. On a 480 dpi
                // screen it is 100 / 480 ≈ 0.21 ms per pixel, so a 1000 px scroll takes about 208
                // ms. On a 160 dpi screen the rate is 0.625 ms per pixel.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // The receiver is created here but registered only in loadVideos (mode 2) and
        // loadRecyclerViewPrivate, for the action "uploaded". Its extra "resultValue" carries a
        // JSON array of records with filename, streamURL, thumbnailURL, id and date.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra("resultValue");
                // Starting from an empty array means that text which does not parse as JSON leaves
                // the loop running zero times instead of failing.
                JSONArray response = new JSONArray();

                try {
                    response = new JSONArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject vid = response.getJSONObject(i);
                        // Nothing is updated before the adapter exists or while the list is empty,
                        // since updateThumbnail notifies mAdapter.
                        if (mAdapter != null && videos.size() != 0) {
                            int index = 0;
                            for (Video video : videos) {
                                // index > 1 skips rows 0 and 1, so the header copy of the playing
                                // video is never rewritten. Only the first later row whose name
                                // equals the uploaded filename is updated, and then the search
                                // stops.
                                if (index > 1 && vid.getString("filename").equals(video.getName())) {
                                    // The row's current list position is passed along with the
                                    // server's stream URL, thumbnail URL, new id, date and
                                    // filename. The row then switches from its local file to the
                                    // uploaded copy.
                                    updateThumbnail(videos.indexOf(video), video.getUri(), vid.getString("streamURL"), vid.getString("thumbnailURL"), vid.getString("id"), vid.getString("date"), vid.getString("filename"));
                                    break;
                                }
                                index++;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later method reaches the host through this stored reference, including the
        // listeners built in onCreateView.
        mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. The empty catch covers fragments that never ran a mode which registers
            // it.
            mActivity.unregisterReceiver(uploadReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initializeVideoInteracButton() {
        like_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays unclickable until one of the callbacks below runs, so repeated
                // taps cannot start overlapping like requests.
                like_video_layout.setClickable(false);
                // Sends the node id, match id and sport of whatever MainActivity reports as the
                // current video at tap time, not the video the buttons were last set up for.
                Video.likeVideo(mActivity, ((MainActivity) mActivity).getCurrentVideo().getNode_id(), ((MainActivity) mActivity).getCurrentVideo().getMatch_id(), ((MainActivity) mActivity).getCurrentVideo().getTypeSport(), new Video.likeVideoListener() {
                    @Override
                    public void goLike() {
                        // goLike shows the done icon with the text "Vidéo envoyée !". goUnlike
                        // restores the submit icon and "Proposer". Both apply the same dark blue
                        // tint.
                        Glide.with(mActivity).load(R.drawable.ic_done).into(like_video);
                        like_video.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue));
                        like_video_text.setText("Vidéo envoyée !");
                    }

                    @Override
                    public void goUnlike() {
                        Glide.with(mActivity).load(R.drawable.ic_submit).into(like_video);
                        like_video.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue));
                        like_video_text.setText("Proposer");
                    }

                    @Override
                    public void likeOnResponse() {
                        // Each of the three outcomes (like answered, unlike answered, error)
                        // re-enables the button, so no outcome leaves it locked.
                        like_video_layout.setClickable(true);
                    }

                    @Override
                    public void unlikeOnResponse() {
                        like_video_layout.setClickable(true);
                    }

                    @Override
                    public void onError() {
                        like_video_layout.setClickable(true);
                    }
                });
            }
        });
        // Delegates to the top fragment's shareVideo with currentMode, so the share behaviour can
        // differ by how the list was loaded.
        share_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) mActivity).topFragmentVideo.shareVideo(((MainActivity) mActivity).getCurrentVideo(), currentMode);
            }
        });
        more_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the more button, aligned right and styled like an
                // action overflow menu. The menu resource is chosen below before it is shown.
                final PopupMenu popup = new PopupMenu(mActivity, more_video_layout, Gravity.RIGHT,  R.attr.actionOverflowMenuStyle, 0);
                // With no current video, the tap does nothing and no popup is created or shown.
                if (((MainActivity) mActivity).getCurrentVideo() != null) {
                    // Only an m3u8 stream that has a non-empty match id gets the favourite and
                    // owner menus. Any other video, including an m3u8 stream without a match id,
                    // gets the in-progress menu.
                    if (((MainActivity) mActivity).getCurrentVideo().getUri().toString().contains("m3u8") && !((MainActivity) mActivity).getCurrentVideo().getMatch_id().equals("")) {
                        //MENU CONDITION
                        try {
                            // Stored favourites are read as a JSON array of objects. The video
                            // counts as a favourite when any object's "idVideo" equals the current
                            // node id.
                            JSONArray favVideos = new JSONArray(AppSharedPreference.retreiveFavUser(mActivity));
                            Boolean isfav = false;
                            for (int i = 0; i < favVideos.length(); i++) {
                                JSONObject videoJSON = favVideos.getJSONObject(i);
                                if (videoJSON.getString("idVideo").equals(((MainActivity) mActivity).getCurrentVideo().getNode_id())) {
                                    isfav = true;
                                    break;
                                }
                            }
                            if (isfav) {
                                // The owner menu needs all four conditions: author id equals the
                                // stored user id, action is non-null, action is not "summary", and
                                // currentMode is not 0. For example, in mode 0 your own
                                // non-summary clip gets the non-owner menu.
                                if (((MainActivity) mActivity).getCurrentVideo().getAuthorId() != null && ((MainActivity) mActivity).getCurrentVideo().getAuthorId().equals(AppSharedPreference.getUserId(mActivity)) && ((MainActivity) mActivity).getCurrentVideo().getAction() != null && !((MainActivity) mActivity).getCurrentVideo().getAction().equals("summary") && currentMode != 0) {
                                    //IS OWNER
                                    popup.inflate(R.menu.options_menu_video_owned_isfav_player);
                                } else if (((MainActivity) mActivity).getCurrentVideo().getAction() != null && !((MainActivity) mActivity).getCurrentVideo().getAction().equals("summary")) {
                                    //IS NOT OWNER
                                    popup.inflate(R.menu.options_menu_video_isfav_player);
                                } else {

                                    // Reached when the action is null or "summary", whoever the
                                    // author is.
                                    popup.inflate(R.menu.options_menu_video_isfav_issummary_player);
                                }
                            } else {
                                if (((MainActivity) mActivity).getCurrentVideo().getAuthorId() != null && ((MainActivity) mActivity).getCurrentVideo().getAuthorId().equals(AppSharedPreference.getUserId(mActivity)) && ((MainActivity) mActivity).getCurrentVideo().getAction() != null && !((MainActivity) mActivity).getCurrentVideo().getAction().equals("summary") && currentMode != 0) {
                                    //IS OWNER
                                    popup.inflate(R.menu.options_menu_video_owned_isnotfav_player);
                                } else if (((MainActivity) mActivity).getCurrentVideo().getAction() != null && !((MainActivity) mActivity).getCurrentVideo().getAction().equals("summary")) {
                                    //IS NOT OWNER
                                    popup.inflate(R.menu.options_menu_video_isnotfav_player);

                                } else {

                                    // Same split as the favourite branch above, using the menus
                                    // for videos that are not favourites.
                                    popup.inflate(R.menu.options_menu_video_isnotfav_issummary_player);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //IS UPLOAD IN PROGRESS
                        popup.inflate(R.menu.options_menu_video_user_inprogress);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Item ids that are not handled fall through with no effect. Returning
                            // false reports the click as not consumed.
                            switch (item.getItemId()) {
                                case R.id.delete_menu:
                                    ((MainActivity) mActivity).pauseVideoPlayer();
                                    // Video.deleteVideo receives the shared list and RecyclerView,
                                    // along with the current video. The response callback then
                                    // decides where playback goes next.
                                    Video.deleteVideo(((MainActivity) mActivity).getCurrentVideo(), videos, mRecyclerView, mActivity, new Video.deleteVideoListener() {
                                        @Override
                                        public void onResponse() {
                                            // isAdded guards against a response that arrives after
                                            // the fragment was detached, since the steps below
                                            // need mActivity and the adapter.
                                            if (isAdded()) {
                                                // In mode 0, nothing further happens after the
                                                // delete.
                                                if (mAdapter != null && currentMode != 0) {
                                                    // The check starts at selectedPosition - 1, so the
                                                    // search for a next row begins at selectedPosition
                                                    // itself. Example: selected row 6 is checked from 6
                                                    // onward. If a row is found, selectedPosition
                                                    // becomes 5, and loadNextMatchOrPrivateVideo then
                                                    // scans from 6.
                                                    if (hasNextMatchOrPrivateVideoUnitaire(selectedPosition - 1)) {
                                                        selectedPosition = selectedPosition - 1;
                                                        loadNextMatchOrPrivateVideo();
                                                    } else if (hasPreviousMatchOrPrivateVideoUnitaire(selectedPosition)) {
                                                        // Reached when no playable row remains from the
                                                        // selection onward but one exists above it.
                                                        loadPreviousMatchOrPrivateVideo();
                                                    } else {
                                                        // When no playable row remains, after 350 ms mode 3
                                                        // refreshes the private list, other modes refresh
                                                        // the match list, and the video drag view is closed.
                                                        new Handler().postDelayed(new Runnable() {
                                                            public void run() {
                                                                if (currentMode == 3) {
                                                                    ((MainActivity) mActivity).refreshAccountPrivateList();
                                                                } else {
                                                                    ((MainActivity) mActivity).refreshAccountMatchList();
                                                                }
                                                                ((MainActivity) mActivity).closeVideoDragView();
                                                            }
                                                        }, 350);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            // The toast is posted to the main looper so it is
                                            // shown on the UI thread, whichever thread calls
                                            // onError.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    });
                                    break;

                                case R.id.report_menu:
                                    ((MainActivity) mActivity).pauseVideoPlayer();
                                    // The player is paused, then the current node id is reported.
                                    // The listener shows the server's message on error.
                                    Video.reportVideo(mActivity, ((MainActivity) mActivity).getCurrentVideo().getNode_id(), new Video.reportVideoListener() {
                                        @Override
                                        public void onResponse() {
                                            MDToast.makeText(mActivity, "vidéo signalée", Toast.LENGTH_LONG, 1).show();
                                        }

                                        @Override
                                        public void onError(String message) {
                                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    break;

                                case R.id.fav_menu:
                                    // Both the favourite and unfavourite responses only dismiss
                                    // the popup. Errors are ignored and leave the popup open.
                                    Video.favVideo(mActivity, ((MainActivity) mActivity).getCurrentVideo().getNode_id(), new Video.favVideoListener() {

                                        @Override
                                        public void favOnResponse() {
                                            popup.dismiss();
                                        }

                                        @Override
                                        public void unfavOnResponse() {
                                            popup.dismiss();
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                                    break;
                            }
                            return false;
                        }
                    });
                    // Shown for every menu choice above, after its listener is set.
                    popup.show();
                }
            }
        });
        comment_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current video travels as the "video" extra. The activity starts
                // CommentActivity with request code 800, so the result is delivered to the
                // activity rather than to this fragment's onActivityResult.
                Intent commentIntent = new Intent(mActivity, CommentActivity.class);
                commentIntent.putExtra("video", ((MainActivity) mActivity).getCurrentVideo());
                mActivity.startActivityForResult(commentIntent, 800);
            }
        });
        download_video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download needs write access to external storage. Once granted, the download
                // uses the current video's match id, node id, author id and date.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // Permission has already been granted
                    Video.downloadVideo(((MainActivity) mActivity).getCurrentVideo().getMatch_id(), ((MainActivity) mActivity).getCurrentVideo().getNode_id(), ((MainActivity) mActivity).getCurrentVideo().getAuthorId(), ((MainActivity) mActivity).getCurrentVideo().getDate(), mActivity, false);
                } else {
                    // Runtime permission requests exist only from API 23 on. The answer arrives in
                    // onRequestPermissionsResult under request code 11, which repeats this
                    // download.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                11);
                    }
                }
            }
        });
    }

    /**
     * Sets which action buttons are visible and how they are arranged for the given video. The
     * like state, comment count and download rights are fetched or computed per call.
     */
    public void setActionButtons(Video video) {
        //SHOW BUTTONS
        if (video.getUri().toString().contains("m3u8")) {
            share_video_layout.setVisibility(View.VISIBLE);
            comment_video_layout.setVisibility(View.VISIBLE);

            //Load comments size
            Comment.getComments(new JSONObject(), video.getNode_id(), new Comment.getCommentsListener() {
                @Override
                public void onResponse(ArrayList<Comment> comments) {
                    commentCount.setText(String.valueOf(comments.size()));
                }

                @Override
                public void onError(String error) {

                }
            });

            //UPDATE LIKE
            if (video.getNode_id() != null) {
                // User.setUserLike updates the like icon and text for this node id and match id. A
                // video with a null node id keeps whatever like state was shown before.
                User.setUserLike(mActivity, like_video, like_video_text, video.getNode_id(), video.getMatch_id());
            }
            //UPDATE DOWNLOAD
            if (video.getAuthorId() != null && video.getAction() != null && !video.getAction().equals("summary") && video.getAuthorId().equals(AppSharedPreference.getUserId(mActivity))) {
                download_video_layout.setVisibility(View.VISIBLE);
            } else {
                download_video_layout.setVisibility(View.GONE);
            }

            // When the video has a match id and its action is null or "summary", like is hidden
            // and share moves to the left edge: 67 dp wide with a 3 dp left margin. Otherwise
            // share sits right after like, with a −6 dp margin that pulls it toward it. The -1
            // passed to addRule is RelativeLayout.TRUE.
            if (!video.getMatch_id().equals("") && (video.getAction() == null || video.getAction().equals("summary"))) {
                like_video_layout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dptopx(67, mActivity), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(AppUtils.dptopx(3, mActivity), 0, 0, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                share_video_layout.setLayoutParams(params);
            } else {
                like_video_layout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dptopx(67, mActivity), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(-AppUtils.dptopx(6, mActivity), 0, 0, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                params.addRule(RelativeLayout.END_OF, R.id.like_video_layout);
                share_video_layout.setLayoutParams(params);
            }
        } else {
            like_video_layout.setVisibility(View.GONE);
            share_video_layout.setVisibility(View.GONE);
            comment_video_layout.setVisibility(View.GONE);
            download_video_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list for the given video. It clears the current rows, then after 500 ms runs
     * the request chain for the mode: mode 0 loads suggestions and maybe the match, mode 1 loads
     * all clips of the match, and mode 2 loads the user's own clips of the match. Mode 3 has no
     * case here, so only the clearing happens.
     */
    public void loadRecyclerView(Video video, boolean commentEnabled, boolean canceled, int mode) {
        currentMode = mode;

        // The click is posted so it runs after the button is laid out, which opens the comment
        // screen for the current video as soon as the list starts loading.
        if(commentEnabled){
            comment_video_layout.post(new Runnable() {
                @Override
                public void run() {
                    comment_video_layout.performClick();
                }
            });
        }

        // Unless the caller says the earlier requests were already canceled, requests tagged
        // "searchVideos" and "searchMatchesWithVideos" are force-cancelled. Their callbacks then
        // cannot append rows to the list being rebuilt.
        if (!canceled) {
            AndroidNetworking.forceCancel("searchVideos");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");

        }

        progressBarRecyclerView.setVisibility(View.VISIBLE);

        // The existing list instance is cleared rather than replaced, so mAdapter, which holds it,
        // sees the empty list after notifyDataChanged.
        if (videos != null && videos.size() != 0) {
            videos.clear();
        }
        if (mAdapter != null) {
            mAdapter.unSelectItem();
            mAdapter.notifyDataChanged();
        }

        // Modes 0 and 1 stop listening for uploads. Mode 2 registers the receiver again at the end
        // of loadVideos.
        if (currentMode == 0 || currentMode == 1) {
            //CLOSE THE CHANNEL IF NEW ASK IS FINISH
            try {
                mActivity.unregisterReceiver(uploadReceiver);
            } catch (Exception e) {

            }
        }
        // The switch reads the currentMode field when the runnable runs, not when it was posted.
        // If this method is called twice within 500 ms, both runnables use the later mode, each
        // with its own video argument.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                switch (currentMode) {
                    case 0:
                        //LOAD EVERYTHING
                        final JSONObject searchParams = new JSONObject();
                        JSONArray sort = new JSONArray();
                        sort.put("wow");
                        sort.put("point");
                        sort.put("fail");
                        JSONArray sort2 = new JSONArray();
                        sort2.put("popularity:desc");
                        pageSize = 10;
                        // Example: 22 played videos give a page size of 50, 7 to 21 give 25, and 6
                        // or fewer keep 10. A larger page leaves enough unplayed videos after the
                        // filter below.
                        if (((MainActivity) mActivity).getVideosPlayed().size() > 21) {
                            pageSize = 50;
                        } else if (((MainActivity) mActivity).getVideosPlayed().size() > 6) {
                            pageSize = 25;
                        }
                        try {
                            searchParams.put("sortBy", sort2);
                            searchParams.put("pageSize", pageSize);
                            searchParams.put("freemode", false);
                            searchParams.put("sportID", video.getTypeSport());
                            searchParams.put("types", sort);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Video.getVideos(searchParams, new Video.getVideosListener() {
                            @Override
                            public void onResponse(ArrayList<Video> response) {
                                if (isAdded()) {
                                    // The clone becomes row 0. It gets type 17 when the current
                                    // video has no match id and type 14 when it has one.
                                    Video currentVideo = ((MainActivity) mActivity).getCurrentVideo().clone();
                                    if (currentVideo.getMatch_id().equals("")) {
                                        currentVideo.setType(17);
                                    } else {
                                        currentVideo.setType(14);
                                    }
                                    videos.add(0, currentVideo);

                                    // A type 10 row goes between the header and the suggestions,
                                    // making it row 1.
                                    Video seperator = new Video();
                                    seperator.setType(10);
                                    videos.add(seperator);

                                    // Adds at most four suggestions that are not in the played
                                    // list, comparing by URI equality. Example: with 10 results
                                    // whose 2nd and 5th were played, results 1, 3, 4 and 6 are
                                    // added. index counts only added videos.
                                    int index = 0;
                                    for (Video nextvideo : response) {
                                        nextvideo.setType(0);
                                        Boolean isAlreadyPlayed = false;
                                        for (Video playedVideo : ((MainActivity) mActivity).getVideosPlayed()) {
                                            if (playedVideo.getUri().equals(nextvideo.getUri())) {
                                                isAlreadyPlayed = true;
                                            }
                                        }
                                        if (index < 4 && !isAlreadyPlayed) {
                                            videos.add(nextvideo);
                                            index++;
                                        }
                                    }
                                    // A type 3 row closes the suggestion block. loadMatchVideos,
                                    // if it runs, appends its rows after this one.
                                    Video loadmoreDefault = new Video();
                                    loadmoreDefault.setType(3);
                                    videos.add(loadmoreDefault);

                                    pageSuggestions = 0;

                                    // With no match id, the adapter is attached now with load-more
                                    // off. With a match id, loadMatchVideos appends the match rows
                                    // and attaches the adapter.
                                    if (((MainActivity) mActivity).getCurrentVideo().getMatch_id().equals("")) {

                                        setAdapter();
                                        mAdapter.setMoreDataAvailable(false);
                                        mRecyclerView.setAdapter(mAdapter);
                                        progressBarRecyclerView.setVisibility(View.GONE);
                                    } else {
                                        loadMatchVideos(video);
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                    }
                                });
                                progressBarRecyclerView.setVisibility(View.GONE);
                            }
                        });


                        break;

                    // Mode 2 fetches the current user's clips of this match, up to 300, oldest
                    // first. avoidCache asks for fresh results.
                    case 2:
                        if (matchVideos != null && matchVideos.size() != 0) {
                            matchVideos.clear();
                        }

                        JSONObject searchParams3 = new JSONObject();
                        JSONArray sort3 = new JSONArray();
                        sort3.put("date:asc");

                        try {
                            searchParams3.put("sortBy", sort3);
                            searchParams3.put("pageSize", 300);
                            searchParams3.put("freemode", false);
                            searchParams3.put("matchID", video.getMatch_id());
                            searchParams3.put("authorID", AppSharedPreference.getUserId(mActivity));
                            searchParams3.put("avoidCache", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Video.getVideos(searchParams3, new Video.getVideosListener() {

                            @Override
                            public void onResponse(ArrayList<Video> response) {
                                if (isAdded()) {
                                    if (response.size() > 0) {
                                        // Only the first summary in the response becomes the
                                        // header. If its URI differs from the passed video, it is
                                        // sent to the player in mode 2. Otherwise it becomes the
                                        // current video and the action buttons are refreshed. The
                                        // clone is typed 17 or 14 by match id.
                                        for (Video nextvideo : response) {
                                            if (nextvideo.getAction().equals("summary")) {
                                                Video summary2 = nextvideo.clone();
                                                if (!nextvideo.getUri().equals(video.getUri())) {
                                                    ((MainActivity) mActivity).sendVideo(summary2, false, false, 2,false);
                                                } else {
                                                    ((MainActivity) mActivity).setCurrentVideo(summary2);
                                                    setActionButtons(summary2);
                                                }
                                                if (summary2.getMatch_id().equals("")) {
                                                    summary2.setType(17);
                                                } else {
                                                    summary2.setType(14);
                                                }
                                                videos.add(summary2);
                                                break;
                                            }
                                        }
                                        // A single type 13 row is added when the response holds at
                                        // least one summary.
                                        for (Video nextvideo : response) {
                                            if (nextvideo.getAction().equals("summary")) {
                                                Video seperator = new Video();
                                                seperator.setType(13);
                                                videos.add(seperator);
                                                break;
                                            }
                                        }
                                        // Every summary, including the one already cloned into the
                                        // header, is appended as a type 6 row.
                                        for (Video nextvideo : response) {
                                            if (nextvideo.getAction().equals("summary")) {
                                                nextvideo.setType(6);
                                                videos.add(nextvideo);
                                            }
                                        }

                                        // Non-summary clips get a formatted dateTime from their
                                        // server date before they join matchVideos.
                                        for (Video nextvideo : response) {
                                            if (!nextvideo.getAction().equals("summary")) {
                                                //SAVE THE DATE IN SPECIFIC FORMAT
                                                nextvideo.setDateTime(AppUtils.getStringServerDateToDateFormat(nextvideo.getDate()));
                                                matchVideos.add(nextvideo);
                                            }
                                        }
                                    } else {
                                        // With no server clips, the header is a clone of the
                                        // passed video typed 24, and only local clips can fill
                                        // matchVideos below.
                                        Video summary0 = video.clone();
                                        summary0.setType(24);
                                        videos.add(summary0);
                                    }
                                    // Local clips of the same match get the club, competition,
                                    // place and logo details copied from the passed video, and
                                    // their dateTime is formatted from a millisecond date. A clip
                                    // is skipped when a row already has a urlS3 equal to its name,
                                    // which is the case once its upload has replaced it.
                                    for (Video localVideo : User.getVideosMatchesLocalUser(mActivity)) {
                                        if (localVideo.getMatch_id().equals(video.getMatch_id())) {
                                            localVideo.setClub1(video.getClub1());
                                            localVideo.setClub2(video.getClub2());
                                            localVideo.setClub1Id(video.getClub1Id());
                                            localVideo.setClub2Id(video.getClub2Id());
                                            localVideo.setCompetition(video.getCompetiton());
                                            localVideo.setLieu(video.getLieu());
                                            localVideo.setLogo1Uri(video.getLogo1Uri());
                                            localVideo.setLogo2Uri(video.getLogo2Uri());

                                            //SAVE THE DATE IN SPECIFIC FORMAT
                                            localVideo.setDateTime(AppUtils.getStringMillisToDateFormat(localVideo.getDate()));

                                            if (!isAlreadyAdded(localVideo, matchVideos)) {
                                                matchVideos.add(localVideo);
                                            }
                                        }
                                    }
                                    // A type 8 row separates the summaries from the match clips.
                                    Video seperator2 = new Video();
                                    seperator2.setType(8);
                                    videos.add(seperator2);

                                    //Sort the match videos
                                    Collections.sort(matchVideos);

                                    //SELECT HERE THE TYPE OF VIDEO
                                    numberMatchVideosLoaded = 0;
                                    // After matchVideos is sorted by Video's own ordering, the
                                    // first rows are typed by position, each with a local and a
                                    // server variant. A single clip gets 22 or 19, the first gets
                                    // 20 or 15, the last gets 21 or 16, and the others get 23 or
                                    // 5. Example: three server clips become 15, 5, 16.
                                    for (Video nextvideo : matchVideos) {
                                        if (matchVideos.size() == 1) {
                                            nextvideo.setType(nextvideo.isLocal() ? 22 : 19);
                                        } else if (numberMatchVideosLoaded == 0) {
                                            nextvideo.setType(nextvideo.isLocal() ? 20 : 15);
                                        } else {
                                            if (numberMatchVideosLoaded == matchVideos.size() - 1) {
                                                nextvideo.setType(nextvideo.isLocal() ? 21 : 16);

                                            } else {
                                                nextvideo.setType(nextvideo.isLocal() ? 23 : 5);
                                            }
                                        }
                                        videos.add(nextvideo);
                                        numberMatchVideosLoaded++;
                                        // Adding stops after all clips or after four, whichever
                                        // comes first. With exactly four clips the first test wins
                                        // and a type 18 row follows. With six clips, four are
                                        // added and a type 2 row carries the count "2" for the
                                        // hidden ones.
                                        if (numberMatchVideosLoaded == matchVideos.size()) {
                                            Video moreMatchVideos = new Video();
                                            moreMatchVideos.setType(18);
                                            videos.add(moreMatchVideos);
                                            break;
                                        } else if (numberMatchVideosLoaded == 4) {
                                            Video moreMatchVideos = new Video();
                                            moreMatchVideos.setVideoCount(String.valueOf(matchVideos.size() - 4));
                                            moreMatchVideos.setType(2);
                                            videos.add(moreMatchVideos);
                                            break;
                                        }
                                    }
                                    // loadVideos appends the suggestion block, selects the playing
                                    // clip and attaches the adapter. Before that call, nothing
                                    // from this response is visible.
                                    loadVideos(video);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                    }
                                });
                                progressBarRecyclerView.setVisibility(View.GONE);
                            }
                        });


                        break;

                    // Mode 1 fetches every author's clips of this match, with no local merge and
                    // no sorting, so server order is kept.
                    case 1:
                        if (matchVideos != null && matchVideos.size() != 0) {
                            matchVideos.clear();
                        }
                        JSONObject searchParams4 = new JSONObject();
                        JSONArray sort4 = new JSONArray();
                        sort4.put("date:asc");

                        try {
                            searchParams4.put("sortBy", sort4);
                            searchParams4.put("pageSize", 300);
                            searchParams4.put("freemode", false);
                            searchParams4.put("matchID", video.getMatch_id());
                            searchParams4.put("avoidCache", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Video.getVideos(searchParams4, new Video.getVideosListener() {

                            @Override
                            public void onResponse(ArrayList<Video> response) {
                                // When the response is empty or the fragment is detached, nothing
                                // is added and loadVideos is not called.
                                if (isAdded() && response.size() > 0) {
                                    // The header comes from the response entry with the same URI
                                    // as the passed video, whatever its action. It also becomes
                                    // the current video in MainActivity.
                                    for (Video nextvideo : response) {
                                        if (nextvideo.getUri().equals(video.getUri())) {
                                            Video summary = nextvideo.clone();
                                            ((MainActivity) mActivity).setCurrentVideo(summary);
                                            setActionButtons(summary);
                                            if (summary.getMatch_id().equals("")) {
                                                summary.setType(17);
                                            } else {
                                                summary.setType(14);
                                            }
                                            videos.add(summary);
                                            break;
                                        }
                                    }
                                    for (Video nextvideo : response) {
                                        if (nextvideo.getAction().equals("summary")) {
                                            Video seperator = new Video();
                                            seperator.setType(13);
                                            videos.add(seperator);
                                            break;
                                        }
                                    }
                                    for (Video nextvideo : response) {
                                        if (nextvideo.getAction().equals("summary")) {
                                            nextvideo.setType(6);
                                            videos.add(nextvideo);
                                        }
                                    }

                                    // In this mode, non-summary clips join matchVideos without a
                                    // formatted dateTime.
                                    for (Video nextvideo : response) {
                                        if (!nextvideo.getAction().equals("summary")) {
                                            matchVideos.add(nextvideo);
                                        }
                                    }
                                    Video seperator2 = new Video();
                                    seperator2.setType(8);
                                    videos.add(seperator2);

                                    numberMatchVideosLoaded = 0;
                                    // The rows are typed and limited the same way as in mode 2,
                                    // but only with server variants: 19, 15, 16 and 5.
                                    for (Video nextvideo : matchVideos) {
                                        if (matchVideos.size() == 1) {
                                            nextvideo.setType(19);
                                        } else if (numberMatchVideosLoaded == 0) {
                                            nextvideo.setType(15);
                                        } else {
                                            if (numberMatchVideosLoaded == matchVideos.size() - 1) {
                                                nextvideo.setType(16);

                                            } else {
                                                nextvideo.setType(5);
                                            }
                                        }
                                        videos.add(nextvideo);
                                        numberMatchVideosLoaded++;
                                        if (numberMatchVideosLoaded == matchVideos.size()) {
                                            Video moreMatchVideos = new Video();
                                            moreMatchVideos.setType(18);
                                            videos.add(moreMatchVideos);
                                            break;
                                        } else if (numberMatchVideosLoaded == 4) {
                                            Video moreMatchVideos = new Video();
                                            moreMatchVideos.setVideoCount(String.valueOf(matchVideos.size() - 4));
                                            moreMatchVideos.setType(2);
                                            videos.add(moreMatchVideos);
                                            break;
                                        }
                                    }
                                    loadVideos(video);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                    }
                                });
                                progressBarRecyclerView.setVisibility(View.GONE);
                            }
                        });


                        break;
                }
            }
        }, 500);
    }

    /**
     * Appends the match block after the mode 0 suggestions. It shows the first ten clips and
     * installs a load-more listener that adds ten more per page. It attaches the adapter and hides
     * the spinner in every outcome except errors, where only the spinner is hidden.
     */
    private void loadMatchVideos(Video video) {
        if (matchVideos != null && matchVideos.size() != 0) {
            matchVideos.clear();
        }

        JSONObject searchParams = new JSONObject();
        JSONArray sort = new JSONArray();
        sort.put("date:asc");

        try {
            searchParams.put("sortBy", sort);
            searchParams.put("pageSize", 300);
            searchParams.put("freemode", false);
            searchParams.put("matchID", video.getMatch_id());
            searchParams.put("avoidCache", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Video.getVideos(searchParams, new Video.getVideosListener() {

            @Override
            public void onResponse(ArrayList<Video> response) {
                if (isAdded() && response.size() > 0) {
                    // The passed video is cloned as a type 7 row that heads the match block.
                    Video summary = video.clone();
                    summary.setType(7);
                    videos.add(summary);
                    // A type 9 row is added once when any summary exists, then every summary
                    // follows as a type 6 row.
                    for (Video nextvideo : response) {
                        if (nextvideo.getAction().equals("summary")) {
                            Video seperator = new Video();
                            seperator.setType(9);
                            videos.add(seperator);
                            break;
                        }
                    }
                    for (Video nextvideo : response) {
                        if (nextvideo.getAction().equals("summary")) {
                            nextvideo.setType(6);
                            videos.add(nextvideo);
                        }
                    }
                    for (Video nextvideo : response) {
                        if (!nextvideo.getAction().equals("summary")) {
                            matchVideos.add(nextvideo);
                        }
                    }
                    Video seperator2 = new Video();
                    seperator2.setType(8);
                    videos.add(seperator2);

                    // Up to ten clips are added here. Index 0 is tested first, so a single clip
                    // gets type 15 rather than 16. Example: three clips become 15, 5, 16.
                    numberMatchVideosLoaded = 0;
                    for (Video nextvideo : matchVideos) {
                        if (numberMatchVideosLoaded == 0) {
                            nextvideo.setType(15);
                        } else {
                            if (numberMatchVideosLoaded == matchVideos.size() - 1) {
                                nextvideo.setType(16);
                            } else {
                                nextvideo.setType(5);
                            }
                        }
                        videos.add(nextvideo);
                        numberMatchVideosLoaded++;
                        if (numberMatchVideosLoaded == 10) {
                            break;
                        }
                    }
                    setAdapter();

                    // On load-more, a type 1 row (named loadmore) is appended and announced at
                    // once. The next batch is added after a post plus 500 ms on mHandler.
                    mAdapter.setLoadMoreListener(new PlayerAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Video loadmore = new Video();
                                    loadmore.setType(1);
                                    videos.add(loadmore);
                                    // The recycled view pool is cleared before each structural
                                    // notify here, so rows re-inflate for their new types instead
                                    // of reusing holders of another type.
                                    mRecyclerView.getRecycledViewPool().clear();
                                    mAdapter.notifyItemInserted(videos.size() - 1);

                                    mRecyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    // loadmoreIndex is read after the type 1 row was
                                                    // appended, so that row sits at loadmoreIndex - 1.
                                                    int loadmoreIndex = videos.size();
                                                    if (matchVideos.size() > numberMatchVideosLoaded) {
                                                        // Adds at most ten clips, marking the last clip of
                                                        // matchVideos as type 16. Example: 25 clips with 10
                                                        // loaded add indexes 10–19, and the count becomes
                                                        // 20. The next page adds 20–24, reaches the last
                                                        // clip, sets 25 and turns load-more off.
                                                        for (int i = numberMatchVideosLoaded; i < matchVideos.size(); i++) {
                                                            Video nextvideo = matchVideos.get(i);
                                                            if (i == matchVideos.size() - 1) {
                                                                nextvideo.setType(16);
                                                            } else {
                                                                nextvideo.setType(5);
                                                            }
                                                            videos.add(nextvideo);
                                                            if (i == numberMatchVideosLoaded + 9) {
                                                                numberMatchVideosLoaded = i + 1;
                                                                break;
                                                            }
                                                            if (i == matchVideos.size() - 1) {
                                                                numberMatchVideosLoaded = i + 1;
                                                                mAdapter.setMoreDataAvailable(false);
                                                                break;
                                                            }
                                                        }
                                                        // Removing the type 1 row shifts the new clips up by
                                                        // one. The range then starts at its old index and
                                                        // covers exactly the clips added: videos.size() −
                                                        // loadmoreIndex + 1.
                                                        if (loadmoreIndex > 0) {
                                                            videos.remove(loadmoreIndex - 1);
                                                            mRecyclerView.getRecycledViewPool().clear();
                                                            mAdapter.notifyItemRemoved(loadmoreIndex - 1);
                                                            mRecyclerView.getRecycledViewPool().clear();
                                                            mAdapter.CustomnotifyItemRangeinserted(loadmoreIndex - 1, videos.size() - loadmoreIndex + 1);
                                                        }
                                                    } else {
                                                        // No clips were left, so load-more is turned off and
                                                        // only the type 1 row is removed.
                                                        mAdapter.setMoreDataAvailable(false);
                                                        if (loadmoreIndex > 0) {
                                                            videos.remove(loadmoreIndex - 1);
                                                            mRecyclerView.getRecycledViewPool().clear();
                                                            mAdapter.notifyItemRemoved(loadmoreIndex - 1);
                                                        }
                                                    }
                                                }
                                            }, 500);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                // This runs even when the response was empty or the fragment detached, as long as
                // an adapter exists. Example: 25 clips with 10 shown leave load-more on.
                if (mAdapter != null) {
                    if (matchVideos.size() > numberMatchVideosLoaded) {
                        mAdapter.setMoreDataAvailable(true);
                    } else {
                        mAdapter.setMoreDataAvailable(false);
                    }
                    mRecyclerView.setAdapter(mAdapter);
                }
                progressBarRecyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
                progressBarRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends four popular clips of the video's sport. It then selects the playing clip, attaches
     * the adapter and sets up paging. Finally it registers or drops the upload receiver by mode.
     * No page parameter is sent, so this is the first page.
     */
    private void loadVideos(Video video) {
        JSONObject searchParams = new JSONObject();
        JSONArray sort = new JSONArray();
        sort.put("wow");
        sort.put("point");
        sort.put("fail");
        JSONArray sort2 = new JSONArray();
        sort2.put("popularity:desc");

        try {
            searchParams.put("sortBy", sort2);
            searchParams.put("pageSize", 4);
            searchParams.put("freemode", false);
            searchParams.put("sportID", video.getTypeSport());
            searchParams.put("types", sort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Video.getVideos(searchParams, new Video.getVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> response) {
                if (isAdded()) {
                    // A type 10 row precedes the suggestions, which are typed 0 and capped at
                    // four.
                    Video seperator = new Video();
                    seperator.setType(10);
                    videos.add(seperator);
                    int j = 0;
                    for (Video nextvideo : response) {
                        nextvideo.setType(0);
                        if (j < 4) {
                            videos.add(nextvideo);
                            j++;
                        }
                    }
                    setAdapter();
                    // pageVideo is reset because the load-more listener increments it before each
                    // request, so the first load-more asks for page 1.
                    pageVideo = 0;
                    mAdapter.setLoadMoreListener(new PlayerAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            mRecyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // When offline, only a toast is shown and no type 1 row is
                                    // added, so the adapter can ask again later.
                                    if (AppUtils.isNetworkAvailable(mActivity)) {
                                        pageVideo++;
                                        Video loadmore = new Video();
                                        loadmore.setType(1);
                                        videos.add(loadmore);
                                        mRecyclerView.getRecycledViewPool().clear();
                                        mAdapter.notifyItemInserted(videos.size() - 1);
                                        loadMoreVideos(video, pageVideo);
                                    } else {
                                        Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                    boolean match = true;
                    // The search starts at index 2 to skip the header rows, and stops before the
                    // last response.size() rows, which are the suggestions just appended. Example:
                    // 15 rows with 4 suggestions check indexes 2–10.
                    for (int i = 2; i < videos.size() - response.size(); i++) {
                        if (videos.get(i).getUri() != null && ((MainActivity) mActivity).getCurrentVideo().getUri().equals(videos.get(i).getUri())) {
                            selectedPosition = i;
                            mAdapter.selectItem(selectedPosition);
                            match = false;
                            break;
                        }
                    }
                    // If no shown row matches, the first type 2 row is expanded through
                    // loadmoreMatchvideos and the search continues from that index. k only bounds
                    // the number of steps. If nothing matches there either, selectedPosition ends
                    // at videos.size() with no selection.
                    if (match) {
                        for (int i = 2; i < videos.size(); i++) {
                            if (videos.get(i).getType() == 2) {
                                loadmoreMatchvideos(i);
                                selectedPosition = i;
                                for (int k = selectedPosition; k < videos.size(); k++) {
                                    if (videos.get(selectedPosition).getUri() != null && ((MainActivity) mActivity).getCurrentVideo().getUri().equals(videos.get(selectedPosition).getUri())) {
                                        mAdapter.selectItem(selectedPosition);
                                        break;
                                    }
                                    selectedPosition++;
                                }
                                break;
                            }
                        }
                    }
                    if (mAdapter != null) {
                        // A full page of four suggestions means more may exist, so load-more stays
                        // on. Three or fewer turn it off.
                        if (response.size() > 3) {
                            mAdapter.setMoreDataAvailable(true);
                        } else {
                            mAdapter.setMoreDataAvailable(false);
                        }
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    // Only mode 2 listens for finished uploads, since its list can hold local
                    // clips whose rows the receiver replaces.
                    if (currentMode == 2) {
                        try {
                            IntentFilter intentSFilter = new IntentFilter("uploaded");
                            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED,
                            // so only this app's own broadcasts reach it. Registration failures
                            // are ignored.
                            if (Build.VERSION.SDK_INT >= 33)
                                mActivity.registerReceiver(uploadReceiver, intentSFilter, Context.RECEIVER_NOT_EXPORTED);
                            else
                                mActivity.registerReceiver(uploadReceiver, intentSFilter);
                        } catch (Exception e) {

                        }
                    } else {
                        //CLOSE THE CHANNEL IF NEW ASK IS FINISH
                        try {
                            mActivity.unregisterReceiver(uploadReceiver);
                        } catch (Exception e) {

                        }
                    }
                    // For every mode except 0, the player's previous button shows only when a
                    // playable row exists above the selection.
                    if (currentMode != 0) {
                        if (hasPreviousMatchOrPrivateVideo(selectedPosition)) {
                            ((MainActivity) mActivity).showPreviousExoButton(true);
                        } else {
                            ((MainActivity) mActivity).showPreviousExoButton(false);
                        }
                    }
                    progressBarRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
                progressBarRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches one more page of four suggestions for the video's sport. The result replaces the
     * trailing type 1 row that the load-more listener appended before calling this method.
     */
    public void loadMoreVideos(Video video, int page) {
        JSONObject searchParams = new JSONObject();
        JSONArray sort = new JSONArray();
        sort.put("wow");
        sort.put("point");
        sort.put("fail");
        JSONArray sort2 = new JSONArray();
        sort2.put("popularity:desc");

        try {
            searchParams.put("sortBy", sort2);
            searchParams.put("pageSize", 4);
            searchParams.put("freemode", false);
            searchParams.put("sportID", video.getTypeSport());
            searchParams.put("types", sort);
            searchParams.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Video.getVideos(searchParams, new Video.getVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> response) {
                if (isAdded()) {
                    if (videos.size() > 0) {
                        // Example: 12 rows with the type 1 row at 11 and 4 results grow to 16.
                        // Removing row 11 leaves 15, and the range insert starts at 11 with 15 −
                        // 12 + 1 = 4 items.
                        int index = videos.size();
                        if (response.size() > 0) {
                            videos.addAll(response);
                            videos.remove(index - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(index - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.CustomnotifyItemRangeinserted(index - 1, videos.size() - index + 1);
                        } else {
                            // An empty page turns load-more off and removes only the type 1 row.
                            mAdapter.setMoreDataAvailable(false);
                            videos.remove(index - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(index - 1);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                // On failure, the last row (the type 1 row) is removed so the list does not keep a
                // loading row.
                int index = videos.size();
                if (index > 0) {
                    videos.remove(index - 1);
                    mRecyclerView.getRecycledViewPool().clear();
                    mAdapter.notifyItemRemoved(index - 1);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
                progressBarRecyclerView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Inserts another page of suggestions right at the tapped row's position, pushing that row
     * down. The chevron is hidden and the row's progress bar is shown until the answer arrives.
     * Tagged requests still in flight are cancelled first.
     */
    private void loadmoreSuggestionsVideos(int position, int pageNumber, ImageView chevronImage, ProgressBar progressBar) {
        chevronImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");

        final JSONObject searchParams = new JSONObject();
        JSONArray sort = new JSONArray();
        sort.put("wow");
        sort.put("point");
        sort.put("fail");
        JSONArray sort2 = new JSONArray();
        sort2.put("popularity:desc");
        try {
            searchParams.put("sortBy", sort2);
            searchParams.put("pageSize", pageSize);
            searchParams.put("page", pageNumber);
            searchParams.put("freemode", false);
            searchParams.put("sportID", ((MainActivity) mActivity).getCurrentVideo().getTypeSport());
            searchParams.put("types", sort);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Video.getVideos(searchParams, new Video.getVideosListener() {
            @Override
            public void onResponse(ArrayList<Video> response) {
                if (isAdded()) {
                    if (response.size() == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, "Aucune vidéo supplémentaire", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        int j = 0;
                        // Example: position 7 with 3 results inserts them at 7, 8 and 9. The
                        // tapped row moves to 10, which is position + response.size(), so that
                        // index is notified as changed.
                        for (int i = position - 1; i < response.size() + position - 1; i++) {
                            videos.add(i + 1, response.get(j));
                            if (mAdapter != null) {
                                mAdapter.notifyItemInserted(i + 1);
                            }
                            j++;
                        }
                        if (mAdapter != null) {
                            mAdapter.notifyItemChanged(position + response.size());
                        }
                        chevronImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    // The chevron and progress bar are restored after both an empty and a
                    // non-empty answer.
                    chevronImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(String error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                        chevronImage.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                    }
                });
            }
        });
    }


    /**
     * Inserts every remaining match clip at position, where the type 2 row sits, which pushes that
     * row down. Example: 7 clips with 4 loaded insert indexes 4–6 at position, position + 1 and
     * position + 2. The type 2 row moves to position + 3 and is replaced by a type 18 row.
     */
    private void loadmoreMatchvideos(int position) {
        if (numberMatchVideosLoaded < matchVideos.size()) {
            int j = 0;
            for (int i = numberMatchVideosLoaded; i < matchVideos.size(); i++) {
                Video nextvideo = matchVideos.get(i);
                if (i == matchVideos.size() - 1) {
                    // The last clip of matchVideos is typed 21 or 16, and every other clip 23 or
                    // 5, depending on whether it is local.
                    nextvideo.setType(nextvideo.isLocal() ? 21 : 16);
                } else {
                    nextvideo.setType(nextvideo.isLocal() ? 23 : 5);
                }
                videos.add(position + j, nextvideo);
                if (mAdapter != null) {
                    mAdapter.notifyItemInserted(position + j);
                }
                j++;

            }
            // Everything is now shown, so a later call with the same matchVideos does nothing.
            numberMatchVideosLoaded = matchVideos.size();

            // The shifted row is replaced only when an adapter exists. Without one, the type 2 row
            // stays after the inserted clips.
            if (mAdapter != null) {
                Video moreMatchVideos = new Video();
                moreMatchVideos.setType(18);
                videos.set(position + j, moreMatchVideos);
                mAdapter.notifyItemChanged(position + j);
            }
        }
    }

    /**
     * Builds the private list synchronously from clips the caller already fetched. It selects the
     * playing clip, attaches the adapter after a delay, then listens for upload results. pageNum
     * is the page those clips came from.
     */
    public void loadRecyclerViewPrivate(ArrayList<Video> videosFetched, Video video, int mode, int pageNum) {
        currentMode = mode;
        progressBarRecyclerView.setVisibility(View.VISIBLE);

        if (videos != null && videos.size() != 0) {
            videos.clear();
        }
        if (mAdapter != null) {
            mAdapter.unSelectItem();
            mAdapter.notifyDataChanged();
            // The adapter is detached so the list is not drawn while it is rebuilt. It is attached
            // again after 1000 ms below.
            mRecyclerView.setAdapter(null);
        }
        Video video1 = video.clone();
        // The header clone gets type 25 when local and 17 otherwise. A type 4 row follows, then
        // each fetched clip typed 12 when local and 11 otherwise.
        video1.setType(video.isLocal() ? 25 : 17);
        videos.add(video1);
        Video seperator = new Video();
        seperator.setType(4);
        videos.add(seperator);
        for (Video nextvideo : videosFetched) {
            nextvideo.setType(nextvideo.isLocal() ? 12 : 11);
            videos.add(nextvideo);
        }
        setAdapter();
        // Each load-more increments pageVideo before requesting, so the first one asks for pageNum
        // + 1.
        pageVideo = pageNum;
        mAdapter.setLoadMoreListener(new PlayerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable(mActivity)) {
                            pageVideo++;
                            Video loadmore = new Video();
                            loadmore.setType(1);
                            videos.add(loadmore);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemInserted(videos.size() - 1);
                            loadMorePrivateVideos(pageVideo);
                        } else {
                            Toast.makeText(mActivity, "Aucune connexion", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // The search starts at 2 to skip the header rows. When no row matches, selectedPosition
        // keeps its value from earlier loads.
        for (int i = 2; i < videos.size(); i++) {
            if (videos.get(i).getUri() != null && ((MainActivity) mActivity).getCurrentVideo().getUri().equals(videos.get(i).getUri())) {
                selectedPosition = i;
                mAdapter.selectItem(i);
                break;
            }
        }

        if (mAdapter != null) {
            // With two header rows, a count above 9 means at least eight clips were passed.
            // Example: 10 clips give 12 rows and load-more on, while 7 clips give 9 rows and
            // load-more off.
            if (videos.size() > 9) {
                mAdapter.setMoreDataAvailable(true);
            } else {
                mAdapter.setMoreDataAvailable(false);
            }
        }
        if (currentMode != 0) {
            if (hasPreviousMatchOrPrivateVideo(selectedPosition)) {
                ((MainActivity) mActivity).showPreviousExoButton(true);
            } else {
                ((MainActivity) mActivity).showPreviousExoButton(false);
            }
        }
        // After 1000 ms, the adapter is attached and the list is scrolled so the row before the
        // selection sits at the top with offset 0.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.setAdapter(mAdapter);
                        mLayoutManager.scrollToPositionWithOffset(selectedPosition - 1, 0);
                        progressBarRecyclerView.setVisibility(View.GONE);
                    }
                });
            }
        }, 1000);

        // Private lists always listen for "uploaded" broadcasts, so local rows can switch to their
        // uploaded copies.
        try {
            IntentFilter intentSFilter = new IntentFilter("uploaded");
            if (Build.VERSION.SDK_INT >= 33)
                mActivity.registerReceiver(uploadReceiver, intentSFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                mActivity.registerReceiver(uploadReceiver, intentSFilter);
        } catch (Exception e) {

        }
    }

    /**
     * Requests the next page of the user's own clips: ten per page, newest first, with freemode on
     * and the cache avoided. The result replaces the trailing type 1 row. With an empty list,
     * nothing is requested and load-more is turned off.
     */
    private void loadMorePrivateVideos(int pageNumber) {
        if (videos.size() > 0) {
            AndroidNetworking.forceCancel("searchVideosPrivate");
            AndroidNetworking.forceCancel("searchMatchesWithVideos");
            final JSONObject currentSearchParams = new JSONObject();
            JSONArray sort = new JSONArray();

            sort.put("date:desc");

            try {
                currentSearchParams.put("pageSize", 10);
                currentSearchParams.put("sortBy", sort);
                currentSearchParams.put("freemode", true);
                currentSearchParams.put("authorID", AppSharedPreference.getUserId(mActivity));
                currentSearchParams.put("avoidCache", true);
                currentSearchParams.put("page", pageNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            User.getPrivateVideosUser(currentSearchParams, new User.getPrivateVideosUserListener() {
                @Override
                public void onResponse(ArrayList<Video> videosfetched) {
                    if (isAdded()) {
                        if (videos.size() > 0) {
                            // Fetched clips whose name matches a row's urlS3 are skipped. The
                            // range count is computed from the final size, so it covers only the
                            // clips actually added.
                            int index = videos.size();
                            if (videosfetched.size() > 0) {
                                for (Video nextvideo : videosfetched) {
                                    if (!isAlreadyAdded(nextvideo, videos)) {
                                        videos.add(nextvideo);
                                    }
                                }
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.CustomnotifyItemRangeinserted(index - 1, videos.size() - index + 1);
                            } else {
                                // An empty page turns load-more off and removes only the type 1
                                // row.
                                mAdapter.setMoreDataAvailable(false);
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                            }
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // On the UI thread, the toast is shown, the spinner hidden and the last row
                    // removed. The try absorbs the exception that remove(-1) throws when the list
                    // is already empty.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                            progressBarRecyclerView.setVisibility(View.GONE);
                            try {
                                int index = videos.size();
                                videos.remove(index - 1);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(index - 1);
                            } catch (Exception e) {

                            }

                        }
                    });
                }
            });
        } else {
            if (mAdapter != null) {
                mAdapter.setMoreDataAvailable(false);
            }
        }
    }

    /**
     * Moves the selection to the nearest playable row above it. It copies that clip into the
     * header and sends it to the player in mode 1. Nothing happens when there is no adapter, the
     * list is empty, or no playable row exists above.
     */
    public void loadPreviousMatchOrPrivateVideo() {
        if (mAdapter != null && videos != null && videos.size() != 0) {
            boolean continueIteration = false;
            for (int i = selectedPosition - 1; i > 0; i--) {
                // Types 5, 6, 15, 16, 19, 20, 21, 22, 23, 11 and 12 count as playable here. The
                // loop stops at index 1, so the header at 0 is never selected.
                if (videos.get(i).getType() == 5 || videos.get(i).getType() == 6 || videos.get(i).getType() == 15 || videos.get(i).getType() == 16 || videos.get(i).getType() == 19 || videos.get(i).getType() == 23 || videos.get(i).getType() == 20 || videos.get(i).getType() == 21 || videos.get(i).getType() == 22 || videos.get(i).getType() == 12 || videos.get(i).getType() == 11) {
                    selectedPosition = i;
                    continueIteration = true;
                    break;
                }
            }
            if (continueIteration) {
                mAdapter.selectItem(selectedPosition);
                // The first row with the same URI is cloned into row 0. An m3u8 stream becomes 17
                // without a match id and 14 with one. Any other URI becomes 25 without a match id
                // and 24 with one.
                for (Video nextvideo : videos) {
                    if (nextvideo.getUri() != null && nextvideo.getUri().equals(videos.get(selectedPosition).getUri())) {
                        Video summary = nextvideo.clone();
                        if (summary.getUri().toString().contains("m3u8")) {
                            if (summary.getMatch_id().equals("")) {
                                summary.setType(17);
                            } else {
                                summary.setType(14);
                            }
                        } else {
                            if (summary.getMatch_id().equals("")) {
                                summary.setType(25);
                            } else {
                                summary.setType(24);
                            }
                        }
                        videos.set(0, summary);
                        break;
                    }
                }
                mAdapter.notifyItemChanged(0);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Targeting selectedPosition − 1 with SNAP_TO_START leaves the row above
                        // the selection at the top, so the selected row shows just under it.
                        smoothScroller.setTargetPosition(selectedPosition - 1);
                        mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    }
                });

                ((MainActivity) mActivity).sendVideo(videos.get(selectedPosition), false, false, 1,false);

            }
        }
    }

    /**
     * Moves the selection to the nearest playable row below it. The scan can also expand hidden
     * match clips or jump past the match block. The chosen clip is copied into the header and sent
     * to the player in mode 1.
     */
    public void loadNextMatchOrPrivateVideo() {
        if (mAdapter != null && videos != null && videos.size() != 0) {
            boolean continueIteration = false;
            for (int i = selectedPosition + 1; i < videos.size(); i++) {
                if (videos.get(i).getType() == 5 || videos.get(i).getType() == 6 || videos.get(i).getType() == 15 || videos.get(i).getType() == 16 || videos.get(i).getType() == 19 || videos.get(i).getType() == 23 || videos.get(i).getType() == 20 || videos.get(i).getType() == 21 || videos.get(i).getType() == 22 || videos.get(i).getType() == 12 || videos.get(i).getType() == 11) {
                    selectedPosition = i;
                    continueIteration = true;
                    break;
                }
                // At a type 2 row, the hidden clips are inserted at that index, so index i now
                // holds the first of them, and that clip is selected.
                if (videos.get(i).getType() == 2) {
                    loadmoreMatchvideos(i);
                    selectedPosition = i;
                    continueIteration = true;
                    break;
                }
                // At a type 18 row, the clip two rows further on is played in mode 0 without
                // moving the selection, and the scan ends. Example: a type 18 row at 12 plays row
                // 14, or nothing when the list has 14 rows or fewer.
                if (videos.get(i).getType() == 18) {
                    if (i + 2 < videos.size()) {
                        ((MainActivity) mActivity).sendVideo(videos.get(i+2), false, false,0,true);
                    }
                    break;
                }
            }
            if (continueIteration) {
                mAdapter.selectItem(selectedPosition);
                for (Video nextvideo : videos) {
                    if (nextvideo.getUri() != null && nextvideo.getUri().equals(videos.get(selectedPosition).getUri())) {
                        Video summary = nextvideo.clone();

                        if (summary.getUri().toString().contains("m3u8")) {
                            if (summary.getMatch_id().equals("")) {
                                summary.setType(17);
                            } else {
                                summary.setType(14);
                            }
                        } else {
                            if (summary.getMatch_id().equals("")) {
                                summary.setType(25);
                            } else {
                                summary.setType(24);
                            }
                        }
                        videos.set(0, summary);
                        break;
                    }
                }
                mAdapter.notifyItemChanged(0);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScroller.setTargetPosition(selectedPosition - 1);
                        mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    }
                });

                ((MainActivity) mActivity).sendVideo(videos.get(selectedPosition), false, false, 1,false);
            }
        }
    }

    /**
     * Rewrites the row at index to point at the uploaded copy: stream URI, date, thumbnail, node
     * id and urlS3 from the broadcast, with isLocal set to false. Locks are taken as matchVideos
     * then videos. Code that needs both has to take them in that order to avoid a deadlock.
     */
    private void updateThumbnail(int index, Uri videoUri, String videoURI, String thumbnail, String newNodeId, String dataVideo, String fileName) {
        synchronized (matchVideos) {
            synchronized (videos) {
                Video nextVideo = videos.get(index);
                nextVideo.setUri(Uri.parse(videoURI));
                nextVideo.setDate(dataVideo);
                nextVideo.setThumbnailUri(Uri.parse(thumbnail));
                nextVideo.setNode_id(newNodeId);
                nextVideo.setIsLocal(false);
                nextVideo.setUrlS3(fileName);

                // Each local variant type becomes the type the same slot gets when isLocal is
                // false: 12→11, 20→15, 21→16, 22→19, 23→5. Other types are unchanged.
                switch (nextVideo.getType()) {
                    case 12:
                        nextVideo.setType(11);
                        break;
                    case 20:
                        nextVideo.setType(15);
                        break;
                    case 21:
                        nextVideo.setType(16);
                        break;
                    case 22:
                        nextVideo.setType(19);
                        break;
                    case 23:
                        nextVideo.setType(5);
                        break;
                }
                videos.set(index, nextVideo);
                // The pool is cleared before notifying, so the row is re-inflated for its new type
                // rather than reusing a holder of the old type.
                mRecyclerView.getRecycledViewPool().clear();
                mAdapter.notifyItemChanged(index);
            }

        }
    }

    /**
     * Matches by comparing each entry's urlS3 with the candidate's name, and entries with a null
     * urlS3 never match. updateThumbnail stores the uploaded filename as urlS3, so a local clip
     * whose upload already replaced a row is found here.
     */
    private boolean isAlreadyAdded(Video videoS, ArrayList<Video> videosMatches) {
        for (Video nextvideo : videosMatches) {
            if (nextvideo.getUrlS3() != null) {
                if (nextvideo.getUrlS3().equals(videoS.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a playable row after startPosition, using the same types as navigation except 6.
     * Reaching a type 2 row first counts as found, and it also expands the hidden clips into the
     * list as a side effect.
     */
    private boolean hasNextMatchOrPrivateVideoUnitaire(int startPosition) {
        if ((videos.size() - 1) >= startPosition) {
            for (int i = startPosition + 1; i < videos.size(); i++) {
                if (videos.get(i).getType() == 5 || videos.get(i).getType() == 15 || videos.get(i).getType() == 16 || videos.get(i).getType() == 19 || videos.get(i).getType() == 23 || videos.get(i).getType() == 20 || videos.get(i).getType() == 21 || videos.get(i).getType() == 22 || videos.get(i).getType() == 12 || videos.get(i).getType() == 11) {
                    return true;
                }
                if (videos.get(i).getType() == 2) {
                    loadmoreMatchvideos(i);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Looks above startPosition for a playable row, excluding type 6 and the header at 0. A
     * startPosition larger than the list size returns false without scanning.
     */
    private boolean hasPreviousMatchOrPrivateVideoUnitaire(int startPosition) {
        if (videos.size() >= startPosition) {
            for (int i = startPosition - 1; i > 0; i--) {
                if (videos.get(i).getType() == 5 || videos.get(i).getType() == 15 || videos.get(i).getType() == 16 || videos.get(i).getType() == 19 || videos.get(i).getType() == 23 || videos.get(i).getType() == 20 || videos.get(i).getType() == 21 || videos.get(i).getType() == 22 || videos.get(i).getType() == 12 || videos.get(i).getType() == 11) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as the Unitaire variant but also accepts type 6, so a summary above the selection
     * is enough to show the previous button.
     */
    public boolean hasPreviousMatchOrPrivateVideo(int startPosition) {
        if ((videos.size()) >= startPosition) {
            for (int i = startPosition - 1; i > 0; i--) {
                if (videos.get(i).getType() == 5 || videos.get(i).getType() == 6 || videos.get(i).getType() == 15 || videos.get(i).getType() == 16 || videos.get(i).getType() == 19 || videos.get(i).getType() == 23 || videos.get(i).getType() == 20 || videos.get(i).getType() == 21 || videos.get(i).getType() == 22 || videos.get(i).getType() == 12 || videos.get(i).getType() == 11) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Cancels tagged searches, then empties both lists. The clearing happens only when the adapter
     * exists.
     */
    public void clearList() {
        AndroidNetworking.forceCancel("searchVideos");
        AndroidNetworking.forceCancel("searchMatchesWithVideos");
        if (videos != null && matchVideos != null && mAdapter != null) {
            videos.clear();
            matchVideos.clear();
            mAdapter.unSelectItem();
            mAdapter.notifyDataChanged();

        }
    }

    /**
     * Creates the adapter once, bound to videos, with callbacks for load-more taps, playback,
     * sharing, navigation to club and user screens, deletion and reporting. Later calls only ask
     * it to redraw the same list.
     */
    private void setAdapter() {
        if(mAdapter == null){
            mAdapter = new PlayerAdapter(mActivity, videos, new PlayerAdapter.InterfaceAdapter() {

                @Override
                public void viewMoreSuggestionsVideos(int position, ImageView chevronImage, ProgressBar progressBar) {
                    // Offline taps are ignored. Otherwise the suggestion page counter is advanced
                    // before the request, so the first tap asks for page 1.
                    if (AppUtils.isNetworkAvailable(mActivity)) {
                        pageSuggestions++;
                        loadmoreSuggestionsVideos(position, pageSuggestions, chevronImage, progressBar);
                    }
                }


                @Override
                public void viewMoreMatchVideos(int position) {
                    if (AppUtils.isNetworkAvailable(mActivity)) {
                        loadmoreMatchvideos(position);
                    }

                }

                @Override
                public void playVideo(Video video) {
                    ((MainActivity) mActivity).sendVideo(video, false, false, 0,true);
                }


                @Override
                public void playVideoMatch(int pos, int type, Video video) {
                    // Outside mode 0, the tapped clip replaces the header, becomes the selection,
                    // scrolls into view and plays with false. In mode 0, it is only sent to the
                    // player, with true as the last argument.
                    if (currentMode != 0) {
                        for (Video nextvideo : videos) {
                            if (nextvideo.getUri() != null && nextvideo.getUri().equals(video.getUri())) {
                                Video summary = nextvideo.clone();
                                if (summary.getUri().toString().contains("m3u8")) {
                                    if (summary.getMatch_id().equals("")) {
                                        summary.setType(17);
                                    } else {
                                        summary.setType(14);
                                    }
                                } else {
                                    // Unlike the navigation methods, any non-m3u8 URI here becomes
                                    // type 24, whether or not it has a match id.
                                    summary.setType(24);
                                }
                                videos.set(0, summary);
                                break;
                            }
                        }
                        mAdapter.notifyItemChanged(0);
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                smoothScroller.setTargetPosition(pos - 1);
                                mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                            }
                        });
                        selectedPosition = pos;
                        ((MainActivity) mActivity).sendVideo(video, false, false, 1, false);
                    }else{
                        ((MainActivity) mActivity).sendVideo(video, false, false, 1,true);

                    }
                }

                @Override
                public void playVideoPrivate(int pos, int type, Video video) {
                    // The header becomes a clone of the tapped clip: type 25 when local, 17
                    // otherwise. The clip is selected, scrolled to and played in mode 3.
                    for (Video nextvideo : videos) {
                        if (nextvideo.getUri() != null && nextvideo.getUri().equals(video.getUri())) {
                            Video summary = nextvideo.clone();
                            if (summary.isLocal()) {
                                summary.setType(25);
                            } else {
                                summary.setType(17);
                            }
                            videos.set(0, summary);
                            break;
                        }
                    }
                    mAdapter.notifyItemChanged(0);
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            smoothScroller.setTargetPosition(pos - 1);
                            mRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        }
                    });
                    selectedPosition = pos;
                    ((MainActivity) mActivity).sendVideo(video, false, false, 3, false);
                }

                @Override
                public void shareVideo(Video video, int mode) {
                    ((MainActivity) mActivity).topFragmentVideo.shareVideo(video, mode);
                }

                @Override
                public void startClubActivity(PlayerAdapter.ViewHolder holder, int position, Video video, int team) {
                    ((MainActivity) mActivity).replaceCurrentFragmentByClubsFragment(team, video);
                }

                @Override
                public void startUserActivity(String username, String userId, int level) {
                    ((MainActivity) mActivity).replaceCurrentFragmentByUsersFragment(username, userId, level);
                }

                @Override
                public void deleteVideo(Video video) {
                    ((MainActivity) mActivity).pauseVideoPlayer();
                    // Deleting from a row pauses the player. After the server answers, the same
                    // fallback as the menu delete runs, but only when the deleted clip is the one
                    // playing.
                    Video.deleteVideo(video, videos, mRecyclerView, mActivity, new Video.deleteVideoListener() {
                        @Override
                        public void onResponse() {
                            if (isAdded()) {
                                if (mAdapter != null) {
                                    // When another clip was deleted, the player is left alone
                                    // unless no playable row remains in either direction. In that
                                    // case the account list is refreshed and the drag view closed.
                                    if (((MainActivity) mActivity).getCurrentVideo().getUri().equals(video.getUri()) && currentMode != 0) {
                                        if (hasNextMatchOrPrivateVideoUnitaire(selectedPosition - 1)) {
                                            selectedPosition = selectedPosition - 1;
                                            loadNextMatchOrPrivateVideo();
                                        } else if (hasPreviousMatchOrPrivateVideoUnitaire(selectedPosition)) {
                                            loadPreviousMatchOrPrivateVideo();
                                        } else {
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    if (currentMode == 3) {
                                                        ((MainActivity) mActivity).refreshAccountPrivateList();
                                                    } else {
                                                        ((MainActivity) mActivity).refreshAccountMatchList();
                                                    }
                                                    ((MainActivity) mActivity).closeVideoDragView();
                                                }
                                            }, 350);
                                        }
                                    } else if (currentMode != 0 && !hasNextMatchOrPrivateVideoUnitaire(selectedPosition - 1) && !hasPreviousMatchOrPrivateVideoUnitaire(selectedPosition)) {
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                if (currentMode == 3) {
                                                    ((MainActivity) mActivity).refreshAccountPrivateList();
                                                } else {
                                                    ((MainActivity) mActivity).refreshAccountMatchList();
                                                }
                                                ((MainActivity) mActivity).closeVideoDragView();
                                            }
                                        }, 350);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, "une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }

                @Override
                public void reportVideo(String videoId) {
                    Video.reportVideo(mActivity, videoId, new Video.reportVideoListener() {
                        @Override
                        public void onResponse() {
                            MDToast.makeText(mActivity, "vidéo signalée", Toast.LENGTH_LONG, 1).show();
                        }

                        @Override
                        public void onError(String error) {

                            Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }else{
            // The adapter already holds the videos list, so a redraw is enough after rows were
            // added.
            mAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Request code 11 is the one used by the download button. A grant repeats the download for
        // the current video, and a refusal or cancel shows a toast.
        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Video.downloadVideo(((MainActivity) mActivity).getCurrentVideo().getMatch_id(), ((MainActivity) mActivity).getCurrentVideo().getNode_id(), ((MainActivity) mActivity).getCurrentVideo().getAuthorId(), ((MainActivity) mActivity).getCurrentVideo().getDate(), mActivity, false);


                } else {
                    Toast.makeText(mActivity, "Permissions manquantes, vérifiez vos paramètres", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
