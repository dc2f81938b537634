/*
 * Encodes frames drawn onto an input Surface to H.264/AVC with MediaCodec in asynchronous mode,
 * keeping the latest encoded output in a circular buffer sized by the clip duration. The calls go
 * in order: prepare(size) configures the codec and creates the surface, getEncoderSurface hands
 * that surface to the frame source, and startVideoEncoding creates the buffer and starts the
 * codec. A callback on the codec's thread stamps each output chunk with wall-clock microseconds
 * and stores it. saveVideoSnapshot writes the buffer to MP4 through MediaMuxerWrapper;
 * stopVideoEncoding releases the codec and clears the buffer.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaVideoEncoder {

    private MediaCodec mVideoCodec;
    private int bitrate;
    private int clipDuration;
    private Surface mEncoderSurface;
    private MediaFormat mediaFormat;
    private CircularVideoBuffer circularVideoBuffer;
    /**
     * Timestamp of the last stored chunk; getPTSUs keeps new stamps from going below it.
     */
    private long prevOutputPTSUs = 0;
    private MediaMuxerWrapper mediaMuxerWrapper;
    /**
     * Read from the codec in the output callback and passed to the muxer's addTrack; it stays null
     * until the callback sets it.
     */
    private MediaFormat mEncodedFormat;

    public MediaVideoEncoder(int clipDuration) {
        this.clipDuration = clipDuration;
    }

    public void prepare(Size size) {

        try {
            // On failure the stack trace is printed and mVideoCodec stays null, so the calls on it
            // below throw.
            mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());
        // 7.5 bits per pixel each second; for example, 1920x1080 gives 15,552,000 bits per second,
        // which also sizes the buffer.
        bitrate = (int) Math.round(size.getWidth() * 7.5 * size.getHeight());
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // One key frame every second, so at 30 frames per second about one in every 30 frames.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }

        mVideoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The surface color format means frames arrive through this surface, created after
        // configure and before start.
        mEncoderSurface = mVideoCodec.createInputSurface();
        mVideoCodec.setCallback(new VideoEncoderCallback());
        mediaMuxerWrapper = new MediaMuxerWrapper();
    }

    public void startVideoEncoding(){
        // A new buffer is made on each start, sized from the bitrate, 30 frames per second and the
        // clip duration, so anything buffered earlier is dropped.
        circularVideoBuffer = new CircularVideoBuffer(bitrate, 30, clipDuration);
        mVideoCodec.start();
    }

    public void stopVideoEncoding() {
        try {
            // The codec is released and nulled on both paths, so prepare must run again before the
            // next startVideoEncoding.
            mVideoCodec.stop();
            mVideoCodec.release();
            mVideoCodec = null;
        } catch (Exception e) {
            e.printStackTrace();
            if (mVideoCodec != null) {
                mVideoCodec.release();
            }
            mVideoCodec = null;
        }
        if (circularVideoBuffer != null) {
            circularVideoBuffer.resetAll();
        }
    }

    /**
     * Input arrives through the surface, so onInputBufferAvailable has nothing to do; output is
     * handled on the codec's callback thread.
     */
    private class VideoEncoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            try {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
                if ((bufferInfo.flags & ~MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    mEncodedFormat = mediaCodec.getOutputFormat();
                }
                // For AVC the config buffer carries the codec-specific data, which the output
                // format also holds, so it is not stored as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // ignore the config frame
                    mediaCodec.releaseOutputBuffer(index, false);
                    return;
                }
                // Empty buffers are not stored; a stored buffer's position and limit are first
                // narrowed to its valid bytes.
                if (bufferInfo.size != 0) {
                    // The codec's own timestamp is replaced by the monotonic wall-clock value from
                    // getPTSUs.
                    bufferInfo.presentationTimeUs = getPTSUs();
                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    circularVideoBuffer.add(outputBuffer, bufferInfo.flags, bufferInfo.presentationTimeUs);
                    prevOutputPTSUs = bufferInfo.presentationTimeUs;
                }

                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e("onOutputVideo", "reached end of stream unexpectedly");
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so one bad buffer does not stop later
                // callbacks.
                Log.e("errOutputBuffer", "errReleaseOutputBuffer");
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Log.d("MediaVideoEncoder", "Error: " + e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            Log.d("MediaVideoEncoder", "encoder output format changed: " + mediaFormat);
        }
    }

    /**
     * Returns HEVC if any encoder lists it among its supported types, and AVC otherwise; setting j
     * past the end only ends the inner loop.
     */
    private String getSupportedMimeType() {
        String result = MediaFormat.MIMETYPE_VIDEO_AVC;
        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    result = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    j = types.length;
                }
            }
        }

        return result;
    }

    public Surface getEncoderSurface() {
        return mEncoderSurface;
    }

    public void saveVideoSnapshot(File videoFile) {

        // Writes whatever the buffer holds; this needs startVideoEncoding to have run and the
        // callback to have set mEncodedFormat.
        mediaMuxerWrapper.saveVideo(videoFile, circularVideoBuffer, mEncodedFormat);

    }
    protected long getPTSUs() {
        // Wall-clock milliseconds times 1000. If the clock went back, for example to 4,990,000
        // after 5,000,000, the result becomes (10,000) + 4,990,000 = 5,000,000, equal to the
        // previous stamp.
        long result = System.currentTimeMillis() * 1000L;
        // presentationTimeUs should be monotonic
        // otherwise muxer fail to write
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result) + result;
        return result;
    }

    public boolean isCircularVideoBufferEmpty() {

        // A first index of -1 means nothing is stored; a buffer not yet created also counts as
        // empty.
        return (circularVideoBuffer == null) || (circularVideoBuffer.getFirstIndex() == -1);
    }

}
