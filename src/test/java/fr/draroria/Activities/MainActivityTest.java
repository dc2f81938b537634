/*
 * Exercises the main screen under Robolectric: the tab pager, bottom navigation, back handling,
 * sport picker, required-update dialog, messaging topics and coach marks. container looks up the
 * fragment the pager adapter registered at a position and returns its child fragment manager,
 * which holds that tab's back stack. tab returns the top fragment of that stack. topics reads the
 * operation queue firebase-messaging keeps in shared preferences, so subscriptions can be checked
 * without a messaging token. prompt finds the coach mark in the window's view tree, and press
 * touches it.
 */
package fr.draroria.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import fr.draroria.Activities.MainScreens.Tendance.TendanceFragment;
import fr.draroria.Adapters.SmartFragmentStatePagerAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.PageTest;
import fr.draroria.R;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import static fr.draroria.Extensions.Firebase.ForceUpdateCheckerTest.STORE;
import static fr.draroria.Extensions.Firebase.ForceUpdateCheckerTest.remoteConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends PageTest {
    /** The main screen as the launcher opens it for the signed-in user, with this sport picked in its picker. */
    public static MainActivity mainScreen(String sport) {
        return (MainActivity) main(sport);
    }

    /** The main screen as the launcher opens it for the signed-in user. */
    private static MainActivity launch() {
        // next returns the activity the launcher starts, so the cast holds only when the launcher
        // routes a signed-in user to MainActivity.
        return (MainActivity) next(start(LauncherActivity.class, new Intent(context(), LauncherActivity.class)));
    }

    /**
     * The child fragment manager of the tab fragment at this pager position holds that tab's own
     * back stack, which the tests count to see user fragments pushed and popped.
     */
    private static FragmentManager container(MainActivity main, int position) {
        return ((SmartFragmentStatePagerAdapter) main.viewPager.getAdapter()).getRegisteredFragment(main.viewPager, position)
                .getChildFragmentManager();
    }

    /** The screen a tab of the main screen shows: the top one of its container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(MainActivity main, int position) {
        List<Fragment> shown = container(main, position).getFragments();
        // The tab must already show a fragment; with an empty list the index would be -1 and get
        // would throw.
        return (T) shown.get(shown.size() - 1);
    }

    /** The topic operations firebase-messaging keeps until it can send them (with a token from Google Play services). */
    private static String topics() {
        // Mode 0 is a private preferences file. The default makes equals and endsWith checks work
        // before any operation has been queued.
        return context().getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
    }

    /** The coach mark shown over the screen, if any. */
    private static View prompt(View v) {
        if (v instanceof MaterialTapTargetPrompt.PromptView) {
            return v;
        }
        // Depth-first search in child order that returns the first PromptView found. For a view
        // that is not a ViewGroup, the instanceof in the loop condition ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = prompt(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger put down on the coach mark at the centre of this view (or at the top left corner when null). */
    private static void press(MainActivity main, View at) {
        int[] xy = new int[2];
        if (at != null) {
            at.getLocationInWindow(xy);
            // The touch point is the view's centre in window coordinates. For example, a 200x100
            // view at (0, 1800) gives (100, 1850), and the +1 below sends (101, 1851). With a null
            // view xy stays (0, 0), so the touch lands at (1, 1).
            xy[0] += at.getWidth() / 2;
            xy[1] += at.getHeight() / 2;
        }
        long now = SystemClock.uptimeMillis();
        // A coach mark must be showing; otherwise prompt returns null and this call throws. Only
        // ACTION_DOWN is sent, with no matching UP.
        prompt(main.getWindow().getDecorView()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0] + 1, xy[1] + 1, 0));
        // Gives the prompt time to react to the press before the test checks flags or the current
        // page.
        idle(1000);
    }

    /** Puts these values in the server's Remote Config and makes them the active ones, as Initializer's fetch does. */

    @Test
    public void theNavBarSwitchesTabsWithoutSwipeAndTheCurrentTabGoesBackToItsRoot() {
        String pseudo = signIn();
        MainActivity main = mainScreen("Football");
        View pager = main.viewPager;
        long t = SystemClock.uptimeMillis();
        // A left swipe: ten moves of 28 px take the finger from x=300 to x=20 in 120 ms. A
        // swipeable pager would move to page 1, so staying on page 0 shows swiping is off.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 28, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 20, 200, 0));
        idle(500);
        assertEquals(0, main.viewPager.getCurrentItem());
        click(main, R.id.nav_news);
        assertEquals(2, main.viewPager.getCurrentItem());
        // Opens a user fragment inside the current tab, which pushes one entry onto tab 2's back
        // stack.
        main.replaceCurrentFragmentByUsersFragment(pseudo, pseudo, 1);
        idle(500);
        assertEquals(1, container(main, 2).getBackStackEntryCount());
        // Tapping the tab that is already shown pops its stack back to the root fragment instead
        // of switching pages.
        click(main, R.id.nav_news);
        idle(500);
        assertEquals(0, container(main, 2).getBackStackEntryCount());
        assertTrue(tab(main, 2) instanceof TendanceFragment);
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    @Test
    public void backClosesThePickerThenTheTabsPageThenWalksBackThroughTheVisits() {
        String pseudo = signIn();
        MainActivity main = mainScreen("Football");
        click(main, R.id.nav_videos);
        click(main, R.id.nav_news);
        click(main, R.id.nav_videos);
        main.replaceCurrentFragmentByUsersFragment(pseudo, pseudo, 1);
        click(main, R.id.title_sport);
        View picker = main.findViewById(R.id.recycler_sport);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The first back only closes the picker and leaves the user fragment pushed on tab 1.
        main.onBackPressed();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(1, container(main, 1).getBackStackEntryCount());
        // The second back pops that user fragment and stays on tab 1.
        main.onBackPressed();
        idle(500);
        assertEquals(0, container(main, 1).getBackStackEntryCount());
        assertEquals(1, main.viewPager.getCurrentItem());
        // visits 0, 1, 2, 1: each page once, latest last
        main.onBackPressed();
        // Revisiting page 1 moved it to the end, so the history reads 0, 2, 1. Back goes to 2,
        // then to 0, and a back on the first page finishes the activity.
        assertEquals(2, main.viewPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, main.viewPager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNoSportThePickerOpensByItselfAndTheChoiceIsStoredAndShown() {
        signIn();
        MainActivity main = launch();
        RecyclerView picker = main.findViewById(R.id.recycler_sport);
        // The adapter fills its rows asynchronously; more than one child means the sports are
        // shown under the header row.
        settle(() -> picker.getChildCount() > 1);
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(List.of("Quel sport veux-tu suivre ?", "Football", "Handball", "Basketball", "Rugby", "Volley"), texts(picker));
        // no sport yet: back keeps the picker open
        main.onBackPressed();
        assertEquals(View.VISIBLE, picker.getVisibility());
        tap(picker, "Handball");
        assertEquals(View.GONE, picker.getVisibility());
        // The stored sport id is the lower-case key, and the sport point name is stored with it.
        assertEquals("handball", AppSharedPreference.getSportId(main));
        assertEquals("But", AppSharedPreference.getSportPoint(main));
        assertEquals("Handball", text(main.getWindow().getDecorView(), R.id.title_sport));
        settle(() -> ((ImageView) main.findViewById(R.id.sportSelection)).getDrawable() != null);
        // The queue must end with a subscription to the new sport's topic.
        settle(() -> topics().endsWith("S!sport_handball,"));
    }

    @Test
    public void changingTheSportMovesTheTopicsAndReloadsTheVideosAndNewsTabs() throws Exception {
        signIn();
        MainActivity main = mainScreen("Football");
        click(main, R.id.nav_videos);
        View videos = tab(main, 1).getView();
        // Either outcome proves the football videos tab has loaded, so the later absence of its
        // football title can only come from a reload.
        settle(() -> find(videos, "Les highlights du moment en football amateur") != null
                || videos.findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE);
        click(main, R.id.title_sport);
        RecyclerView picker = main.findViewById(R.id.recycler_sport);
        View football = row(picker, "Football");
        // Only the current sport's row shows the check mark.
        assertEquals(View.VISIBLE, football.findViewById(R.id.sport_check).getVisibility());
        assertEquals(View.GONE, row(picker, "Volley").findViewById(R.id.sport_check).getVisibility());
        // the current sport again only closes the picker
        settle(() -> topics().endsWith("S!sport_football,"));
        // Snapshot taken once the football subscription is queued, so re-picking football can be
        // shown to add nothing.
        String before = topics();
        tap(picker, "Football");
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(before, topics());
        click(main, R.id.title_sport);
        tap(picker, "Volley");
        assertEquals("volley", AppSharedPreference.getSportId(main));
        assertEquals("Smash", AppSharedPreference.getSportPoint(main));
        // Exactly two operations are appended, in this order: the football topic dropped, then the
        // volley topic added.
        settle(() -> topics().equals(before + "U!sport_football,S!sport_volley,"));
        // The server's own data decides which result the reloaded tab must show, so the test holds
        // whether or not volley videos exist.
        boolean noVolleyVideo = get("/videos?freemode=false&sportID=volley&types=wow,point,fail").getInt("totalItems") == 0;
        settle(() -> find(videos, "Les highlights du moment en football amateur") == null
                && (noVolleyVideo ? videos.findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE
                : find(videos, "Les highlights du moment en volley amateur") != null));
        TendanceFragment news = tab(main, 2);
        settle(() -> news.getView().findViewById(R.id.progressBarRecyclerViewTendance).getVisibility() == View.GONE);
        // Searches the JSON text for any volley sportID. The no-result layout must be visible
        // exactly when none is found.
        boolean noVolleyNews = get("/tops/topActions.json").getJSONArray("topActions").toString().indexOf("\"sportID\":\"volley\"") < 0;
        assertEquals(noVolleyNews, news.getView().findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRequiredUpdateShowsTheDialogWhoseButtonOpensTheStore() throws Exception {
        signIn();
        try {
            // With these values no dialog shows. With the next pair it does, on a fresh launch
            // that runs the check again.
            remoteConfig("true", "3.64");
            mainScreen("Football");
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            remoteConfig("true", "3.65");
            MainActivity main = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Rematch monte d'une division", shadowOf(dialog).getTitle().toString());
            // The positive button starts a VIEW intent on the store page and leaves the main
            // screen open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(STORE, store.getDataString());
            assertFalse(main.isFinishing());
        } finally {
            // Runs even when an assertion fails, so later tests start with no required update.
            remoteConfig("false", "3.64");
        }
    }

    @Test
    public void theMainScreenSubscribesToTheAppTopicAndTheStoredSportsTopic() {
        signIn();
        mainScreen("Rugby");
        // The first start queues the app topic, then the stored sport's topic.
        settle(() -> topics().equals("S!global,S!sport_rugby,"));
        // the next start, with the sport stored
        launch();
        // A second launch queues both again, sport first this time; the queue keeps the repeats.
        settle(() -> topics().equals("S!global,S!sport_rugby,S!sport_rugby,S!global,"));
    }

    @Test
    public void eachCoachMarkShowsOnceUntilPressed() {
        signIn();
        // the camera's introduction seen: the account's coach mark may show
        AppSharedPreference.setFirstTimeCamera(context(), false);
        MainActivity main = mainScreen("Football");
        idle(1000);
        // Pressing the coach mark over the account tab button switches to tab 3 and clears its
        // first-time flag.
        press(main, main.navAccountLayout);
        assertEquals(3, main.viewPager.getCurrentItem());
        assertFalse(AppSharedPreference.firstTimeAccount(main));
        click(main, R.id.nav_videos);
        idle(1000);
        // A press at (1, 1), away from any target, is enough for this tab's flag to be cleared.
        press(main, null);
        assertFalse(AppSharedPreference.firstTimeTv(main));
        click(main, R.id.nav_news);
        idle(1000);
        press(main, null);
        assertFalse(AppSharedPreference.firstTimeNews(main));
        // With all three flags cleared, no coach mark is left on screen.
        assertNull(prompt(main.getWindow().getDecorView()));
        click(main, R.id.nav_videos);
        click(main, R.id.nav_news);
        // Revisiting the tabs and launching again must bring no coach mark back on either screen.
        MainActivity again = launch();
        idle(1000);
        assertNull(prompt(main.getWindow().getDecorView()));
        assertNull(prompt(again.getWindow().getDecorView()));
    }
}
