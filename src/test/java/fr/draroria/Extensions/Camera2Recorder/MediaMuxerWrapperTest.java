package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import fr.draroria.AppTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Robolectric's MediaMuxer writes the samples it is given end to end: the files show what the walks wrote. */
public class MediaMuxerWrapperTest extends AppTest {

    /** Packet n: size bytes, each (n % 100), as an encoder hands it (position to limit, in a larger buffer). */
    private static ByteBuffer packet(int n, int size) {
        ByteBuffer b = ByteBuffer.allocate(size + 8);
        b.position(4);
        for (int i = 0; i < size; i++) {
            b.put((byte) (n % 100));
        }
        b.position(4).limit(4 + size);
        return b;
    }

    private static byte[] packets(int from, int to, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = from; n < to; n++) {
            byte[] p = new byte[size];
            packet(n, size).get(p);
            out.write(p, 0, size);
        }
        return out.toByteArray();
    }

    @Test
    public void theVideoFileRunsFromTheOldestKeptKeyFrameToTheNewestPacket() throws Exception {
        // 2 s at 16 kb/s and 10 frames/s: 4000 bytes, 40 packet slots; a key frame every 10 frames
        CircularVideoBuffer buffer = new CircularVideoBuffer(16000, 10, 2);
        for (int n = 0; n < 50; n++) {
            buffer.add(packet(n, 100), n % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, 1_000_000_000L + n * 100_000L);
        }
        File file = File.createTempFile("VID_", ".mp4");
        new MediaMuxerWrapper().saveVideo(file, buffer, MediaFormat.createVideoFormat("video/avc", 320, 240));
        // packets 11 to 49 are kept (39 slots); the first key frame among them is packet 20
        assertArrayEquals(packets(20, 50, 100), Files.readAllBytes(file.toPath()));
        assertEquals(1_000_000_000L + 20 * 100_000L, MediaMuxerWrapper.timeFirstIndexVideo);
    }

    @Test
    public void theAudioFileKeepsTheLastSecondsTheRecorderWasGiven() throws Exception {
        MediaAudioRecorder recorder = new MediaAudioRecorder(2);
        MediaAudioEncoder encoder = new MediaAudioEncoder(recorder);
        recorder.start();
        recorder.sendFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), encoder);
        // 4 s of AAC at 64 kb/s: 186-byte frames of 1024 samples (23.2 ms)
        long frameUs = 1024 * 1_000_000L / 44100;
        for (int n = 0; n < 172; n++) {
            recorder.addIntoCircularBuffer(packet(n, 186), 0, 1_000_000_000L + n * frameUs, encoder);
        }
        File file = File.createTempFile("AUD_", ".mp4");
        recorder.saveAudio(file);
        byte[] saved = Files.readAllBytes(file.toPath());
        int kept = saved.length / 186;
        assertEquals(0, saved.length % 186);
        // the buffer holds 2 s of 64 kb/s (16000 bytes)
        assertTrue(kept + " frames", kept * frameUs > 1_900_000 && kept * frameUs <= 2_000_000);
        assertEquals(1_000_000_000L + (172 - kept) * frameUs, MediaMuxerWrapper.timeFirstIndexAudio);
        byte[] newest = new byte[(kept - 1) * 186];
        System.arraycopy(saved, 186, newest, 0, newest.length);
        // from the second oldest on (the oldest may be partly overwritten: FFmpegEngine cuts the first 1.5 s)
        assertArrayEquals(packets(172 - kept + 1, 172, 186), newest);
    }

    @Test
    public void largerPacketsAfterSmallOnesDropEnoughOldOnesToFit() throws Exception {
        MediaAudioRecorder recorder = new MediaAudioRecorder(2);
        MediaAudioEncoder encoder = new MediaAudioEncoder(recorder);
        recorder.start();
        recorder.sendFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), encoder);
        // 1000 quiet 20-byte frames fill the 16000 bytes, then 100 frames of 186 bytes follow
        for (int n = 0; n < 1100; n++) {
            recorder.addIntoCircularBuffer(packet(n, n < 1000 ? 20 : 186), 0, 1_000_000_000L + n * 23_219L, encoder);
        }
        File file = File.createTempFile("AUD_", ".mp4");
        recorder.saveAudio(file);
        byte[] saved = Files.readAllBytes(file.toPath());
        int kept = saved.length / 186;
        assertTrue(kept + " frames", kept > 80);
        // every kept frame is whole, the oldest included
        assertArrayEquals(packets(1100 - kept, 1100, 186), saved);
    }
}
