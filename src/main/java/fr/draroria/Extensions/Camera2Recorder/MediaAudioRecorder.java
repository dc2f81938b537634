/*
 * Buffers encoded audio from a single encoder in a circular buffer sized by the clip duration, and
 * writes what is buffered to an MP4 file on request. The encoder registers through addEncoder,
 * calls start and stop to move the started count, reports its output format through sendFormat,
 * and pushes each encoded chunk through addIntoCircularBuffer. saveAudio passes the buffer and the
 * last stored format to MediaMuxerWrapper. stopRecording stops and drops the encoder and clears
 * the buffer.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaAudioRecorder {
    private static final String TAG = "MediaAudioRecorder";
    private static final boolean DEBUG = false;
    private MediaAudioEncoderCore mAudioEncoder;
    private CircularAudioBuffer circularAudioBuffer;
    /**
     * Number of start() calls minus stop() calls; chunks are stored only while it is above zero.
     */
    private int mStatredCount = 0;
    /**
     * 1 once an encoder is registered, otherwise 0; start() reports ready only when the started
     * count equals it.
     */
    private int mEncoderCount = 0;
    private boolean mIsStarted = false;
    private MediaFormat mEncodedFormatAudio;
    private MediaMuxerWrapper mediaMuxerWrapper;

    public MediaAudioRecorder(int clipDuration) throws IOException {

        // The clip duration and this recorder are handed to the buffer.
        circularAudioBuffer = new CircularAudioBuffer(64000, 44100, clipDuration,this);
        mediaMuxerWrapper = new MediaMuxerWrapper();
    }

    public void prepare() throws IOException {
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
    }

    public void stopRecording() {
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
            // Clearing the field lets addEncoder accept a new encoder later, and makes prepare and
            // startRecording do nothing until then.
            mAudioEncoder = null;
        }
        if (circularAudioBuffer != null) {
            circularAudioBuffer.resetAll();
        }
    }

    public boolean isCircularAudioBufferEmpty(){
        // A first index of -1 means nothing is stored; a null buffer also counts as empty.
        return (circularAudioBuffer == null) || (circularAudioBuffer.getFirstIndex() == -1);
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * assign encoder to this calss. this is called from encoder.
     *
     * @param encoder instance of MediaAudioEncoder
     */
    /*package*/
    void addEncoder(final MediaAudioEncoderCore encoder) {
        // Only one MediaAudioEncoder is accepted; a second one, or any other encoder type, throws
        // IllegalArgumentException.
        if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            mAudioEncoder = encoder;
        } else
            throw new IllegalArgumentException("unsupported encoder");
        mEncoderCount = (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * request start recording from encoder
     *
     * @return true when muxer is ready to write
     */
    /*package*/
    synchronized boolean start() {
        mStatredCount++;
        // With one encoder, the first start() sets mIsStarted and wakes threads waiting on this
        // object; with no encoder registered it stays false.
        if ((mEncoderCount > 0) && (mStatredCount == mEncoderCount)) {
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * request stop recording from encoder when encoder received EOS
     */
    /*package*/
    synchronized void stop() {
        // The count can drop below zero if stop() outruns start(); mIsStarted clears once it is
        // zero or less.
        mStatredCount--;
        if ((mEncoderCount > 0) && (mStatredCount <= 0)) {
            mIsStarted = false;
        }
    }

    /**
     * store the encoded output format sent by the encoder.
     *
     * @param encoder instance of MediaAudioEncoder
     */
    /*package*/
    synchronized void sendFormat(final MediaFormat format, final MediaAudioEncoderCore encoder) {
        if (encoder instanceof MediaAudioEncoder) {
            // saveAudio uses the last format stored here, which is null if none has arrived.
            mEncodedFormatAudio = format;
        }
    }

    /**
     * write encoded data into the circular audio buffer
     */
    /*package*/
    synchronized void addIntoCircularBuffer(final ByteBuffer encodedData, final int flag, final long presentationTimeUs, final MediaAudioEncoderCore encoder) {
        // Chunks that arrive before start() or after the matching stop() are dropped.
        if ((mStatredCount > 0) && (encoder instanceof MediaAudioEncoder)) {
            circularAudioBuffer.add(encodedData, flag, presentationTimeUs);
        }
    }

    public void saveAudio(File outputFile){
        // The buffer is read as it currently stands and is not cleared afterwards.
        mediaMuxerWrapper.saveAudio(outputFile, circularAudioBuffer, mEncodedFormatAudio);
    }
}
