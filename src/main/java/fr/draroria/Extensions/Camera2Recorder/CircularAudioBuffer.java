package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Holds buffered encoded audio data.  The buffer starts out
 * "empty".  As data is submitted, we fill up the buffer.  Once the buffer is full, each
 * submission causes old data to be quietly dropped.
 */
public class CircularAudioBuffer {
    MediaAudioRecorder mediaAudioRecorder;
    boolean canAddfix=true;

    private static final String TAG = "tag";
    private static final boolean VERBOSE = false;           // lots of logging
    private static final boolean EXTRA_DEBUG = true;        // extra debug for buffer management

    // Raw audio stream contents.
    private byte[] mDataBuffer;
    private ByteBuffer mDataBufferWrapper;  // provides absolute-position API on mDataBuffer

    // Meta-data describing what's in the buffer.  All arrays are the same size.
    private int[] mPacketFlags;
    private long[] mPacketPtsUsec;
    private int[] mPacketStart;
    private int[] mPacketLength;

    // Tail is the oldest packet, head is one past the newest.
    // If equal, the list is empty.  Indices wrap at the end of the arrays.
    private int mMetaHead;
    private int mMetaTail;


    /**
     * Constructor.  Sizes the data area from the sample rate and bit depth, and the
     * packet tables from the duration and bit depth.
     */
    public CircularAudioBuffer(int sampleRate, int bufferDurationSec,int bitsSound,MediaAudioRecorder mAudioRecorder) {
        // Data area: sampleRate * bitsSound / 8 bytes.
        int bufferByteSize = sampleRate * bitsSound
                     / 8;
        // Data area holds one second of raw-rate audio, e.g. 44100 * 16 / 8 = 88200 bytes.
        mDataBuffer = new byte[bufferByteSize];
        mDataBufferWrapper = ByteBuffer.wrap(mDataBuffer);

        // Packet slots scale with duration and bit depth, e.g. 5 s * 16 * 2 = 160 slots; one slot
        // stays unused to tell full from empty.
        int maxNumPackets = bufferDurationSec  * bitsSound*2;
        mPacketFlags = new int[maxNumPackets];
        mPacketPtsUsec = new long[maxNumPackets];
        mPacketStart = new int[maxNumPackets];
        mPacketLength = new int[maxNumPackets];
    }


    public void add(ByteBuffer buf, int flags, long presentationTimeUsec) {
        int packetSize = buf.limit() - buf.position();

        //Manage all fix/ajustment stuff
        if(canAddfix){
         // The add that first fails canAdd ends the fill phase and drops old packets below.
         canAddfix(packetSize);
        }
        if(!canAddfix){
            // Once full, every add drops oldest packets until the new one fits.
            while(!canAdd(packetSize)){
                removeTail();
            }
        }

        final int allocSize = mDataBuffer.length;
        final int maxPackets = mPacketStart.length;
        int newDataStart = getHeadStart();

        // Copy the data from buf to mDataBuffer.
        //Append to Head
        mPacketFlags[mMetaHead] = flags;
        mPacketPtsUsec[mMetaHead] = presentationTimeUsec;
        mPacketStart[mMetaHead] = newDataStart;
        mPacketLength[mMetaHead] = packetSize;
        // Strict "<": a packet ending exactly at allocSize takes the two-chunk path with a
        // zero-length second copy. E.g. allocSize 88200, start 88000, size 300: 200 bytes at the
        // end, 100 at 0.
        if (newDataStart + packetSize < allocSize) {
            // One chunk, starts at newDataStart, ends before allocSize.
            buf.get(mDataBuffer, newDataStart, packetSize);
        } else {
            // Two chunks, ends at end of buf and starts at 0.
            int firstSize = allocSize - newDataStart;
            buf.get(mDataBuffer, newDataStart, firstSize);
            buf.get(mDataBuffer, 0, packetSize - firstSize);
        }

        mMetaHead = (mMetaHead + 1) % maxPackets;
        //Add EOB at Head
        mPacketFlags[mMetaHead] = 0x77AACCFF;
        mPacketPtsUsec[mMetaHead] = -1000000000;;
        mPacketStart[mMetaHead] = -100000;;
        mPacketLength[mMetaHead] = 0x7FFFFFFF;;
    }

    /**
     * Computes the position at which data should be inserted.
     */
    private int getHeadStart() {
        if (mMetaHead == mMetaTail) {
            // List is empty, start at zero.
            return 0;
        }
        final int allocSize = mDataBuffer.length;
        final int maxPackets = mPacketStart.length;
        final int beforeHead = (mMetaHead + maxPackets - 1) % maxPackets;
        // Leaves a one-byte gap after the previous packet: start 100, length 50 gives 151, wrapped
        // by allocSize.
        return (mPacketStart[beforeHead] + mPacketLength[beforeHead] + 1) % allocSize;
    }


    /**
     * Determines whether there is space for a packet of the given size.
     */
    private boolean canAdd(int packetSize) {
        final int allocSize = mDataBuffer.length;
        final int maxPackets = mPacketStart.length;

        if (packetSize > allocSize) {
            // A packet larger than the whole data area can never be stored, even after dropping
            // everything.
            throw new RuntimeException("Enormous packet: " + packetSize + " vs. buffer " +
                    allocSize);
        }
        if (mMetaHead == mMetaTail) {
            // List is empty, can always insert.
            return true;
        }
        if (((mMetaHead + 1) % maxPackets) == mMetaTail) {
            // In order to distinguish between "full" and "empty", we reserve the last
            // element of mPacketStart.
            return false;
        }

        // See if there's enough room between the start of the data area (newDataStart) and
        // the start of the oldest item we still want (the tail).
        int newDataStart = getHeadStart();
        // Free bytes from the new start up to the tail's data, wrapping: tail 1000, start 5000,
        // allocSize 88200 gives 84200. The packet must also leave the one-byte gap before the
        // tail, or the next start would pass the tail's data.
        return packetSize < (mPacketStart[mMetaTail] + allocSize - newDataStart) % allocSize;
    }

    //Ends the fill phase once a packet no longer fits; later adds then drop the oldest packets it needs room for
    private void canAddfix(int packetSize) {
        if(!canAdd(packetSize)){
            canAddfix=false;
        }
    }

    //Delete The Old Data
    private void removeTail(){
        final int maxPackets = mPacketStart.length;
        mMetaTail = (mMetaTail + 1) % maxPackets;
    }

    //Reset
    public void resetAll(){
        this.canAddfix=true;
        // Empties the list by moving head onto tail; bytes and slots are kept and reused by later
        // adds.
        this.mMetaHead=mMetaTail;
    }

    /**
     * Returns the index of the oldest packet in the buffer, or -1 if the buffer is empty.
     */
    public int getFirstIndex() {
        final int maxPackets = mPacketStart.length;
        int index = mMetaTail;
        if (index == mMetaHead) {
            // list is empty
            Log.e(TAG, "HEY: could not find sync frame in audio buffer");
            return -1;
        }
        return index;
    }


    /**
     * Returns the presentation time, in usec, of the specified index.
     */
    public long getTimeIndex(int idx) {
        return mPacketPtsUsec[idx];
    }

    /**
     * Returns the next index, or -1 past the newest packet.
     */
    public int getNextIndex(int idx) {
        final int maxPackets = mPacketStart.length;
        int next = (idx + 1) % maxPackets;
        // idx must lie inside the list; the slot at head is never returned.
        if (next == mMetaHead) {
            // Went past the end.
            next = -1;
        }
        return next;
    }


    /**
     * Returns the ByteBuffer and BufferInfo for the data at the specified index.
     * <p>
     * The data lies at info.offset with length info.size in the returned buffer.
     */
    public ByteBuffer getChunk(int idx, MediaCodec.BufferInfo info) {
        final int allocSize = mDataBuffer.length;

        int start = mPacketStart[idx];
        int len = mPacketLength[idx];

        info.flags = mPacketFlags[idx];
        info.offset = start;
        info.presentationTimeUs = mPacketPtsUsec[idx];
        info.size = len;

        if (start + len <= allocSize) {
            // Data isn't wrapped, return a wrapped buffer.  We're sharing mDataBuffer.
            return mDataBufferWrapper;
        }

        // The data has wrapped around the end, so we need to copy the bits around.
        ByteBuffer buf = ByteBuffer.allocateDirect(len);

        int firstSize = allocSize - start;
        buf.put(mDataBuffer, mPacketStart[idx], firstSize);
        buf.put(mDataBuffer, 0, len - firstSize);
        // The copy starts at 0, so the offset set above no longer applies.
        info.offset = 0;

        return buf;
    }
}
