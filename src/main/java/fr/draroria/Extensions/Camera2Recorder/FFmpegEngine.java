/*
 * Runs FFmpegKit over the separate video and audio recordings (fixed VID_ and AUD_ files in the
 * video folder) to produce one clip. The mux aligns their starts using the first-packet times held
 * in MediaMuxerWrapper and writes muxed.mp4. A second chained pass trims 1.5 s from that file into
 * the final or private folder under an id-based name. The listener is then told the result, and
 * the two source recordings are deleted after success, cancellation or failure.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;

import fr.draroria.AppSharedPreference;
import fr.draroria.Models.User;

import java.io.File;

public class FFmpegEngine {
    public File mOutputVideoFile;
    public File mOutputAudioFile;
    private Context context;



    /**
     * The file paths do not depend on the folders existing, so they can be set before createDir
     * runs.
     */
    public FFmpegEngine(Context context) {
       this.context=context;
       setOutputAudioMediaFile();
       setOutputVideoMediaFile();
       createDir();
    }

    private void setOutputVideoMediaFile() {
        mOutputVideoFile = new File(User.getVideoFolder(context).getPath() + File.separator + "VID_" + ".mp4");
    }

    private void setOutputAudioMediaFile() {
        mOutputAudioFile = new File(User.getVideoFolder(context).getPath() + File.separator + "AUD_" + ".mp4");
    }

    //create the working, final and private video folders if they don't exist
    private void createDir() {
        if (!User.getVideoFolder(context).exists()) {
            if (!User.getVideoFolder(context).mkdirs()) {
                Log.e("Rematch", "Oops! Failed create " + "DraroRia" + " directory");
            }
        }
        if (!User.getFinalVideoFolder(context).exists()) {
            if (!User.getFinalVideoFolder(context).mkdirs()) {
                Log.e("Rematch", "Oops! Failed create " + "DraroRiaFinal" + " directory");
            }
        }
        if (!User.getPrivateVideoFolder(context).exists()) {
            if (!User.getPrivateVideoFolder(context).mkdirs()) {
                Log.e("Rematch", "Oops! Failed create " + "DraroRiaFinalTest" + " directory");
            }
        }
    }

    /**
     * The callback chooses by file name: an output whose name contains "muxed" starts the trim
     * pass on itself, and any other output counts as finished.
     */
    private void execFFmpeg(String[] cmd, File finalFile,String action,String match_id,String sport_id, ffmpegListener listener) {
        FFmpegKit.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final Session session) {
                // CALLED WHEN SESSION IS EXECUTED
                if (session.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                    Log.i("ffmpeg", "Async ffmpeg command execution completed successfully.");
                    if (finalFile.getName().contains("muxed")) {
                        String timeStamp = String.valueOf(System.currentTimeMillis());
                        String user_id = AppSharedPreference.getUserId(context);
                        // Fields are joined with "~", for example 12~1700000000000~goal~42~3, with
                        // the current millisecond time as the timestamp.
                        String filenameFinal = (match_id) + "~" + timeStamp + "~" + action + "~" + user_id+"~"+sport_id;
                        File finalOutputFile = null;
                        // The match id "-1" sends the clip to the private folder; every other id
                        // uses the final folder.
                        if (match_id.equals("-1")) {
                            finalOutputFile = new File(User.getPrivateVideoFolder(context).getPath() + File.separator + filenameFinal + ".mp4");
                        } else {
                            finalOutputFile = new File(User.getFinalVideoFolder(context).getPath() + File.separator + filenameFinal + ".mp4");
                        }
                        // Placing -ss before -i seeks the input, so the first 1.5 s are dropped
                        // without re-encoding, and make_zero shifts the kept timestamps to start
                        // at zero.
                        String[] cmd2 = {"-y", "-ss", "1.5", "-i", finalFile.getAbsolutePath(), "-c", "copy", "-avoid_negative_ts", "make_zero", finalOutputFile.getAbsolutePath()};
                        execFFmpeg(cmd2, finalOutputFile,action,match_id,sport_id, listener);
                    } else {
                        // The retriever reports duration in milliseconds as a string; if it
                        // throws, the listener still receives "0".
                        String durationStr="0";
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(finalFile.getPath());
                            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            retriever.release();
                        }catch(Exception e){
                            // duration stays "0"; the listener is notified below
                        }
                        listener.onFinish(finalFile, durationStr);
                        deleteOldFiles();
                    }
                } else if (session.getReturnCode().getValue() == ReturnCode.CANCEL) {
                    Log.e("ffmpeg", "Async ffmpeg command execution cancelled by user.");
                    listener.onError();
                    deleteOldFiles();
                } else {
                    Log.e("ffmpeg", String.format("Async ffmpeg command execution failed with rc=%d.", session.getReturnCode().getValue()));
                    listener.onError();
                    deleteOldFiles();
                }
            }
        });
    }

    /**
     * onFinish gets the trimmed clip and its duration; onError covers both cancellation and a
     * failed run.
     */
    public interface ffmpegListener {
        void onFinish(File outputFile, String duration);
        void onError();
    }

    public void executeMuxAudioVideoCommand(String action,String match_id,String sport_id,ffmpegListener listener) {
        File finalOutputFile = new File(User.getVideoFolder(context).getPath() +
                File.separator + "muxed" + ".mp4");
        String[] cmd;
        long timeOFFirstIndexVideo = MediaMuxerWrapper.timeFirstIndexVideo;
        long timeOFFirstIndexAudio = MediaMuxerWrapper.timeFirstIndexAudio;
        // The difference is in seconds: video first at 2,000,000 µs and audio at 2,500,000 µs
        // gives -0.5, so the video starts half a second early.
        double result = (timeOFFirstIndexVideo - timeOFFirstIndexAudio) / 1E06;
        Log.e("result", String.valueOf(result));
        // A negative result puts -ss before the video input, skipping 0.5 s of video so both
        // streams begin together. Stream copy avoids re-encoding, and -shortest ends output with
        // the shorter stream.
        if (result < 0) {
            //Note we have to add - because result is already negative
            cmd = new String[]{"-y","-ss", String.valueOf(-result), "-i", mOutputVideoFile.getAbsolutePath(),
                    "-i", mOutputAudioFile.getAbsolutePath(), "-c", "copy", "-shortest",finalOutputFile.getAbsolutePath() };
            execFFmpeg(cmd,finalOutputFile,action,match_id,sport_id,listener);
        }
        else if (result > 0) {
            // Here -ss comes after the video input, so it applies to the audio input and skips the
            // extra leading audio.
            cmd = new String[]{"-y","-i", mOutputVideoFile.getAbsolutePath(), "-ss", String.valueOf(result),
                    "-i", mOutputAudioFile.getAbsolutePath(), "-c", "copy", "-shortest",finalOutputFile.getAbsolutePath() };
            execFFmpeg(cmd,finalOutputFile,action,match_id,sport_id,listener);

        } else {
            // Equal start times need no trim.
            cmd = new String[]{"-y","-i", mOutputVideoFile.getAbsolutePath(),
                    "-i", mOutputAudioFile.getAbsolutePath(), "-c", "copy", "-shortest",finalOutputFile.getAbsolutePath() };
            execFFmpeg(cmd,finalOutputFile,action,match_id,sport_id,listener);
        }
    }

    /**
     * These are the same paths the constructor stored in the output fields; a missing file is
     * simply not deleted.
     */
    private void deleteOldFiles(){
        new File(User.getVideoFolder(this.context).getPath() +
                File.separator + "VID_" + ".mp4").delete();
        new File(User.getVideoFolder(this.context).getPath() +
                File.separator + "AUD_" + ".mp4").delete();
    }

}
