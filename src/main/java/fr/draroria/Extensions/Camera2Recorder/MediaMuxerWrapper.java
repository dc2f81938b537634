/*
 * Writes the contents of a circular video or audio buffer into a single-track MP4 file with
 * MediaMuxer. Each save starts at the buffer's first index, writes each chunk with the BufferInfo
 * the buffer fills in, and follows getNextIndex until it returns a negative index. The
 * presentation time of the first chunk is kept in static fields, one for video and one for audio,
 * which every instance shares and each save overwrites.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class MediaMuxerWrapper {

    public static long timeFirstIndexVideo;
    public static long timeFirstIndexAudio;

    public void saveVideo(File outputFile, CircularVideoBuffer circularVideoBuffer, MediaFormat mEncodedFormat) {

        // An empty buffer reports -1 here.
        int currentIndex = circularVideoBuffer.getFirstIndex();
        timeFirstIndexVideo=  circularVideoBuffer.getTimeIndex(currentIndex);
        MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
        MediaMuxer mediaMuxer = null;

        try {

            mediaMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The track must be added before start(), since MediaMuxer accepts no new tracks once
            // started.
            int trackIndex = mediaMuxer.addTrack(mEncodedFormat);
            mediaMuxer.start();
            Log.e("mEncodedFormat", String.valueOf(mEncodedFormat));

            // getChunk fills outBufferInfo for the chunk at currentIndex; a negative next index
            // ends the loop.
            do{
                try {
                    mediaMuxer.writeSampleData(trackIndex, circularVideoBuffer.getChunk(currentIndex, outBufferInfo), outBufferInfo);
                    currentIndex = circularVideoBuffer.getNextIndex(currentIndex);
                }catch (Exception e){
                    // Any failure while reading or writing a chunk ends the loop, so the file
                    // keeps only the chunks written before it.
                    currentIndex = -1;
                    Log.e("MediaMuxerWrapper", "circularVideoBuffer.getChunk failed -> "+ e.getMessage());
                }
            }
            while(currentIndex >= 0);

        } catch (IOException e) {
            // The IOException comes from the MediaMuxer constructor; mediaMuxer then stays null
            // and the finally block skips it.
            Log.e("err", "muxer failed",e);
        }  finally {

            // Stop and release run even after a write failure. An exception from stop, for example
            // when nothing was written, is logged and the muxer is still released.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                    mediaMuxer.release();
                } catch (Exception e) {
                    Log.e("err", "muxer stop failed",e);
                    mediaMuxer.release();
                }
            }

        }
    }

    public void saveAudio(File outputFile,CircularAudioBuffer circularAudioBuffer, MediaFormat mEncodedFormat) {

        int currentIndex = circularAudioBuffer.getFirstIndex();
        timeFirstIndexAudio =circularAudioBuffer.getTimeIndex(currentIndex);
        // With an empty buffer the method returns before a muxer is created, so no file is
        // written.
        if (currentIndex < 0) {
            Log.e("err", "Unable to get first index");
            return;
        }

        MediaCodec.BufferInfo outBufferInfo = new MediaCodec.BufferInfo();
        MediaMuxer mediaMuxer = null;

        try {
            mediaMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackIndex = mediaMuxer.addTrack(mEncodedFormat);
            mediaMuxer.start();

            // Same walk as saveVideo: chunks go out in buffer order until getNextIndex returns a
            // negative index or a step throws.
            do{
                try {
                    mediaMuxer.writeSampleData(trackIndex, circularAudioBuffer.getChunk(currentIndex, outBufferInfo),outBufferInfo);
                    currentIndex = circularAudioBuffer.getNextIndex(currentIndex);
                }catch (Exception e){
                    currentIndex = -1;
                    Log.e("MediaMuxerWrapper", "circularVideoBuffer.getChunk failed -> "+ e.getMessage());
                }
            }
            while(currentIndex >= 0);

        } catch (IOException e) {
            // Thrown only by the MediaMuxer constructor, leaving mediaMuxer null.
            Log.e("err", "muxer failed");
        }  finally {

            // Stop and release still run after a failed write; if stop throws, the muxer is still
            // released.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                    mediaMuxer.release();
                } catch (Exception e) {
                    Log.e("err", "muxer stop failed", e);
                    mediaMuxer.release();
                }
            }

        }
    }
}
