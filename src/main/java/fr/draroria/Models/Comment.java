/*
 * Holds one comment on a video, plus two calls to the comment service. getComments posts a search
 * body for a video and turns each returned item into a Comment. addComment first fetches an ID
 * token through User.getIdToken, then posts the new comment with that token. Both calls report
 * back only through their listener interfaces, and neither keeps any static state between calls.
 */
package fr.draroria.Models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import fr.draroria.Extensions.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    /**
     * Fixed serialization version, so serialized Comment objects keep reading back after
     * compatible changes to this class's fields.
     */
    private static final long serialVersionUID = -7060210544605664481L;
    /*
   * This class represent a comment. Can be used to make a comment object from json (get comments route)
   * */

    private String AuthorName;
    private String AuthorId;
    private String comment;
    private String date;
    /**
     * Filled from the item's integer "level" key.
     */
    private int authorLevel;
    /**
     * getComments never sets this field or avatar, so comments built there leave both null.
     */
    private String number_like;
    private Uri avatar;
    /**
     * getComments sets 0 on every comment it builds.
     */
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setAuthorName(String authorName) {
        AuthorName = authorName;
    }

    public String getAuthorName() {
        return AuthorName;
    }

    public void setAuthorId(String authorId) {
        AuthorId = authorId;
    }

    public String getAuthorId() {
        return AuthorId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setAvatar(Uri avatar) {
        this.avatar = avatar;
    }

    public Uri getAvatar() {
        return avatar;
    }

    public void setAuthorLevel(int authorLevel) {
        this.authorLevel = authorLevel;
    }

    public int getAuthorLevel() {
        return authorLevel;
    }

    public void setNumber_like(String number_like) {
        this.number_like = number_like;
    }

    public String getNumber_like() {
        return number_like;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    /**
     * Sends params unchanged as the JSON body to the base URL plus
     * /videos/<video_id>/comments/search. For example, video_id "42" gives urlRematch +
     * "/videos/42/comments/search". video_id is joined into the path as given.
     */
    public static void getComments(JSONObject params, String video_id, final getCommentsListener listener) {
        String url = Constants.urlRematch + "/videos/" + video_id + "/comments/search";
        AndroidNetworking.post(url)
                .addJSONObjectBody(params)
                .setUserAgent(AppUtils.getUserAgent())
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("respComments", response.toString());
                        JSONArray items = null;
                        ArrayList<Comment> comments = new ArrayList<>();
                        // One try covers the whole loop, so a missing key or wrong type in any
                        // item stops parsing at that item. With three items where the second lacks
                        // "level", only the first is returned. A response without "items" gives an
                        // empty list.
                        try {
                            items = response.getJSONArray("items");
                            if (items.length() > 0) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject comment = items.getJSONObject(i);
                                    // Each item needs userID, userPreferredUsername, date, content
                                    // and an integer level, or getString/getInt throws
                                    // JSONException.
                                    String authorId = comment.getString("userID");
                                    String authorName = comment.getString("userPreferredUsername");
                                    String date = comment.getString("date");
                                    String commentText = comment.getString("content");
                                    int level = comment.getInt("level");
                                    Comment aCommentObj = new Comment();
                                    aCommentObj.setAuthorId(authorId);
                                    aCommentObj.setAuthorName(authorName);
                                    aCommentObj.setDate(date);
                                    aCommentObj.setComment(commentText);
                                    aCommentObj.setAuthorLevel(level);
                                    aCommentObj.setType(0);
                                    comments.add(aCommentObj);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("error parsing Json", "searchComments");
                        }
                        // Runs even after a parse error, so every answered request ends in
                        // onResponse with whatever was parsed, possibly nothing. onError is left
                        // for requests the library reports as failed.
                        listener.onResponse(comments);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("error searchComments", String.valueOf(anError.getMessage()));
                        // Only the message string is passed on; the ANError itself stays here.
                        listener.onError(anError.getMessage());
                    }
                });
    }

    /**
     * Posts a comment as the signed-in user. The ID token is fetched first, then params is sent to
     * the base URL plus /videos/<video_id>/comments. The token is the Authorization header value
     * exactly as returned, with no prefix added.
     */
    public static void addComment(final Context context, final JSONObject params, String video_id, final addCommentListener listener) {
        final String url = Constants.urlRematch + "/videos/" + video_id + "/comments";
        User.getIdToken(new User.getIdTokenListener() {
            @Override
            public void onResponse(String token) {
                AndroidNetworking.post(url)
                        .addHeaders("Authorization", token)
                        .setPriority(Priority.HIGH)
                        .setUserAgent(AppUtils.getUserAgent())
                        .addJSONObjectBody(params)
                        .build()
                        .getAsOkHttpResponse(new OkHttpResponseListener() {
                            @Override
                            public void onResponse(Response response) {
                                Log.e("respPostComment", response.toString());
                                // Success is read before the body is closed. Closing releases the
                                // connection, which OkHttp needs for every response whose body is
                                // left unread.
                                boolean success = response.isSuccessful();
                                response.body().close();
                                // Any 2xx status counts as success. The body is never read, so the
                                // created comment is not returned to the caller.
                                if (success) {
                                    listener.onResponse();
                                } else {
                                    listener.onError();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.e("errorAddComment", anError.getErrorDetail());
                                listener.onError();
                            }
                        });
            }

            @Override
            public void onError() {
                // On token failure the listener is told first. A long toast is then posted to the
                // main looper, so it is shown from the UI thread whichever thread this callback
                // runs on.
                listener.onError();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Une erreur est survenue, veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }


    /**
     * Receives the result of getComments; the list may be empty.
     */
    public interface getCommentsListener {
        void onResponse(ArrayList<Comment> comments);

        void onError(String msg);
    }

    /**
     * addComment reports only success or failure, with no detail.
     */
    public interface addCommentListener {
        void onResponse();

        void onError();
    }

}
