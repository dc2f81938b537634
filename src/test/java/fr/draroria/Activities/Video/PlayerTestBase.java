package fr.draroria.Activities.Video;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amplifyframework.core.Amplify;
import com.androidnetworking.error.ANError;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.draroria.Activities.LauncherActivity;
import fr.draroria.Activities.MainActivity;
import fr.draroria.Adapters.SmartFragmentStatePagerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.AppTest;
import fr.draroria.Models.Match;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.robolectric.Shadows.shadowOf;

/** Ways into the drag player for the player's tests: the main screen, its account lists, the player's windows. */
public abstract class PlayerTestBase extends AppTest {

    /** Signs in again as an existing user, as AppTest.signIn does for a new one. */
    protected static void signInAs(String pseudo) {
        Object[] result = new Object[1];
        Amplify.Auth.signIn(pseudo, PASSWORD, r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        result[0] = null;
        AppSharedPreference.setUserName(context(), pseudo);
        User.getCurrentUserDetails(context(), new User.getCurrentUserDetailsListener() {
            public void onResponse(User user) { result[0] = user; }
            public void onError(ANError anError) { result[0] = anError; }
        });
        waitFor(() -> result[0] != null);
        AppSharedPreference.setGlobalTutorialCompleted(context(), true);
    }

    /** A match US Saint-Aubin - FC Val de Brenne made as the app makes one. */
    protected static String match() throws Exception {
        Object[] id = new Object[1];
        Match.addMatch(new JSONObject().put("club1ID", "us-st-aubin").put("club2ID", "fc-val-brenne"), context(), true,
                new Match.addtMatchListener() {
                    public void onResponse(String matchId) { id[0] = matchId; }
                    public void onError() { id[0] = "error"; }
                });
        waitFor(() -> id[0] != null);
        return (String) id[0];
    }

    /** The text of the latest toast, plain or with its own view. */
    protected static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        return t == null ? null : t.getView() != null ? String.join(" ", texts(t.getView())) : ShadowToast.getTextOfLatestToast();
    }

    /** The video as the server gives it now, or null when it is gone. */
    protected static Video served(String id) {
        Object[] r = new Object[1];
        Video.getVideo(id, new Video.getVideoListener() {
            public void onResponse(Video video) { r[0] = video; }
            public void onError() { r[0] = "gone"; }
        });
        waitFor(() -> r[0] != null);
        return r[0] instanceof Video ? (Video) r[0] : null;
    }

    /** The launcher's route for a signed-in user. */
    protected static MainActivity main() {
        return (MainActivity) next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
    }

    /** Like waitFor, while the app's delayed tasks and animations come due. */
    protected static void await(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The list of an account tab (0 matches, 1 private clips, 3 trends, 4 favourites) once it has n rows. */
    protected static RecyclerView accountList(MainActivity main, int tab, int n) {
        click(main, R.id.nav_account);
        ViewPager pager = main.findViewById(R.id.ac_viewpager);
        pager.setCurrentItem(tab);
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            list[0] = ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager, tab).getView()
                    .findViewById(R.id.recycler_view);
            return list[0].getAdapter() != null && list[0].getAdapter().getItemCount() >= n;
        });
        return list[0];
    }

    /** Taps a row of a list as a finger would, once it is laid out. */
    protected static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleFor(0);
    }

    /** Taps a list row, then waits for the player to play the video it opened; returns it as opened. */
    protected static Video play(MainActivity main, RecyclerView list, int position) {
        tap(list, position);
        Video opened = main.getCurrentVideo();
        TopFragmentVideo top = main.topFragmentVideo;
        await(() -> top.player != null && top.player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY
                && main.videoDragView.isMaximize());
        listLoaded(main);
        return opened;
    }

    /** Waits for the player's list to be loaded (an answer coming later would land in the next one). */
    protected static void listLoaded(MainActivity main) {
        await(() -> main.bottomFragmentVideo.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** Row types of the player's list. */
    protected static List<Integer> types(MainActivity main) {
        List<Integer> out = new ArrayList<>();
        for (Video v : main.bottomFragmentVideo.videos) out.add(v.getType());
        return out;
    }

    /** The root views of the app's windows (activities, dialogs, popups), the newest last. */
    protected static List<View> windows() {
        try {
            Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
            return new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A view of any window with this id, newest window first. */
    protected static View inWindows(int id) {
        List<View> all = windows();
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = all.get(i).findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("no view " + id);
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Picks an item of the popup menu on screen by its title. */
    protected static void menu(String title) {
        for (View w : windows()) {
            for (ListView l : views(w, ListView.class)) {
                for (int i = 0; i < l.getCount(); i++) {
                    if (l.getItemAtPosition(i) instanceof MenuItem && title.equals(String.valueOf(((MenuItem) l.getItemAtPosition(i)).getTitle()))) {
                        l.performItemClick(null, i, i);
                        idleFor(0);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks an item in the menu of a row of the player's list. */
    protected static void rowMenu(MainActivity main, int row, String item) {
        RecyclerView list = main.findViewById(R.id.recycler_videoFrag);
        list.scrollToPosition(row);
        await(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.MenuButton).performClick();
        menu(item);
    }

    /** The titles of the popup menu on screen. */
    protected static List<String> menuTitles() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) {
            for (ListView l : views(w, ListView.class)) {
                for (int i = 0; i < l.getCount(); i++) {
                    if (l.getItemAtPosition(i) instanceof MenuItem) out.add(String.valueOf(((MenuItem) l.getItemAtPosition(i)).getTitle()));
                }
            }
        }
        return out;
    }

    /** Texts of all windows' TextViews. */
    protected static List<String> windowTexts() {
        List<String> out = new ArrayList<>();
        for (View w : windows()) for (TextView t : views(w, TextView.class)) out.add(String.valueOf(t.getText()));
        return out;
    }
}
