package fr.draroria;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import fr.draroria.Models.User;
import fr.draroria.Services.VideoService;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the app on the replacement server (TestInitializer), and ways to drive its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestInitializer.class)
public abstract class AppTest {
    protected static final String PASSWORD = "motdepasse1";
    private static int users;
    /** The screens the test started, oldest first. */
    protected static final List<ActivityController<?>> started = new ArrayList<>();

    /** A pseudo no earlier test used: the server keeps its state for the whole run. */
    protected static String newPseudo() {
        return "joueur" + (++users) + (System.nanoTime() % 1000);
    }

    /**
     * A new account, signed in and with its details stored as ConnectActivity does it, the tutorial
     * seen: the state in which the launcher opens MainActivity.
     */
    protected static String signIn() {
        String pseudo = newPseudo();
        Object[] result = new Object[1];
        Amplify.Auth.signUp(pseudo, PASSWORD, AuthSignUpOptions.builder()
                .userAttribute(AuthUserAttributeKey.email(), pseudo + "@mail.example").build(),
                r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        result[0] = null;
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
        AppSharedPreference.setGlobalTutorialCompleted(context(), true);
        return pseudo;
    }

    /**
     * A clip of a signed-in user (matchId "" for a private one) sent as TransferService sends it (same key and
     * metadata) through the app's storage plugin; returns once the server made its stream.
     */
    protected static void uploadClip(String pseudo, String matchId, String action) throws Exception {
        String date = String.valueOf(System.currentTimeMillis());
        File clip = new File(context().getCacheDir(), (matchId.isEmpty() ? "-1" : matchId) + "~" + date + "~" + action
                + "~" + pseudo + "~football.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25", "-t", "2", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new AssertionError("ffmpeg failed");
        }
        Map<String, String> meta = new HashMap<>();
        meta.put("pseudo", pseudo);
        meta.put("date", date);
        meta.put("duration", "2000");
        meta.put("sport", "football");
        meta.put("action", action);
        if (!matchId.isEmpty()) {
            meta.put("match", matchId);
        }
        String key = (matchId.isEmpty() ? "videos/freemode/" : "videos/matches/" + matchId + "/") + pseudo + "/"
                + date + "/" + clip.getName();
        Object[] result = new Object[1];
        Amplify.Storage.uploadFile(key, clip, StorageUploadFileOptions.builder().metadata(meta)
                .accessLevel(StorageAccessLevel.PUBLIC).build(), r -> result[0] = r, e -> result[0] = e);
        waitFor(() -> result[0] != null);
        waitFor(() -> status(clip.getName()).contains("\"ready\""));
    }

    /** The server's upload status of a clip (POST /videos/status, as VideoService asks), read without the app. */
    protected static String status(String clipName) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestInitializer.server.baseUrl() + "/videos/status").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(("[\"" + clipName + "\"]").getBytes(StandardCharsets.UTF_8));
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
                return in.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        started.add(c);
        return c.setup().get();
    }

    /**
     * The user leaves: the screens the test started end as the system ends them (windows removed, players
     * released), the upload poll stops, and the requests still in flight land now. Robolectric clears the
     * main looper between tests, not the threads that post to it: nothing of this test may reach the next one.
     */
    @After
    public void leave() throws ReflectiveOperationException {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.remove(i).close();
        }
        VideoService.getInstance().stopService();
        ThreadPoolExecutor network = (ThreadPoolExecutor) TestInitializer.field(ANRequest.class, "EXECUTOR").get(null);
        // Amplify's start, which the next Application starts again
        ThreadPoolExecutor amplify = (ThreadPoolExecutor) TestInitializer.field(Amplify.class, "INITIALIZATION_POOL").get(null);
        waitFor(() -> quiet(network) && quiet(amplify) && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean quiet(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Waits for the activity to start another, then starts that one as the system would. */
    @SuppressWarnings("unchecked")
    protected static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return start((Class<Activity>) Class.forName(started[0].getComponent().getClassName()), started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the user sees on the screen, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    protected static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
