// Stand-in for ffmpeg-kit's Session.
package com.arthenica.ffmpegkit;

public interface Session {
    SessionState getState();

    ReturnCode getReturnCode();
}
