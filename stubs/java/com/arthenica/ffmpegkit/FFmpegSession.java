// Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg with the given arguments.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegSession implements Session {
    private final String[] arguments;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Runs ffmpeg to its end; its output (stdout and stderr) goes to the log. */
    void execute() {
        state = SessionState.RUNNING;
        List<String> command = new ArrayList<>();
        command.add("/usr/bin/ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) output.write(buffer, 0, n);
            }
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
            Log.d("ffmpeg-kit", "ffmpeg " + String.join(" ", arguments) + " -> " + returnCode.getValue() + "\n" + output);
        } catch (Exception e) {
            Log.e("ffmpeg-kit", "ffmpeg could not run", e);
            returnCode = new ReturnCode(1);
            state = SessionState.FAILED;
        }
    }
}
