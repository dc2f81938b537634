/*
 * Tests of Video's server calls: searches with filters and paging, likes and favourites, the daily
 * report limit, and an upload going from unknown to processing to ready. clips() seeds one author,
 * with two clips in a match and one freemode clip, into static fields shared by every test in the
 * run. Tests that need them call it first. videos() and video() wait on the listeners and return
 * what they delivered, so the assertions read like synchronous calls.
 */
package fr.draroria.Models;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageUploadFileOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VideoTest extends AppTest {

    /** An author with a match (made once for the test run) holding a "point" and a "fail" clip, and a freemode "wow". */
    static String author, matchId;

    static void clips() throws Exception {
        // Only the first call seeds. author is set after all three uploads, so a failed upload
        // leaves it null and a later call seeds again.
        if (author != null) return;
        String pseudo = signIn();
        String match = MatchTest.addMatch(MatchTest.date(0));
        uploadClip(pseudo, match, "point");
        uploadClip(pseudo, match, "fail");
        uploadClip(pseudo, "", "wow");
        author = pseudo;
        matchId = match;
    }

    /**
     * Takes alternating keys and values, e.g. json("authorID", "x", "pageSize", 1) gives
     * {"authorID":"x","pageSize":1}. Keys must be Strings, and an odd count fails on the missing
     * value.
     */
    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static List<Video> videos(Object... kv) throws Exception {
        List<Video> r = new ArrayList<>();
        boolean[] done = new boolean[1];
        Video.getVideos(json(kv), new Video.getVideosListener() {
            public void onResponse(ArrayList<Video> list) { r.addAll(list); done[0] = true; }
            // A search error is thrown from the callback rather than returned, and done stays
            // false.
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitFor(() -> done[0]);
        return r;
    }

    /** The video as GET /videos/{id} gives it, or null when refused. */
    private static Video video(String id) {
        Object[] r = new Object[1];
        Video.getVideo(id, new Video.getVideoListener() {
            public void onResponse(Video v) { r[0] = v; }
            public void onError() { r[0] = "error"; }
        });
        waitFor(() -> r[0] != null);
        // The "error" marker tells a refusal apart from a pending answer; a refusal comes out as
        // null.
        return r[0] instanceof Video ? (Video) r[0] : null;
    }

    @Test
    public void searchesFilterByAuthorModeAndTypeAndPage() throws Exception {
        clips();
        // All three seeded clips match the author; freemode false keeps only the two clips of the
        // match.
        assertEquals(3, videos("authorID", author).size());
        List<Video> match = videos("authorID", author, "freemode", false);
        assertEquals(2, match.size());
        assertEquals(matchId, match.get(0).getMatch_id());
        // aliases win over club names; the place name is cut to 20 characters
        assertEquals("US Saint-Aubin", match.get(0).getClub1());
        // "Stade municipal de S." is the first 20 characters followed by a dot, 21 characters in
        // all.
        assertEquals("Stade municipal de S.", match.get(0).getLieu());
        Video free = videos("authorID", author, "freemode", true).get(0);
        assertEquals("wow", free.getAction());
        assertEquals("", free.getClub1());
        assertTrue(free.getUri().toString().contains("m3u8"));
        // "wow" is asked for but is freemode, so the freemode filter leaves only the "point" clip.
        List<Video> points = videos("authorID", author, "types", new JSONArray(List.of("point", "wow")), "freemode", false);
        assertEquals(1, points.size());
        assertEquals("point", points.get(0).getAction());
        // With pageSize 1 and the 2 match clips, pages 0 and 1 each hold one different clip, and
        // page 2 is empty.
        List<Video> page0 = videos("authorID", author, "freemode", false, "sortBy", new JSONArray(List.of("date:desc")), "pageSize", 1);
        List<Video> page1 = videos("authorID", author, "freemode", false, "sortBy", new JSONArray(List.of("date:desc")), "pageSize", 1, "page", 1);
        assertEquals(1, page1.size());
        assertNotEquals(page0.get(0).getNode_id(), page1.get(0).getNode_id());
        assertEquals(0, videos("authorID", author, "freemode", false, "pageSize", 1, "page", 2).size());
        String[] count = new String[1];
        // The count comes back as the string "2", the same as the non-freemode search.
        User.getVideosCount(json("authorID", author, "freemode", false), new User.getVideosCountUserListener() {
            public void onResponse(String n) { count[0] = n; }
            public void onError() { count[0] = "error"; }
        });
        waitFor(() -> count[0] != null);
        assertEquals("2", count[0]);
    }

    @Test
    public void aLikeAndAFavouriteChangeTheCountsAndTheStoredLists() throws Exception {
        clips();
        Video clip = videos("authorID", author, "types", new JSONArray(List.of("point"))).get(0);
        String id = clip.getNode_id();
        int likes = Integer.parseInt(clip.getLikeCount());
        // A new user signs in to like the clip, so the like is counted from a fresh account.
        signIn();
        List<String> events = new ArrayList<>();
        Video.likeVideo(context(), id, matchId, "football", new Video.likeVideoListener() {
            public void likeOnResponse() { events.add("liked"); }
            public void unlikeOnResponse() { events.add("already"); }
            public void goLike() { events.add("like"); }
            public void goUnlike() { events.add("unlike"); }
            public void onError() { events.add("error"); }
        });
        // Two events are expected: "like", the decision, then "liked", the server's answer.
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("like", "liked"), events);
        assertTrue(AppSharedPreference.retreiveLikeUser(context()).contains(id));
        // The count is read back from the server and must have risen by exactly one.
        assertEquals(String.valueOf(likes + 1), video(id).getLikeCount());
        // a proposed clip is the most popular of the match
        assertEquals(id, videos("matchID", matchId, "sortBy", new JSONArray(List.of("popularity:desc"))).get(0).getNode_id());
        // favVideo reports only its outcome, so a third event is awaited rather than a fourth.
        Video.favVideo(context(), id, new Video.favVideoListener() {
            public void favOnResponse() { events.add("fav"); }
            public void unfavOnResponse() { events.add("unfav"); }
            public void onError() { events.add("error"); }
        });
        waitFor(() -> events.size() == 3);
        List<Video> favourites = new ArrayList<>();
        // favourites is asserted with no wait, so the test expects the rows to be delivered before
        // getCurrentUserFavorite returns.
        User.getCurrentUserFavorite(context(), new User.getCurrentUserFavoriteListener() {
            public void onResponse(ArrayList<Video> rows) { favourites.addAll(rows); }
            public void onError() { events.add("error"); }
        });
        assertEquals("fav", events.get(2));
        assertEquals(id, favourites.get(0).getNode_id());
        assertEquals("US Saint-Aubin", favourites.get(0).getClub1());
    }

    @Test
    public void theFourthReportOfADayAnswers429() throws Exception {
        clips();
        String id = videos("authorID", author).get(0).getNode_id();
        // A new user files the reports, so the count for the day starts at zero.
        signIn();
        // A real activity is built to host the report dialog that reportVideo shows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Video.reportVideo(activity, id, new Video.reportVideoListener() {
                public void onResponse() { answers.add("ok"); }
                public void onError(String error) { answers.add(error); }
            });
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            // Each round picks a different reason, 0 to 3, and confirms with the positive button.
            dialog.setSelectedIndex(i);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // n is an effectively final copy of i + 1, which the lambda needs; each round waits
            // for its own answer.
            int n = i + 1;
            waitFor(() -> answers.size() == n);
        }
        // Three reports succeed and the fourth gets the limit message, which the test name ties to
        // a 429 status.
        assertEquals(List.of("ok", "ok", "ok", "Limite de signalement atteinte, veuillez contacter le support"), answers);
    }

    @Test
    public void aReportTheServerRefusesIsAnError() throws Exception {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] answer = new String[1];
        // The id names no video, and the refusal surfaces as the generic error text.
        Video.reportVideo(activity, "video-inconnue", new Video.reportVideoListener() {
            public void onResponse() { answer[0] = "ok"; }
            public void onError(String error) { answer[0] = error; }
        });
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> answer[0] != null);
        assertEquals("une erreur est survenue, veuillez réessayer plus tard", answer[0]);
    }

    @Test
    public void anUploadIsUnknownThenProcessingThenReady() throws Exception {
        String pseudo = signIn();
        String date = String.valueOf(System.currentTimeMillis());
        // The name is tilde-separated, "-1~<date>~wow~<pseudo>~football.mp4", with the same date
        // and pseudo used in the upload key and metadata below.
        File clip = new File(context().getCacheDir(), "-1~" + date + "~wow~" + pseudo + "~football.mp4");
        // The ffmpeg command writes a 1-second 160x120 test-pattern clip; a non-zero exit fails
        // the test before any upload.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25",
                "-t", "1", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        // Before the upload the status lookup gives an array holding only null.
        assertEquals("[null]", status(clip.getName()));
        Object[] r = new Object[1];
        // The public key is "videos/freemode/<pseudo>/<date>/<name>", and its metadata repeats the
        // author, date, 1000 ms duration, sport and action.
        Amplify.Storage.uploadFile("videos/freemode/" + pseudo + "/" + date + "/" + clip.getName(), clip,
                StorageUploadFileOptions.builder().accessLevel(StorageAccessLevel.PUBLIC).metadata(Map.of("pseudo", pseudo,
                        "date", date, "duration", "1000", "sport", "football", "action", "wow")).build(), x -> r[0] = x, e -> r[0] = e);
        // r holds the upload result or its exception, whichever arrives first.
        waitFor(() -> r[0] != null);
        JSONObject row = new JSONArray(status(clip.getName())).getJSONObject(0);
        assertEquals("processing", row.getString("status"));
        // not served until its stream is made
        assertNull(video(row.getString("id")));
        // Polls until the row's status text contains "ready", after which the video can be
        // fetched.
        waitFor(() -> status(clip.getName()).contains("\"ready\""));
        Video ready = video(row.getString("id"));
        assertEquals(pseudo, ready.getAuthorId());
        // The duration served is the "1000" given in the upload metadata.
        assertEquals("1000", ready.getVideoDurationMillis());
    }
}
