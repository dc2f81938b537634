/*
 * Checks the comments screen of a clip. One user uploads a clip, a second user posts 26 comments
 * through the model, and the author then opens the screen from the player. The test checks the
 * first page of 25 comments with the newest first, the second page loaded at the end of the list,
 * and a new comment sent from the field's icon, which is shown at once, kept by the server and
 * shown again after a reopen. Last, a tap on a commenter's card returns a result that minimizes
 * the player and shows that user's page. The newest helper asks the server directly so the check
 * does not rely on the screen.
 */
package fr.draroria.Activities.Comment;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import fr.draroria.Activities.MainActivity;
import fr.draroria.Activities.Video.PlayerTestBase;
import fr.draroria.Adapters.CommentsAdapter;
import fr.draroria.Models.Comment;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentActivityTest extends PlayerTestBase {

    /** The first comment the server gives for a video, newest first. */
    private static String newest(String videoId) {
        // A one-slot array lets the anonymous listener hand back its result. On error the message
        // is stored instead, so a failed request ends the wait and fails the comparison rather
        // than hanging.
        String[] first = new String[1];
        Comment.getComments(new JSONObject(Collections.singletonMap("sortBy", new JSONArray().put("date:desc"))), videoId,
                new Comment.getCommentsListener() {
                    public void onResponse(ArrayList<Comment> comments) { first[0] = comments.get(0).getComment(); }
                    public void onError(String error) { first[0] = error; }
                });
        waitFor(() -> first[0] != null);
        return first[0];
    }

    private static String text(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.commentText)).getText().toString();
    }

    @Test
    public void theCommentsComeByPagesANewOneIsKeptAndACommenterOpensTheirPage() throws Exception {
        String author = signIn();
        uploadClip(author, "", "wow");
        MainActivity main = main();
        String id = play(main, accountList(main, 1, 1), 0).getNode_id();
        // another user comments 26 times
        String fan = signIn();
        // Twenty-six comments are one more than the 25-row first page, so the list needs a second
        // page.
        for (int i = 1; i <= 26; i++) {
            // A fresh flag for each comment, set on success or failure. Waiting for it before the
            // next post keeps the posts in order, so "Commentaire 26" is the newest and
            // "Commentaire 1" the oldest.
            boolean[] sent = new boolean[1];
            Comment.addComment(context(), new JSONObject().put("content", "Commentaire " + i), id, new Comment.addCommentListener() {
                public void onResponse() { sent[0] = true; }
                public void onError() { sent[0] = true; }
            });
            waitFor(() -> sent[0]);
        }
        // Back as the author, who then opens the screen.
        signInAs(author);
        // the player's comment button opens the screen for a result
        click(main, R.id.comment_video_layout);
        // Peeking does not consume the start, so the same intent can be reused later to reopen the
        // screen and to deliver its result.
        assertEquals(800, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Intent opened = shadowOf(main).peekNextStartedActivityForResult().intent;
        CommentActivity comments = (CommentActivity) next(main);
        RecyclerView list = comments.findViewById(R.id.recycler_comment);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 25);
        assertTrue(text(list, 0).endsWith("Commentaire 26"));
        // the end of the list brings the next page
        list.scrollToPosition(24);
        await(() -> list.getAdapter().getItemCount() == 26
                && "Commentaire 1".equals(((Comment) ((CommentsAdapter) list.getAdapter()).getItem(25)).getComment()));
        // a new comment: typed, sent with the icon at the right of the field, shown first and kept by the server
        EditText field = comments.findViewById(R.id.commenttext);
        field.setText("Quel geste !");
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP 5 px inside the field's right and top edges lands on the send icon. The
        // count of 27 and the empty field are checked at once, before any server reply.
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, field.getRight() - 5, field.getTop() + 5, 0));
        assertEquals(27, list.getAdapter().getItemCount());
        assertEquals("", field.getText().toString());
        await(() -> newest(id).equals("Quel geste !"));
        // reopened, the screen shows it from the server
        CommentActivity again = start(CommentActivity.class, opened);
        RecyclerView list2 = again.findViewById(R.id.recycler_comment);
        // Row 0's view holder must also be bound, because the text helper reads it.
        await(() -> list2.getAdapter() != null && list2.getAdapter().getItemCount() == 25 && list2.findViewHolderForAdapterPosition(0) != null);
        assertTrue(text(list2, 0).endsWith("Quel geste !"));
        // a tap on a commenter's card closes the screen and opens their page under the minimized player
        list2.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.user_card).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // Robolectric does not route results between activities, so the finished screen's result
        // is handed to the main screen by hand.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        await(() -> main.videoDragView.isMinimize());
        await(() -> texts(main.findViewById(R.id.am_view_pager)).contains(fan));
    }
}
