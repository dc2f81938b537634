package fr.draroria.Activities.ContinuousCameraActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.Activities.SearchMatch.MatchTestBase;
import fr.draroria.Adapters.VideoCameraAdapter;
import fr.draroria.AppSharedPreference;
import fr.draroria.Extensions.Camera2Recorder.Camera2;
import fr.draroria.Extensions.Camera2Recorder.MediaMuxerWrapper;
import fr.draroria.Models.User;
import fr.draroria.Models.Video;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;

/**
 * The camera screens as a phone runs them. Robolectric's camera and microphone give no frames nor sound, so the
 * screen's Camera2 is swapped for {@link PhoneCamera}, which plays the part of the phone's camera, microphone and
 * encoders; everything from the capture buttons to the drawer is the app's.
 */
public abstract class CameraTestBase extends MatchTestBase {

    /**
     * The phone's camera, microphone and encoders, filming: the buffers always hold the last seconds, and saving
     * them writes what MediaMuxerWrapper writes on a phone, a 17 s H.264 video and its AAC sound (made by ffmpeg),
     * with the times of their first packets (the sound starting 0.3 s before the picture).
     */
    public static class PhoneCamera extends Camera2 {
        PhoneCamera(Activity activity) {
            super(activity, activity.findViewById(R.id.texture), false);
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public boolean isCircularBufferEmpty() {
            return false;
        }

        @Override
        public void saveVideo(File audioFile, File videoFile) {
            try {
                ffmpeg("testsrc=size=320x240:rate=30", videoFile, "-c:v", "libx264", "-g", "30", "-pix_fmt", "yuv420p");
                ffmpeg("sine=frequency=440:sample_rate=44100", audioFile, "-c:a", "aac", "-b:a", "64k");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            MediaMuxerWrapper.timeFirstIndexVideo = (System.currentTimeMillis() - 17000) * 1000;
            MediaMuxerWrapper.timeFirstIndexAudio = MediaMuxerWrapper.timeFirstIndexVideo - 300_000;
        }

        private static void ffmpeg(String source, File out, String... codec) throws Exception {
            List<String> c = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source, "-t", "17"));
            c.addAll(List.of(codec));
            c.add(out.getPath());
            assertEquals(0, new ProcessBuilder(c).inheritIO().start().waitFor());
        }
    }

    /**
     * The camera screen for the match (none: the private one) filming with the phone's camera, after its first
     * visit, in a phone with room to spare.
     */
    protected static ContinuousCameraMatchActivity filming(Class<? extends ContinuousCameraMatchActivity> screen, Object match) {
        grant(CAMERA);
        AppSharedPreference.setFirstTimeCamera(context(), false);
        AppSharedPreference.setFirstTimeCameraSkills(context(), false);
        ShadowStatFs.registerStats(User.getVideoFolder(context()), 100_000, 100_000, 100_000);
        Intent intent = new Intent(context(), screen);
        if (match != null) {
            intent.putExtra("match", (java.io.Serializable) match);
        }
        ContinuousCameraMatchActivity camera = start(screen, intent);
        ((Camera2) ReflectionHelpers.getField(camera, "camera2")).onPause();
        ReflectionHelpers.setField(camera, "camera2", new PhoneCamera(camera));
        idle(2100);
        return camera;
    }

    /** The drawer's clips (its loading row left out) once it has n. */
    protected static List<Video> drawer(Activity camera, int n) {
        RecyclerView list = camera.findViewById(R.id.my_recycler_view);
        List<Video> rows = new ArrayList<>();
        await(() -> {
            rows.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                Video v = (Video) ((VideoCameraAdapter) list.getAdapter()).getItem(i);
                if (v.getType() != 3) {
                    rows.add(v);
                }
            }
            return rows.size() >= n;
        });
        return rows;
    }

    /** The text of the latest toast (MDToast shows its own view). */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : String.join(" ", texts(t.getView())).trim();
    }
}
