package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder, 44.1 kHz mono at 64 kb/s (the rate MediaAudioRecorder sizes its circular buffer
 * for), that hands each encoded packet to its MediaAudioRecorder. Subclasses feed it PCM.
 */
public abstract class MediaAudioEncoderCore {
    protected static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;

    protected final MediaAudioRecorder mRecorder;
    protected volatile boolean mIsCapturing;
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private boolean mStarted;
    private long prevOutputPTSUs = 0;

    MediaAudioEncoderCore(MediaAudioRecorder recorder) {
        mRecorder = recorder;
        recorder.addEncoder(this);
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    public void startRecording() {
        mIsCapturing = true;
    }

    /**
     * The feeding thread then ends the stream, drains it and releases the codec.
     */
    public void stopRecording() {
        mIsCapturing = false;
    }

    /**
     * Queues length bytes of PCM from the start of pcm; a length of 0 ends the stream.
     */
    protected void encode(ByteBuffer pcm, int length, long presentationTimeUs) {
        int index = mCodec.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer input = mCodec.getInputBuffer(index);
        input.clear();
        if (length > 0) {
            pcm.position(0);
            pcm.limit(length);
            input.put(pcm);
        }
        mCodec.queueInputBuffer(index, 0, length, presentationTimeUs, length > 0 ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Passes the encoded packets ready within timeoutUs to the recorder. Returns true at the end
     * of the stream.
     */
    protected boolean drain(long timeoutUs) {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mBufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This format carries csd-0, which the muxer needs for the audio track.
                mRecorder.sendFormat(mCodec.getOutputFormat(), this);
                mStarted = true;
                mRecorder.start();
            } else if (index >= 0) {
                ByteBuffer encoded = mCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    // Same wall clock as the video, never going back.
                    long pts = Math.max(mBufferInfo.presentationTimeUs, prevOutputPTSUs);
                    encoded.position(mBufferInfo.offset);
                    encoded.limit(mBufferInfo.offset + mBufferInfo.size);
                    mRecorder.addIntoCircularBuffer(encoded, mBufferInfo.flags, pts, this);
                    prevOutputPTSUs = pts;
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (mStarted) {
                        mRecorder.stop();
                    }
                    return true;
                }
            }
        }
    }

    protected void release() {
        try {
            mCodec.stop();
        } finally {
            mCodec.release();
        }
    }
}
