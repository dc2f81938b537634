package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Holds the last seconds of encoded video. Once the data area or the packet table is full, each
 * new packet drops as many of the oldest packets as it needs room for. The encoder thread adds
 * while a save reads, so every access is synchronized and chunks are handed out as copies.
 */
public class CircularVideoBuffer {

    // Encoded stream contents.
    private final byte[] mDataBuffer;

    // Meta-data describing what's in the buffer. All arrays are the same size.
    private final int[] mPacketFlags;
    private final long[] mPacketPtsUsec;
    private final int[] mPacketStart;
    private final int[] mPacketLength;

    // Tail is the oldest packet, head is one past the newest. If equal, the list is empty.
    private int mMetaHead;
    private int mMetaTail;

    /**
     * Sizes the data area for spanSec seconds at bitRate (1920x1080 at 15,552,000 bps for 15 s is
     * about 29 MB) and the packet table for twice the expected frame count.
     */
    public CircularVideoBuffer(int bitRate, int frameRate, int spanSec) {
        mDataBuffer = new byte[(int) ((long) bitRate * spanSec / 8)];
        int maxPackets = frameRate * spanSec * 2;
        mPacketFlags = new int[maxPackets];
        mPacketPtsUsec = new long[maxPackets];
        mPacketStart = new int[maxPackets];
        mPacketLength = new int[maxPackets];
    }

    /**
     * Copies the bytes between buf's position and limit.
     */
    public synchronized void add(ByteBuffer buf, int flags, long presentationTimeUsec) {
        int size = buf.remaining();
        int start = getHeadStart();
        while (mMetaHead != mMetaTail && !hasRoom(start, size)) {
            mMetaTail = next(mMetaTail);
            start = getHeadStart();
        }
        // A packet reaching the end of the data area continues at its start.
        int firstSize = Math.min(size, mDataBuffer.length - start);
        buf.get(mDataBuffer, start, firstSize);
        buf.get(mDataBuffer, 0, size - firstSize);

        mPacketFlags[mMetaHead] = flags;
        mPacketPtsUsec[mMetaHead] = presentationTimeUsec;
        mPacketStart[mMetaHead] = start;
        mPacketLength[mMetaHead] = size;
        mMetaHead = next(mMetaHead);
    }

    private int next(int idx) {
        return (idx + 1) % mPacketStart.length;
    }

    private int getHeadStart() {
        if (mMetaHead == mMetaTail) {
            return 0;
        }
        int beforeHead = (mMetaHead + mPacketStart.length - 1) % mPacketStart.length;
        return (mPacketStart[beforeHead] + mPacketLength[beforeHead]) % mDataBuffer.length;
    }

    /**
     * One packet slot stays unused to tell full from empty, and the new data must end before the
     * tail's data.
     */
    private boolean hasRoom(int start, int size) {
        if (next(mMetaHead) == mMetaTail) {
            return false;
        }
        int free = (mPacketStart[mMetaTail] - start + mDataBuffer.length) % mDataBuffer.length;
        return size < free;
    }

    /**
     * True while idx lies between the tail and the head, i.e. it has not been dropped.
     */
    private boolean isStored(int idx) {
        int n = mPacketStart.length;
        return idx >= 0 && (idx - mMetaTail + n) % n < (mMetaHead - mMetaTail + n) % n;
    }

    public synchronized void resetAll() {
        mMetaHead = mMetaTail;
    }

    /**
     * Returns the oldest key frame, where a file can start, or -1 when there is none.
     */
    public synchronized int getFirstIndex() {
        for (int idx = mMetaTail; idx != mMetaHead; idx = next(idx)) {
            if ((mPacketFlags[idx] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                return idx;
            }
        }
        return -1;
    }

    public synchronized long getTimeIndex(int idx) {
        return mPacketPtsUsec[idx];
    }

    /**
     * Returns the next index, or -1 past the newest packet.
     */
    public synchronized int getNextIndex(int idx) {
        int next = next(idx);
        return next == mMetaHead ? -1 : next;
    }

    /**
     * Returns a copy of the packet at idx, its data at offset 0, and fills info. Throws when the
     * packet was dropped since the walk reached it.
     */
    public synchronized ByteBuffer getChunk(int idx, MediaCodec.BufferInfo info) {
        if (!isStored(idx)) {
            throw new IllegalStateException("packet " + idx + " was dropped");
        }
        int start = mPacketStart[idx];
        int len = mPacketLength[idx];
        byte[] chunk = new byte[len];
        int firstSize = Math.min(len, mDataBuffer.length - start);
        System.arraycopy(mDataBuffer, start, chunk, 0, firstSize);
        System.arraycopy(mDataBuffer, 0, chunk, firstSize, len - firstSize);
        info.set(0, len, mPacketPtsUsec[idx], mPacketFlags[idx]);
        return ByteBuffer.wrap(chunk);
    }
}
