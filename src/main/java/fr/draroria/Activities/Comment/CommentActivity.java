/*
 * Shows the comments of a video passed in the launching intent, lets the user post a new comment,
 * and pages through older ones. onResume watches connectivity. The first CONNECTED event that
 * arrives while no adapter exists and no load is running calls loadRecyclerView. That method
 * fetches comments newest first, builds the adapter over the shared comments list, and installs a
 * load-more listener. The listener appends a loader item and, after a delay, calls loadmoreComment
 * with the next page number. sendComment puts the user's comment at the top of the list at once,
 * then posts it. Tapping a commenter in the adapter returns that user's pseudo, id and level to
 * the caller and finishes.
 */
package fr.draroria.Activities.Comment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import fr.draroria.Adapters.CommentsAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.AppUtils;
import fr.draroria.Models.Comment;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {


    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CommentsAdapter mAdapter;
    /**
     * Created in onResume and disposed in onPause, so connectivity is watched only while the
     * activity is in the foreground.
     */
    private Disposable networkDisposable;
    private EditText commentText;
    private Video video;
    private View previous;
    private ImageView userSmallCard;
    /**
     * Reset to 0 when the first page arrives and incremented before each load-more request, so the
     * first extra request asks for page 1.
     */
    private int pageComment;
    private String videoId;
    private ProgressBar progressBar;
    /**
     * Set before the initial fetch and cleared on its response or error. Together with the
     * null-adapter check, it stops repeated connectivity events from starting parallel initial
     * loads.
     */
    private boolean loadingComments;

    private Handler mHandler;
    /**
     * Backing list shared with the adapter. Every notify call indexes into it, and entries of type
     * 1 are loader placeholders rather than real comments.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window styling, video and videoId are set only when the intent carries extras.
        if(getIntent().getExtras() != null){

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.ultradark_blue));

            // The intent must hold a Serializable Video under "video". Its node id keys every
            // fetch and every post in this screen.
            video = (Video)getIntent().getSerializableExtra("video");
            videoId = video.getNode_id();
        }
        // Portrait is forced only below API 26, and the call happens before super.onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);
        mRecyclerView = findViewById(R.id.recycler_comment);

        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        previous = findViewById(R.id.previous);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });


        commentText = findViewById(R.id.commenttext);

        userSmallCard = findViewById(R.id.user_card);
        // The level stored in shared preferences selects which small user card drawable is shown
        // beside the field.
        userSmallCard.setImageDrawable(User.getSmallUserCardDrawable(AppSharedPreference.retreiveLevelUser(this),this));
        // The send icon sits in the right compound drawable slot. It starts grey, and the watcher
        // below switches it to blue while the field holds text.
        commentText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this,R.drawable.ic_send_grey_24dp),null);
        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence c, int i, int i1, int i2) {

                if(c.length() != 0) {
                    commentText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(CommentActivity.this,R.drawable.ic_send_blue_24dp), null);
                }

                if(c.length() == 0) {
                    commentText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(CommentActivity.this,R.drawable.ic_send_grey_24dp), null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        commentText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the send
                // icon.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a finger lift on a non-empty field can send. It counts as a send tap
                    // when raw X is at least the field's right edge minus the icon width plus
                    // 10dp. For example, with right 1000, a 72px icon and 10dp as 30px, any x of
                    // 898 or more sends.
                    if(commentText.getText().toString().length() != 0) {
                        // Tap on the send icon at the right of the field
                        if(event.getRawX() >= (commentText.getRight() - (commentText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() + AppUtils.dptopx(10, CommentActivity.this)))) {
                            if(AppUtils.isNetworkAvailable(CommentActivity.this)){
                                sendComment(commentText.getText().toString());


                            }else{
                                Toast.makeText(CommentActivity.this,"Aucune connexion",Toast.LENGTH_LONG).show();

                            }


                            // Consuming the touch keeps the send tap from reaching the text field.
                            // Every other touch returns false and is handled normally.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focuses the field and opens the keyboard 300 ms after creation.
        commentText.postDelayed(new Runnable() {
            @Override
            public void run() {
                commentText.requestFocus();
                imm.showSoftInput(commentText, 0);
            }
        },300);

        // Main-looper handler that delays the load-more request after the loader item appears.
        mHandler = new Handler(Looper.getMainLooper());
        progressBar = findViewById(R.id.progress_bar);

    }
    @Override
    public void onResume(){
        super.onResume();



        // Connectivity is observed on the io scheduler and delivered on the main thread, where
        // views are touched.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override public void accept(Connectivity connectivity) {


                        // Only CONNECTED triggers work here. After a failed initial load, the
                        // adapter is still null and the flag is cleared, so a later CONNECTED
                        // event retries.
                        if(connectivity.getState() == NetworkInfo.State.CONNECTED) {
                            // It's connected
                            if (mAdapter == null && !loadingComments) {
                                loadingComments = true;
                                loadRecyclerView();
                                progressBar.setVisibility(View.VISIBLE);

                            }

                        }
                    }
                });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();


    }

    @Override
    protected void onNewIntent(Intent intent) {


        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the subscription in onResume, so each resume starts a fresh one.
        AppUtils.safelyDispose(networkDisposable);

    }


    private void loadRecyclerView(){
        // Empties the shared list so the first page is not appended to stale entries.
        comments.clear();
        JSONObject jsonBody = new JSONObject();
        JSONArray array = new JSONArray();
        // Requests comments sorted by date, newest first.
        array.put("date:desc");
        try {
            jsonBody.put("sortBy",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Comment.getComments(jsonBody, videoId, new Comment.getCommentsListener() {
            @Override
            public void onResponse(ArrayList<Comment> response) {
                // Clearing the flag here, before the adapter exists, lets a later CONNECTED event
                // start no new load because mAdapter is no longer null.
                loadingComments = false;
                comments.addAll(response);
                setAdapter();
                pageComment = 0;
                mAdapter.setLoadMoreListener(new CommentsAdapter.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // Defers the insertion through the RecyclerView's queue instead of
                        // changing the list inside the adapter's callback.
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {

                                if(AppUtils.isNetworkAvailable(CommentActivity.this)){
                                    // The page advances only when a request will really be sent.
                                    // Without a network the count stays unchanged and only a toast
                                    // appears.
                                    pageComment++;

                                    // Add a loader item (type 1), so the adapter
                                    // shows a progress bar at bottom
                                    Comment comment = new Comment();
                                    comment.setType(1);
                                    comments.add(comment);
                                    // The recycled view pool is cleared before each notify call in
                                    // this screen, so views of one item type are not rebound to
                                    // the other.
                                    mRecyclerView.getRecycledViewPool().clear();

                                    if (mAdapter != null) {
                                        mAdapter.notifyItemInserted(comments.size() - 1);
                                    }

                                    // The request for the next page goes out 500 ms after the
                                    // loader item is shown.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadmoreComment(pageComment);
                                        }
                                    }, 500);


                                }else{
                                    Toast.makeText(CommentActivity.this,"Aucune connexion",Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });

                if (mAdapter != null) {

                    mRecyclerView.setAdapter(mAdapter);
                }

                // More than 24 comments in the first page enables loading more. For example, 25
                // enables it and 24 disables it.
                if (response.size() > 24) {
                    mAdapter.setMoreDataAvailable(true);
                } else {
                    mAdapter.setMoreDataAvailable(false);
                }

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMessage) {
                // Errors are switched onto the main thread before touching views. onResponse
                // touches views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingComments = false;
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(CommentActivity.this,"Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });


    }


    // Trigger call for more data
    private void loadmoreComment(int page) {
        // With an empty list there is nothing to page after, so loading more is simply turned off.
        if(comments.size() > 0) {
            JSONObject jsonBody = new JSONObject();
            JSONArray array = new JSONArray();
            array.put("date:desc");
            try {
                jsonBody.put("sortBy", array);
                jsonBody.put("page", page);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Comment.getComments(jsonBody, videoId, new Comment.getCommentsListener() {
                @Override
                public void onResponse(ArrayList<Comment> response) {
                    if (comments.size() > 0) {

                        // position counts the trailing loader. With 25 comments plus the loader,
                        // position is 26. A 25-item response grows the list to 51, then removing
                        // index 25 leaves 50. The inserted range then starts at 25 with count
                        // (50-26)+1 = 25.
                        int position = comments.size();
                        if (response.size() > 0) {
                            comments.addAll(response);
                            // Remove loader item
                            comments.remove(position - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(position - 1);
                            // Send updated list of posts to adapter
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.CustomnotifyItemRangeinserted(position - 1, (comments.size() - position) + 1);
                        } else {
                            // An empty page means the end has been reached. The loader is removed
                            // and further load-more calls stop.
                            mAdapter.setMoreDataAvailable(false);
                            // Remove loader item
                            comments.remove(position - 1);
                            mRecyclerView.getRecycledViewPool().clear();
                            mAdapter.notifyItemRemoved(position - 1);
                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the last entry, which is the loader appended before the
                            // request, is dropped. More data stays enabled, so scrolling can
                            // retry.
                            int position = comments.size() - 1;
                            if (position >= 0) {
                                // Remove loader item
                                comments.remove(position);
                                mRecyclerView.getRecycledViewPool().clear();
                                mAdapter.notifyItemRemoved(position);
                            }
                        }

                    });
                }
            });
        }else{
            if(mAdapter != null) mAdapter.setMoreDataAvailable(false);
        }

    }

    private void sendComment(String text){
        // A comment can be sent before the first page has loaded, so the adapter is created on
        // demand.
        if(mAdapter == null)setAdapter();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("content", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The timestamp is formatted in GMT with a literal Z, for example 2020-01-01T12:00:00Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date cur_date = new Date();
        Comment comment = new Comment();
        comment.setAuthorId(AppSharedPreference.getUserId(this));
        comment.setAuthorName(AppSharedPreference.getUserName(this));
        comment.setComment(text);
        comment.setAuthorLevel(AppSharedPreference.retreiveLevelUser(this));
        comment.setDate(sdf.format(cur_date));
        // Type 0 marks an ordinary comment row. The like count starts empty.
        comment.setNumber_like("");
        comment.setType(0);
        // The comment is shown at the top before the server answers. On error only a toast
        // appears, and the local entry stays in the list.
        comments.add(0,comment);
        mRecyclerView.getRecycledViewPool().clear();
        mAdapter.notifyItemInserted(0);
        mRecyclerView.smoothScrollToPosition(0);
        commentText.getText().clear();
        // Clearing and then requesting focus keeps the cursor in the emptied field for another
        // comment.
        commentText.clearFocus();
        commentText.requestFocus();
        // Only the content goes in the request body. Author, level and date above are local values
        // for display only.
        Comment.addComment(this, jsonBody, videoId, new Comment.addCommentListener() {
            @Override
            public void onResponse() {

            }

            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommentActivity.this,"Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }

                });
            }
        });
    }
    private void setAdapter(){
        // Each call builds a new adapter over the same comments list, so no entries are lost when
        // it replaces an earlier one.
        mAdapter = new CommentsAdapter(this,comments, new CommentsAdapter.InterfaceAdapter() {
            @Override
            public void startUserActivity(String pseudo, String node_id,int userLevel) {
                Intent data = new Intent();
                data.putExtra("pseudo", pseudo);
                data.putExtra("userId", node_id);
                data.putExtra("userLevel", userLevel);
                // Hands the chosen user's pseudo, id and level back to the calling activity with
                // RESULT_OK, then closes this screen.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press outside the focused text field, focus is cleared and the keyboard is hidden.
        // Presses inside the field are left alone.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof AutoCompleteTextView || v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows a tap meant for
        // other views.
        return super.dispatchTouchEvent( event );
    }

}
