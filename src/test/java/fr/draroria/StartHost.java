package fr.draroria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host, not a test: Robolectric plays the phone. The Application (through TestInitializer,
 * which starts the replacement server) and the manifest's launcher run; each screen they open is started in
 * turn; then the screen now showing is printed with its visible texts and saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost extends AppTest {
    private static final Rect SCREEN = new Rect(0, 0, 1080, 1920);

    @Test
    public void run() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity current = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        for (int i = 0; i < 10; i++) {
            Intent[] started = new Intent[1];
            Activity shown = current;
            long settle = System.currentTimeMillis() + 3000;
            waitFor(() -> (started[0] = shadowOf(shown).getNextStartedActivity()) != null
                    || System.currentTimeMillis() > settle);
            if (started[0] == null) {
                break;
            }
            current = start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        }
        View screen = current.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(SCREEN.left, SCREEN.top, SCREEN.right, SCREEN.bottom);
        System.out.println("Now showing: " + current.getClass().getName());
        System.out.println("Texts: " + onScreen(screen));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
        TestInitializer.server.stop();
    }

    /** The texts inside the screen's bounds (a pager's other pages are laid out beside it). */
    private static List<String> onScreen(View v) {
        List<String> out = new ArrayList<>();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0
                || !Rect.intersects(SCREEN, new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()))) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(onScreen(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
