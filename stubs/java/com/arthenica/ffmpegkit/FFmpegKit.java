// Stand-in for ffmpeg-kit's FFmpegKit: runs Debian's /usr/bin/ffmpeg with the same arguments.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FFmpegKit {
    private static final int HISTORY = 10;
    private static final LinkedList<FFmpegSession> SESSIONS = new LinkedList<>();

    /** Starts ffmpeg on a background thread; the callback gets the session once it has ended. */
    public static FFmpegSession executeAsync(String[] arguments, ExecuteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        synchronized (SESSIONS) {
            SESSIONS.add(session);
            if (SESSIONS.size() > HISTORY) SESSIONS.removeFirst();
        }
        Thread thread = new Thread(() -> {
            session.execute();
            callback.apply(session);
        }, "FFmpegKit");
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** The most recent sessions, oldest first. */
    public static List<FFmpegSession> listSessions() {
        synchronized (SESSIONS) {
            return new ArrayList<>(SESSIONS);
        }
    }
}
