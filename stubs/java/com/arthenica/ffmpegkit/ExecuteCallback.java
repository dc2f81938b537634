// Stand-in for ffmpeg-kit's ExecuteCallback: called on a background thread once a session ends.
package com.arthenica.ffmpegkit;

public interface ExecuteCallback {
    void apply(Session session);
}
