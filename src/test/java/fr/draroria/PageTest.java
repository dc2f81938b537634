package fr.draroria;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amplifyframework.core.Amplify;
import com.androidnetworking.error.ANError;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.Adapters.SmartFragmentStatePagerAdapter;
import fr.draroria.Models.Club;
import fr.draroria.Models.Match;
import fr.draroria.Models.User;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the tests that drive the main screen's pages: the screens move with the clock (delays, frames, answers). */
public abstract class PageTest extends AppTest {

    /** Runs the main looper with its clock going forward until the condition holds. */
    protected static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets real time pass with the app running (answers on their way land), as a user reading the screen. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        settle(() -> System.currentTimeMillis() > end);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main screen as the launcher opens it for the signed-in user, with a sport picked. */
    protected static Activity main(String sport) {
        Activity main = next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
        settle(() -> find(main.getWindow().getDecorView(), sport) != null);
        tap(main.getWindow().getDecorView(), sport);
        // the lists the choice started on the Videos and News tabs (opening a tab while its list loads starts another)
        settle(() -> main.findViewById(R.id.progressBarRecyclerView).getVisibility() == View.GONE
                && main.findViewById(R.id.progressBarRecyclerViewTendance).getVisibility() == View.GONE);
        return main;
    }

    /** Finds a club with the Videos tab's search bar and opens its page from its card; returns the tab. */
    protected static View openClub(Activity main, String typed, String suggestion, String name) {
        tap(main.getWindow().getDecorView(), "Vidéos");
        View videos = main.findViewById(R.id.videos_container_fragment);
        SearchView bar = videos.findViewById(R.id.searchView);
        bar.performClick();
        bar.setQuery(typed, false);
        idle(400);
        RecyclerView suggestions = videos.findViewById(R.id.autocompleteList);
        settle(() -> find(suggestions, suggestion) != null);
        tap(suggestions, suggestion);
        RecyclerView results = videos.findViewById(R.id.my_recycler_view);
        settle(() -> find(results, name) != null);
        tap(results, name);
        settle(() -> find(videos, "MATCHS") != null);
        return videos;
    }

    /** The shown TextView holding exactly this text, or null. */
    protected static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text where the user would: the nearest view answering taps around it. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!v.hasOnClickListeners() && !v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(500);
    }

    /** The view of the page a pager of the app shows now. */
    protected static View page(View root, int pagerId) {
        ViewPager pager = root.findViewById(pagerId);
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager, pager.getCurrentItem()).getView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The label of the follow button of a page or a row. */
    protected static String button(View root) {
        View button = ((ViewGroup) root.findViewById(R.id.layout_follow)).getChildAt(0);
        return button == null ? "" : ((TextView) button).getText().toString();
    }

    /** The list of the tab a page shows, once it holds rows. */
    protected static RecyclerView list(View root) {
        RecyclerView[] list = new RecyclerView[1];
        settle(() -> (list[0] = page(root, R.id.ac_viewpager).findViewById(R.id.recycler_view)).getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0);
        return list[0];
    }

    /** Scrolls the list until a row shows the text; returns that row. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null && find(row, text) != null) {
                return row;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rowTexts(list));
    }

    /** Scrolls the list to a row; returns it once laid out (null if it shows nothing). */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The texts of every row of a list, scrolling through it. */
    protected static List<String> rowTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            rows.add(row == null ? null : String.join(" ", texts(row)));
        }
        return rows;
    }

    /** Signs in an existing account as ConnectActivity does. */
    protected static void signInAs(String pseudo) {
        Object[] result = new Object[1];
        Amplify.Auth.signIn(pseudo, PASSWORD, r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        result[0] = null;
        AppSharedPreference.setUserName(context(), pseudo);
        User.getCurrentUserDetails(context(), new User.getCurrentUserDetailsListener() {
            @Override
            public void onResponse(User user) {
                result[0] = user;
            }

            @Override
            public void onError(ANError anError) {
                result[0] = anError;
            }
        });
        waitFor(() -> result[0] != null);
    }

    /** A match between two seed clubs, made by the signed-in user as AddMatchActivity makes it. */
    protected static String addMatch(String club1, String club2) throws Exception {
        String[] id = new String[1];
        Match.addMatch(new JSONObject().put("club1ID", club1).put("club2ID", club2), context(), true, new Match.addtMatchListener() {
            @Override
            public void onResponse(String matchId) {
                id[0] = matchId;
            }

            @Override
            public void onError() {
                id[0] = "";
            }
        });
        waitFor(() -> id[0] != null);
        return id[0];
    }

    /** What the server answers to a GET, read without the app. */
    protected static JSONObject get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestInitializer.server.baseUrl() + path).openConnection();
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The signed-in user follows a user as the follow buttons do (details stored again). */
    protected static void followUser(String userId) {
        Object[] done = new Object[1];
        User.followAuthor(context(), userId, new User.followAuthorListener() {
            public void onError() {
                done[0] = false;
            }

            public void followOnResponse() {
                done[0] = true;
            }

            public void unfollowOnResponse() {
                done[0] = true;
            }

            public void goFollow() {
            }

            public void goUnfollow() {
            }
        });
        waitFor(() -> done[0] != null);
    }

    /** The signed-in user follows a club as the follow buttons do. */
    protected static void followClub(String clubId) {
        Object[] done = new Object[1];
        Club.followClub(context(), clubId, new Club.followClubListener() {
            public void goFollow() {
            }

            public void goUnfollow() {
            }

            public void followOnResponse() {
                done[0] = true;
            }

            public void unfollowOnResponse() {
                done[0] = true;
            }

            public void onError() {
                done[0] = false;
            }
        });
        waitFor(() -> done[0] != null);
    }
}
