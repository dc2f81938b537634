package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.draroria.AppTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CircularVideoBufferTest extends AppTest {

    /** 1000 bytes of data (8000 bps for 1 s), 10 packet slots. */
    private final CircularVideoBuffer buffer = new CircularVideoBuffer(8000, 5, 1);

    /** Adds a packet of size bytes, all equal to pts, as MediaVideoEncoder does (position to limit). */
    private void add(int pts, int size, boolean key) {
        ByteBuffer b = ByteBuffer.allocate(size + 4);
        b.position(2);
        for (int i = 0; i < size; i++) b.put((byte) pts);
        b.position(2).limit(2 + size);
        buffer.add(b, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, pts);
    }

    /** The packets MediaMuxerWrapper.saveVideo would write: from the first index to the newest. */
    private List<Long> walk() {
        List<Long> out = new ArrayList<>();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = buffer.getFirstIndex(); i >= 0; i = buffer.getNextIndex(i)) {
            ByteBuffer chunk = buffer.getChunk(i, info);
            byte[] data = new byte[info.size];
            chunk.get(data);
            byte[] expected = new byte[info.size];
            Arrays.fill(expected, (byte) info.presentationTimeUs);
            assertArrayEquals(expected, data);
            out.add(info.presentationTimeUs);
        }
        return out;
    }

    @Test
    public void fullDataDropsTheOldestAndKeepsWrappedPacketsWhole() {
        for (int pts = 0; pts < 5; pts++) add(pts, 300, true);
        // 300-byte packets: only three fit in 1000 bytes; packet 3 wraps around the end
        assertEquals(List.of(2L, 3L, 4L), walk());
    }

    @Test
    public void fullPacketTableDropsTheOldest() {
        for (int pts = 0; pts < 15; pts++) add(pts, 1, true);
        // one slot of ten stays free to tell full from empty
        assertEquals(List.of(6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L), walk());
    }

    @Test
    public void aSaveStartsOnTheOldestKeptKeyFrame() {
        assertEquals(-1, buffer.getFirstIndex());
        add(0, 300, true);
        add(1, 300, false);
        assertEquals(List.of(0L, 1L), walk());
        add(2, 300, false);
        add(3, 300, true);
        add(4, 300, false);
        // key frame 0 was dropped: the file starts at key frame 3, not at the delta frame 2
        assertEquals(List.of(3L, 4L), walk());
        buffer.resetAll();
        assertEquals(-1, buffer.getFirstIndex());
    }

    @Test
    public void aPacketDroppedDuringTheWalkIsRefused() {
        add(0, 400, true);
        int first = buffer.getFirstIndex();
        add(1, 400, true);
        add(2, 400, true);
        assertThrows(IllegalStateException.class, () -> buffer.getChunk(first, new MediaCodec.BufferInfo()));
    }
}
