/*
 * Tests of User's server calls: details stored after sign-in, error delivery, following and
 * unfollowing with the counts they change, and the token route's acceptance rules. followers and
 * follow turn listener callbacks into plain return values by polling until the answer lands.
 * followAuthor toggles: it reports whether it is going to follow or unfollow, then reports the
 * outcome. So calling follow twice on the same id first follows and then unfollows.
 */
package fr.draroria.Models;

import android.os.Looper;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;
import fr.draroria.TestInitializer;

import static org.junit.Assert.assertEquals;

public class UserTest extends AppTest {

    /**
     * Returns the count as the server's string, e.g. "1", or "error" when the call fails.
     */
    private static String followers(String name) {
        String[] r = new String[1];
        User.getFollowersCount(name, new User.getFollowersCountUserListener() {
            public void onResponse(String count) { r[0] = count; }
            public void onError() { r[0] = "error"; }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    /** followAuthor's callbacks, in order, once it answered. */
    private static List<String> follow(String id) {
        List<String> events = new ArrayList<>();
        User.followAuthor(context(), id, new User.followAuthorListener() {
            public void onError() { events.add("error"); }
            public void followOnResponse() { events.add("done"); }
            public void unfollowOnResponse() { events.add("done"); }
            public void goFollow() { events.add("follow"); }
            public void goUnfollow() { events.add("unfollow"); }
        });
        // Exactly two events are expected: the follow or unfollow decision, then the outcome
        // ("done" or "error").
        waitFor(() -> events.size() == 2);
        return events;
    }

    @Test
    public void aNewAccountsDetailsAreParsedAndStored() {
        String pseudo = signIn();
        assertEquals(pseudo, AppSharedPreference.getUserId(context()));
        // no preferred username yet: the userID is the display name
        assertEquals(pseudo, AppSharedPreference.getUserName(context()));
        // A fresh account starts at level 1 with "0" followers, and its likes are stored as the
        // JSON text "[]".
        assertEquals(1, AppSharedPreference.retreiveLevelUser(context()));
        assertEquals("0", AppSharedPreference.retreiveNbFollowersUser(context()));
        assertEquals("[]", AppSharedPreference.retreiveLikeUser(context()));
    }

    @Test
    public void anErrorStatusReachesOnErrorOnTheMainThread() {
        // Slot 0 holds the result; slot 1 records whether onError ran on the main looper.
        Object[] r = new Object[2];
        // A newly made pseudo has no account, so the details call answers 404.
        User.getUserDetails(newPseudo(), new User.getUserDetailsListener() {
            public void onResponse(User user) { r[0] = user; }
            public void onError(ANError e) {
                r[0] = e;
                r[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        waitFor(() -> r[0] != null);
        assertEquals(404, ((ANError) r[0]).getErrorCode());
        assertEquals(true, r[1]);
    }

    @Test
    public void followingChangesTheDetailsAndTheCounts() {
        String followed = signIn();
        // The second sign-in makes a different user current, and that user follows the first.
        signIn();
        assertEquals(List.of("follow", "done"), follow(followed));
        assertEquals("1", followers(followed));
        List<Integer> types = new ArrayList<>();
        // The types are asserted right after this call with no wait, so the test expects the
        // listener to have run before getCurrentUserFollow returns; the asserts inside it check
        // row 1, the followed author.
        User.getCurrentUserFollow(context(), new User.getUserFollowListener() {
            public void onResponse(ArrayList<Video> rows) {
                for (Video v : rows) types.add(v.getType());
                assertEquals(followed, rows.get(1).getAuthorId());
                assertEquals("1", rows.get(1).getNbFollowers());
            }
            public void onError() { types.add(-1); }
        });
        // the followed authors' header, then the author
        assertEquals(List.of(22, 23), types);
        // Calling follow again on the same id unfollows, sets the count back to "0" and empties
        // the stored followed list.
        assertEquals(List.of("unfollow", "done"), follow(followed));
        assertEquals("0", followers(followed));
        assertEquals("[]", AppSharedPreference.retreiveFollowAuthor(context()));
    }

    /** The status of POST /users/token (sendFirebaseToken's route) with this Authorization, or none. */
    private static int sendToken(String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestInitializer.server.baseUrl() + "/users/token").openConnection();
        // setDoOutput makes the connection send a POST carrying the JSON body.
        c.setDoOutput(true);
        // With null no Authorization header is sent, which is the last case the test checks.
        if (authorization != null) c.setRequestProperty("Authorization", authorization);
        c.getOutputStream().write("{\"token\":\"push\"}".getBytes(StandardCharsets.UTF_8));
        // getResponseCode returns 4xx statuses as numbers rather than throwing, so 401 can be
        // asserted directly.
        return c.getResponseCode();
    }

    @Test
    public void onlyTheSignInServicesOwnTokensAreAccepted() throws Exception {
        String other = signIn();
        // The token used below belongs to this second user, while "other" supplies the name put
        // into the altered claims.
        signIn();
        String[] token = new String[1];
        User.getIdToken(new User.getIdTokenListener() {
            public void onResponse(String t) { token[0] = t; }
            public void onError() { token[0] = "none"; }
        });
        waitFor(() -> token[0] != null);
        assertEquals(200, sendToken(token[0]));
        // the same signature over another user's name
        String[] parts = token[0].split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        // Only the username claim changes, so the original signature no longer matches the claims
        // it is sent with.
        claims.put("cognito:username", other);
        // JWT parts carry no base64 padding, hence withoutPadding.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertEquals(401, sendToken(forged));
        // A malformed value is refused with 401, just as a token whose signature does not match.
        assertEquals(401, sendToken("garbage"));
        assertEquals(401, sendToken(null));
    }
}
