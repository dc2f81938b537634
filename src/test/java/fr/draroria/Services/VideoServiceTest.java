/*
 * Drives the app's video upload pipeline under Robolectric: each test signs in, makes a real mp4
 * with ffmpeg in the user's video folder, brings the process to the foreground so VideoService
 * starts, then forces the polls of VideoService's java.util.Timer and runs the TransferService
 * those polls start. period() and poll() read and change that Timer's queued task through Unsafe,
 * which lets a test check the poll pace (60000 or 12000 ms) and skip the wait. The statics
 * VideoService and UploadService keep across tests are cleared before each test, and the process
 * lifecycle goes back to CREATED after each. A test must call signIn() and clip() before
 * foreground(), and foreground() before poll() or transfer().
 */
package fr.draroria.Services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import fr.draroria.AppSharedPreference;
import fr.draroria.Models.Constants;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.PageTest;
import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoServiceTest extends PageTest {

    @Before
    public void reset() throws Exception {
        stopEarlierUploads();
    }

    @After
    public void background() {
        // ProcessLifecycleOwner is one object for the whole process, so without this the next test
        // would start with the app already resumed.
        process().setCurrentState(Lifecycle.State.CREATED);
    }

    @Test
    public void aClipInFinalBecomesAServerVideoAndItsFileGoes() throws Exception {
        signIn();
        // A real match id puts the clip in the final folder, which is what sets this test apart
        // from the "-1" private clips.
        File clip = clip(addMatch("us-st-aubin", "fc-val-brenne"), "wow");
        List<String> uploaded = new ArrayList<>();
        // Records the "resultValue" extra of each "uploaded" broadcast; the lambdas below read
        // this list from other threads' results only through waitFor.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploaded.add(intent.getStringExtra("resultValue"));
            }
        }, new IntentFilter("uploaded"), Context.RECEIVER_NOT_EXPORTED);

        foreground();
        TransferService service = transfer();
        // While it sends, TransferService runs in the foreground with this title.
        assertEquals("Tes vidéos sont en cours d'envoi !",
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // sent: the notification goes; the file stays until the server reports the stream
        assertEquals(0, shadowOf((NotificationManager) context().getSystemService("notification")).size());
        // The clip stays on disk while the server has not yet reported the stream as "ready", and
        // the poll pace is back to one minute.
        waitFor(() -> status(clip.getName()).contains("\"ready\""));
        assertTrue(clip.exists());
        assertEquals(60000, period());

        // Forcing the next poll is what makes the ready state reach the app: it then broadcasts a
        // JSON array whose first entry names the clip and deletes the local file.
        poll();
        waitFor(() -> !uploaded.isEmpty());
        assertFalse(clip.exists());
        JSONObject video = new JSONArray(uploaded.get(0)).getJSONObject(0);
        assertEquals(clip.getName(), video.getString("filename"));
        // The stream URL must serve an HLS playlist, whose first line is #EXTM3U.
        assertTrue(new Scanner(new URL(video.getString("streamURL")).openStream()).nextLine().startsWith("#EXTM3U"));
    }

    @Test
    public void wifiOnlyHoldsTheClipBackOnMobileData() throws Exception {
        signIn();
        // With the wifi-only preference on and no wifi network set, the poll below starts no
        // TransferService and the server never hears of the clip.
        AppSharedPreference.setUploadwifi(context(), true);
        File clip = clip("-1", "fail");
        foreground();
        assertEquals(60000, period());
        poll();
        assertNull(shadowOf((Application) context()).getNextStartedService());
        assertEquals("[null]", status(clip.getName()));

        // Marks a connected wifi network both in the per-type table and as the active network, so
        // the next poll lets the upload go.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        network.setActiveNetworkInfo(wifi);
        poll();
        transfer();
        assertTrue(status(clip.getName()).contains(clip.getName()));
    }

    @Test
    public void aFailedUploadIsTriedAgainAtTheNextPoll() throws Exception {
        signIn();
        File clip = clip("-1", "point");
        // the server can't be reached for one poll, then the storage refuses the upload
        String server = Constants.urlRematch;
        // The first poll hits a path the server does not serve; it still rearms at 60000 ms and
        // starts no TransferService.
        Constants.urlRematch = server + "/hors-service";
        foreground();
        waitFor(() -> period() == 60000);
        Constants.urlRematch = server;
        assertNull(shadowOf((Application) context()).getNextStartedService());

        // The transfer runs against the same unserved path, so the upload fails, the server
        // reports nothing and the clip is kept.
        System.setProperty("replacement.server", server + "/hors-service");
        poll();
        transfer();
        System.setProperty("replacement.server", server);
        assertEquals("[null]", status(clip.getName()));
        assertTrue(clip.exists());

        // for 10 s after the end of an upload, the clip still counts as being sent
        poll();
        // Right after the failed upload the clip is still held back, so this poll starts nothing;
        // only after idle(10000) does the next poll send it.
        assertNull(shadowOf((Application) context()).getNextStartedService());
        idle(10000);
        poll();
        transfer();
        assertTrue(status(clip.getName()).contains(clip.getName()));
    }

    @Test
    public void aRecordingAnnouncedKeepsTheTwelveSecondPaceUntilItsClipIsSent() throws Exception {
        signIn();
        foreground();
        // Announcing a recording switches the poll to 12000 ms; after the clip made later is sent
        // the pace returns to 60000.
        VideoService.getInstance().newVideoRecorded();
        waitFor(() -> period() == 12000);
        File clip = clip("-1", "wow");
        poll();
        transfer();
        assertEquals(60000, period());
        assertTrue(status(clip.getName()).contains(clip.getName()));
    }

    @Test
    public void aClipDeletedOnTheServerIsNoLongerAwaited() throws Exception {
        signIn();
        File clip = clip("-1", "wow");
        foreground();
        transfer();
        Video video = new Video();
        // The server's id of the clip, from the first status entry, becomes node_id so
        // deleteVideoServer targets it.
        video.setNode_id(new JSONArray(status(clip.getName())).getJSONObject(0).getString("id"));
        // A one-element array lets the anonymous listener set a flag the waitFor lambda can read.
        boolean[] deleted = new boolean[1];
        VideoService.deleteVideoServer(context(), video, new Video.deleteVideoUserListener() {
            @Override
            public void onResponse() {
                deleted[0] = true;
            }

            @Override
            public void onError() {
            }
        });
        waitFor(() -> deleted[0]);
        // After the deletion, this poll drops the clip: the local file goes and the pace returns
        // to one minute.
        poll();
        assertFalse(clip.exists());
        // nothing is left to wait for: back to the one-minute pace
        assertEquals(60000, period());
    }

    @Test
    public void aClipOfAHundredMillisecondsIsDeletedNotSent() throws Exception {
        signIn();
        File clip = clip("-1", "wow");
        // Overrides the 2000 ms that clip() registered; the transfer then deletes the file and the
        // server never sees it.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        foreground();
        transfer();
        assertFalse(clip.exists());
        assertEquals("[null]", status(clip.getName()));
    }

    /**
     * A process starts with no poll armed and nothing being sent: Robolectric keeps the statics of earlier tests
     * (a poll armed, clips whose TransferService never ran).
     */
    public static void stopEarlierUploads() throws Exception {
        VideoService.getInstance().stopService();
        // uploadingVideos is a private static of UploadService, so it is reached by reflection.
        Field sending = UploadService.class.getDeclaredField("uploadingVideos");
        sending.setAccessible(true);
        ((List<?>) sending.get(null)).clear();
    }

    /**
     * A 2 s mp4 of the signed-in user as FFmpegEngine names it, in videos/final, or videos/prive for matchId
     * "-1"; its duration as the device's MediaMetadataRetriever reads it.
     */
    public static File clip(String matchId, String action) throws Exception {
        File dir = matchId.equals("-1") ? User.getPrivateVideoFolder(context()) : User.getFinalVideoFolder(context());
        dir.mkdirs();
        // Name parts: matchId~millis~action~userId~football.mp4; the current time keeps clips made
        // in one test apart.
        File clip = new File(dir, matchId + "~" + System.currentTimeMillis() + "~" + action + "~"
                + AppSharedPreference.getUserId(context()) + "~football.mp4");
        // Needs ffmpeg on the PATH: lavfi's testsrc makes 2 s of a 320x240, 25 fps pattern, and -y
        // overwrites any file of that name.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=320x240:rate=25", "-t", "2", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // Robolectric's MediaMetadataRetriever does not read the file, so the 2000 ms matching "-t
        // 2" is registered by hand.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        return clip;
    }

    /** The app comes to the foreground as the system reports it; returns once Initializer has started VideoService. */
    public static void foreground() throws Exception {
        // Going to CREATED first makes observers see a fresh move to RESUMED even when the process
        // was already resumed.
        process().setCurrentState(Lifecycle.State.CREATED);
        process().setCurrentState(Lifecycle.State.RESUMED);
        Field active = VideoService.class.getDeclaredField("serviceIsActive");
        active.setAccessible(true);
        waitFor(() -> {
            try {
                return active.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static LifecycleRegistry process() {
        return (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    }

    /** Runs TransferService as the system would with the intent UploadService started it with, until it stops. */
    public static TransferService transfer() {
        ShadowApplication app = shadowOf((Application) context());
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the first intent UploadService started, for
        // building the service from it.
        waitFor(() -> (started[0] = app.getNextStartedService()) != null);
        // create() then startCommand with start id 1, as the system would; the wait below lasts
        // until the service stops itself.
        TransferService service = Robolectric.buildService(TransferService.class, started[0]).create()
                .startCommand(0, 1).get();
        waitFor(() -> app.getNextStoppedService() != null);
        return service;
    }

    /** The period (ms) of the poll VideoService's java.util.Timer has armed, 0 when none. */
    public static long period() {
        TimerTask task = armed();
        // TimerTask.period holds the repeat interval in ms, read directly because java.util is
        // closed to reflection.
        return task == null ? 0 : UNSAFE.getLong(task, offset(TimerTask.class, "period"));
    }

    /** Makes the armed poll due now, as if its period had passed, and waits until it is answered (the next is armed). */
    public static void poll() throws Exception {
        // The poll counts as answered only once mTimer holds a different Timer with a task queued.
        Timer before = timer();
        TimerTask task = armed();
        if (task == null) {
            throw new AssertionError("no poll armed");
        }
        // Under the queue's lock, as the Timer thread takes it, the task's next run is set to now
        // and notify wakes that thread, which then finds the task due.
        Object queue = UNSAFE.getObject(before, offset(Timer.class, "queue"));
        synchronized (queue) {
            UNSAFE.putLong(task, offset(TimerTask.class, "nextExecutionTime"), System.currentTimeMillis());
            queue.notify();
        }
        waitFor(() -> timer() != before && armed() != null);
    }

    private static Timer timer() {
        try {
            Field f = VideoService.class.getDeclaredField("mTimer");
            f.setAccessible(true);
            return (Timer) f.get(VideoService.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // java.util is not open to reflection: the Timer's queue is read with Unsafe
    private static final Unsafe UNSAFE;

    static {
        try {
            // theUnsafe is the private static that holds the single Unsafe instance.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static long offset(Class<?> c, String field) {
        try {
            return UNSAFE.objectFieldOffset(c.getDeclaredField(field));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    private static TimerTask armed() {
        Timer timer = timer();
        if (timer == null) {
            return null;
        }
        // TaskQueue is a binary heap indexed from 1: size 0 means nothing is scheduled, and
        // queue[1] is the task due soonest.
        Object queue = UNSAFE.getObject(timer, offset(Timer.class, "queue"));
        synchronized (queue) {
            int size = UNSAFE.getInt(queue, offset(queue.getClass(), "size"));
            return size == 0 ? null : (TimerTask) ((Object[]) UNSAFE.getObject(queue, offset(queue.getClass(), "queue")))[1];
        }
    }
}
