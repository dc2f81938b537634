/*
 * Drives a DragView inside a Robolectric activity and checks where it settles. show() builds the
 * view, logs each onExpanded and each state name into events, and sets the maximized height to 200
 * px. now() condenses the state, percent, player height and container visibility into one string.
 * drag() sends a down event, ten evenly spaced moves and an up event, then runs the main looper so
 * the release animation can finish. The tests compare that string and the event order after
 * programmatic calls and after slow or fast drags.
 */
package fr.draroria.Extensions.DragView;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DragViewTest extends AppTest {
    /**
     * onChangePercent adds nothing, so this holds only expansions and state changes, in the order
     * the listener received them.
     */
    private final List<String> events = new ArrayList<>();
    private DragView drag;

    /** A DragView filling a screen, its player 200 px high when maximized; the listener's calls go to events. */
    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        drag = new DragView(activity);
        drag.setDragListener(new DragView.DragListener() {
            public void onExpanded() { events.add("expanded"); }
            public void onChangeState(DragView.State state) { events.add(state.name()); }
            public void onChangePercent(float percent) { }
        });
        activity.setContentView(drag);
        // Runs the looper's pending tasks so the attached view is laid out before its maximized
        // height is set.
        settle();
        drag.setHeightMax(200, false);
    }

    private static void settle() {
        // Advances the paused main looper by 2 s and runs every task due in that time, so
        // animations started before this call have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The state, percent and player frame: "MAX 0.0 200 visible". */
    private String now() {
        // Visibility is read from the first frame's parent, the container that the CLOSE state
        // hides.
        View frames = (View) drag.getFrameFirst().getParent();
        return drag.getMCurrentState() + " " + drag.getMCurrentPercent() + " " + drag.getFrameFirst().getLayoutParams().height
                + (frames.getVisibility() == View.VISIBLE ? " visible" : " hidden");
    }

    /** A vertical drag from the top of the player frame by dy px over the given time. */
    private void drag(float dy, long millis) {
        // The frame's top is relative to its parent, so the parent's top is added to get DragView
        // coordinates; the extra 5 px puts the touch inside the frame.
        float y = drag.getFrameFirst().getTop() + ((View) drag.getFrameFirst().getParent()).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            // For example, dy = 0.3 × range over 1000 ms moves 0.03 × range every 100 ms, slow
            // enough that only the distance decides the result.
            drag.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 10, 0));
        }
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 50, y + dy, 0));
        settle();
    }

    @Test
    public void maximizeMinimizeAndCloseSettleAndTellTheListener() {
        show();
        // The view starts closed, with percent 1.0 and the minimized height, before any call.
        assertEquals("CLOSE 1.0 " + drag.getMHeightWhenMin() + " hidden", now());
        drag.maximize();
        settle();
        assertEquals("MAX 0.0 200 visible", now());
        drag.minimize();
        settle();
        assertEquals("MIN 1.0 " + drag.getMHeightWhenMin() + " visible", now());
        drag.close();
        settle();
        assertEquals("CLOSE 1.0 " + drag.getMHeightWhenMin() + " hidden", now());
        // it comes back from closed
        drag.maximize();
        settle();
        // Minimize and close add only their state name, while each maximize logs "expanded" before
        // "MAX", including the one from CLOSE.
        assertEquals(List.of("expanded", "MAX", "MIN", "CLOSE", "expanded", "MAX"), events);
    }

    @Test
    public void aReleasedDragGoesToTheNearerEndUnlessFlung() {
        show();
        drag.maximize();
        settle();
        // This is the distance the player travels between maximized and minimized, so the
        // fractions below are relative to that travel.
        int range = drag.getHeight() - drag.getMHeightWhenMin() - drag.getMMarginBottomWhenMin();
        drag(range * 0.3f, 1000);
        assertEquals("MAX", drag.getMCurrentState().name());
        // Unlike the 30% drag, which falls back to MAX, 70% passes the midpoint and ends at MIN.
        drag(range * 0.7f, 1000);
        assertEquals("MIN", drag.getMCurrentState().name());
        // a quick short flick up
        drag(-range * 0.2f, 50);
        assertEquals("MAX", drag.getMCurrentState().name());
    }
}
