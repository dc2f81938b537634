/*
 * Captures mono 16-bit PCM from the microphone on a thread started by startRecording and feeds it
 * to the inherited AAC codec through encode and drain, so prepare must run first. The capture loop
 * runs while mIsCapturing holds, which stopRecording clears. The thread then releases the
 * microphone, queues an empty end-of-stream buffer, drains for up to about a second and releases
 * the codec. Every timestamp comes from getPTSUs, which never goes backwards.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records the microphone on its own thread and encodes it, stamping each 1024-sample frame with
 * the wall clock in microseconds, as MediaVideoEncoder stamps its frames.
 */
public class MediaAudioEncoder extends MediaAudioEncoderCore {
    /**
     * 1024 samples of 16-bit mono take 2 bytes each, so one read asks for 2048 bytes.
     */
    private static final int FRAME_BYTES = 1024 * 2;
    /**
     * Last timestamp handed out; it is the floor for the next one.
     */
    private long prevInputPTSUs = 0;

    public MediaAudioEncoder(MediaAudioRecorder recorder) {
        super(recorder);
    }

    @Override
    public void startRecording() {
        super.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioEncoder").start();
    }

    private void record() {
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer holds ten frames (20480 bytes), or the platform minimum if that is
            // larger.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_BYTES * 10));
            ByteBuffer pcm = ByteBuffer.allocateDirect(FRAME_BYTES);
            try {
                audioRecord.startRecording();
                while (mIsCapturing) {
                    // Resets position and limit so each read fills the buffer from its start.
                    pcm.clear();
                    int read = audioRecord.read(pcm, FRAME_BYTES);
                    // A read of 0 or a negative error code is skipped.
                    if (read > 0) {
                        encode(pcm, read, getPTSUs());
                        // A timeout of 0 only collects packets that are already ready, so capture
                        // is not held up.
                        drain(0);
                    }
                }
            } finally {
                audioRecord.release();
            }
            // A length of 0 queues the end of the stream.
            encode(pcm, 0, getPTSUs());
            // Up to one second for the last packets and the end of the stream.
            int tries = 0;
            // Stops at the end-of-stream packet or after 100 tries.
            while (!drain(10000) && ++tries < 100) {
                // each call waits up to 10 ms
            }
        } catch (Exception e) {
            Log.e("MediaAudioEncoder", "audio recording failed", e);
        } finally {
            try {
                release();
            } catch (Exception e) {
                Log.e("MediaAudioEncoder", "audio encoder release failed", e);
            }
        }
    }

    private long getPTSUs() {
        // If the clock steps back, for example from 5,000,000 µs to 4,990,000 µs, the result stays
        // at 5,000,000.
        long result = Math.max(System.currentTimeMillis() * 1000L, prevInputPTSUs);
        prevInputPTSUs = result;
        return result;
    }
}
