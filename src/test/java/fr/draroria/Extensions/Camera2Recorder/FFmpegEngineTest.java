package fr.draroria.Extensions.Camera2Recorder;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fr.draroria.AppTest;
import fr.draroria.Models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FFmpegEngine's two passes, run by Debian's ffmpeg through the FFmpegKit replacement, on files made by ffmpeg. */
public class FFmpegEngineTest extends AppTest {

    static String run(String... command) throws Exception {
        List<String> c = new ArrayList<>(List.of(command));
        Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * What the buffers would have written: 10 s of H.264 at 30 frames/s with a key frame every half second, and
     * 10.2 s of AAC; their first packets' times as MediaMuxerWrapper records them, the audio's offset from the video's.
     */
    static FFmpegEngine recorded(long audioAfterVideoUs) throws Exception {
        signIn();
        FFmpegEngine engine = new FFmpegEngine(context());
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30", "-t", "10", "-c:v", "libx264",
                "-g", "15", "-pix_fmt", "yuv420p", engine.mOutputVideoFile.getPath());
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "10.2",
                "-c:a", "aac", "-b:a", "64k", "-f", "mp4", engine.mOutputAudioFile.getPath());
        MediaMuxerWrapper.timeFirstIndexVideo = 1_700_000_000_000_000L;
        MediaMuxerWrapper.timeFirstIndexAudio = MediaMuxerWrapper.timeFirstIndexVideo + audioAfterVideoUs;
        return engine;
    }

    /**
     * Runs the mux of a highlight, until the callback and the clean-up after it (on ffmpeg's thread) are done;
     * returns the clip, or null on the error callback.
     */
    static File mux(FFmpegEngine engine, String matchId) {
        Object[] result = new Object[1];
        engine.executeMuxAudioVideoCommand("point", matchId, "handball", new FFmpegEngine.ffmpegListener() {
            public void onFinish(File outputFile, String duration) { result[0] = outputFile; }
            public void onError() { result[0] = "error"; }
        });
        waitFor(() -> result[0] != null && !engine.mOutputVideoFile.exists() && !engine.mOutputAudioFile.exists());
        return result[0] instanceof File ? (File) result[0] : null;
    }

    static double duration(File f, String stream) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "stream=duration",
                "-of", "csv=p=0", f.getPath()));
    }

    @Test
    public void audioStartedFirstIsCutToTheVideoAndTheClipLosesItsFirstSecondAndAHalf() throws Exception {
        FFmpegEngine engine = recorded(-500_000);
        File clip = mux(engine, "m42");
        File muxed = new File(User.getVideoFolder(context()), "muxed.mp4");
        // the audio's first 0.5 s are skipped: 9.7 s are left, which sets the length
        assertEquals(9.7, duration(muxed, "a"), 0.1);
        assertEquals(8.2, duration(clip, "a"), 0.1);
        assertEquals(User.getFinalVideoFolder(context()), clip.getParentFile());
        assertTrue(clip.getName(), clip.getName().matches("m42~\\d{13}~point~[^~]+~handball\\.mp4"));
        assertFalse(engine.mOutputVideoFile.exists() || engine.mOutputAudioFile.exists());
    }

    @Test
    public void videoStartedFirstIsCutToTheAudio() throws Exception {
        File clip = mux(recorded(500_000), "-1");
        // the video's first 0.5 s are skipped (a key frame every 0.5 s): 9.5 s are left
        assertEquals(9.5, duration(new File(User.getVideoFolder(context()), "muxed.mp4"), "v"), 0.1);
        assertEquals(8.0, duration(clip, "v"), 0.1);
        assertEquals(User.getPrivateVideoFolder(context()), clip.getParentFile());
    }

    @Test
    public void aRecordingFfmpegCannotReadEndsInAnErrorAndIsDropped() throws Exception {
        FFmpegEngine engine = recorded(0);
        Files.write(engine.mOutputVideoFile.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        String[] before = User.getFinalVideoFolder(context()).list();
        assertNull(mux(engine, "m42"));
        assertFalse(engine.mOutputVideoFile.exists() || engine.mOutputAudioFile.exists());
        assertEquals(before.length, User.getFinalVideoFolder(context()).list().length);
    }
}
