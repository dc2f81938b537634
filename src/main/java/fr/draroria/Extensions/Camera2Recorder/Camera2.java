/*
 * Owns the camera device, its capture session, a handler thread and the two encoders, driven by
 * the activity's lifecycle. onResume starts the camera thread and opens the camera once the
 * TextureView has a surface; onOpened then starts recording, building the preview surface, the
 * video encoder's input surface and the audio recorder, and points one repeating capture request
 * at both surfaces. onPause closes and releases all of it. The resumed flag, the device and the
 * session are handled under this object's monitor because camera callbacks arrive on the camera
 * thread, while running is volatile so isRunning reads it without the lock.
 */
package fr.draroria.Extensions.Camera2Recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import fr.draroria.AppSharedPreference;
import fr.draroria.Interfaces.OnCameraScreenTouch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Films continuously: the camera feeds the preview and the video encoder, the microphone feeds the
 * audio encoder, and both keep only their last seconds in circular buffers until saveVideo writes
 * them out.
 */
public class Camera2 {
    private static final String TAG = "Camera2";
    private final Activity activity;
    private final AutoFitTextureView textureView;
    private final boolean useSavedDirection;
    /**
     * Fixed at construction from the sport saved then, so a later sport change needs a new
     * instance.
     */
    private final int clipDuration;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Size videoSize;
    private MediaVideoEncoder videoEncoder;
    private MediaAudioRecorder audioRecorder;
    private Surface previewSurface;
    /**
     * Set under the lock by onResume and onPause; callbacks that find it false close their camera
     * or ignore their session.
     */
    private boolean resumed;
    /**
     * True only between a successful setRepeatingRequest and the next onPause or camera error.
     */
    private volatile boolean running;

    /**
     * useSavedDirection opens the camera facing saved in the preferences (back by default)
     * instead of always the back one. A tap on the preview goes to the activity when it listens.
     */
    public Camera2(final Activity activity, AutoFitTextureView textureView, boolean useSavedDirection) {
        this.activity = activity;
        this.textureView = textureView;
        this.useSavedDirection = useSavedDirection;
        // The saved sport name must be non-null, since getClipDuration calls contains on it.
        this.clipDuration = getClipDuration(AppSharedPreference.getSportName(activity));
        if (activity instanceof OnCameraScreenTouch) {
            textureView.setOnClickListener(v -> ((OnCameraScreenTouch) activity).onCameraScreenTouch());
        }
    }

    /**
     * Seconds kept by the buffers: the clip length shown for the sport (10 s Basket, 12 s for the
     * sports below, else 15 s) plus 2 s, since FFmpegEngine cuts the first 1.5 s of each clip.
     */
    private static int getClipDuration(String sportName) {
        int seconds = 15;
        // Matching is case-sensitive and by substring: "Rink Hockey" gives 12 + 2 = 14, while
        // "basket" in lower case gets 15 + 2 = 17.
        if (sportName.contains("Basket")) {
            seconds = 10;
        } else if (sportName.contains("Handball") || sportName.contains("Volley") || sportName.contains("Rink")
                || sportName.contains("Dodgeball") || sportName.contains("Hockey")) {
            seconds = 12;
        }
        return seconds + 2;
    }

    public synchronized void onResume() {
        resumed = true;
        cameraThread = new HandlerThread("Camera2");
        cameraThread.start();
        // Every camera callback below is posted to this thread. It is created before openCamera,
        // which passes cameraHandler to the camera manager.
        cameraHandler = new Handler(cameraThread.getLooper());
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // If the surface is not ready yet, the listener's onSurfaceTextureAvailable opens the
        // camera instead.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    public synchronized void onPause() {
        // Cleared first, so callbacks waiting for the lock find the pause once they get it and do
        // nothing.
        resumed = false;
        running = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stopVideoEncoding();
            videoEncoder = null;
        }
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
        if (cameraThread != null) {
            // quitSafely lets messages already queued on the thread run before it stops.
            cameraThread.quitSafely();
            cameraThread = null;
        }
    }

    public void restartCamera() {
        // openCamera rereads the saved facing each time, so a restart applies a changed direction
        // preference.
        onPause();
        onResume();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True while either buffer holds nothing to save.
     */
    public boolean isCircularBufferEmpty() {
        // The fields are read once because onPause may set them to null on another thread between
        // a check and its use.
        MediaVideoEncoder video = videoEncoder;
        MediaAudioRecorder audio = audioRecorder;
        return video == null || audio == null || video.isCircularVideoBufferEmpty() || audio.isCircularAudioBufferEmpty();
    }

    /**
     * Writes the buffered audio then video to their files, returning once both are complete. The
     * encoders go on filling the buffers meanwhile; the audio one waits while its buffer is read.
     */
    public void saveVideo(File audioFile, File videoFile) {
        MediaAudioRecorder audio = audioRecorder;
        MediaVideoEncoder video = videoEncoder;
        if (audio == null || video == null) {
            return;
        }
        try {
            synchronized (audio) {
                audio.saveAudio(audioFile);
            }
            // Runs after the audio save, outside the audio recorder's lock.
            video.saveVideoSnapshot(videoFile);
        } catch (Exception e) {
            // Failures are only logged: the method returns normally, and the caller cannot tell
            // from it that a file is missing or incomplete.
            Log.e(TAG, "saveVideo failed", e);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            synchronized (Camera2.this) {
                // The device check stops a second open when onResume has already opened the
                // camera.
                if (resumed && cameraDevice == null) {
                    openCamera();
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The saved value is compared with CameraCharacteristics.LENS_FACING values, so it must be
        // one of them.
        int facing = useSavedDirection ? AppSharedPreference.retreiveCameraDirection(activity) : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first camera facing the wanted way is used, and the loop stops there.
                if (lensFacing != null && lensFacing == facing) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Sizes listed for MediaCodec are those the encoder's input surface can
                    // receive.
                    videoSize = chooseVideoSize(map.getOutputSizes(MediaCodec.class));
                    textureView.setAspectRatio(videoSize.getWidth(), videoSize.getHeight());
                    // The view may still have zero size here, in which case configureTransform
                    // returns without change.
                    configureTransform(textureView.getWidth(), textureView.getHeight());
                    manager.openCamera(id, cameraStateCallback, cameraHandler);
                    return;
                }
            }
            // With no matching camera, the camera stays closed and running stays false.
            Log.e(TAG, "no camera facing " + facing);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "openCamera failed", e);
        }
    }

    /**
     * The largest 16:9 size up to 1920 x 1080, else the first one offered.
     */
    private static Size chooseVideoSize(Size[] sizes) {
        // Example: among 3840 x 2160, 1920 x 1080, 1440 x 1080 and 1280 x 720, the first exceeds
        // the width cap and 1440 x 1080 is not 16:9 (1440 x 9 = 12960, 1080 x 16 = 17280). That
        // leaves 1920 x 1080, which beats 1280 x 720 by width. An empty array throws at sizes[0].
        Size best = null;
        for (Size size : sizes) {
            if (size.getWidth() * 9 == size.getHeight() * 16 && size.getWidth() <= 1920
                    && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        return best != null ? best : sizes[0];
    }

    /**
     * The camera draws upright for the device's natural orientation: the preview is turned back
     * by the display rotation and, when that swaps width and height, rescaled to fill the view.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Before layout the view reports zero size, and the scale below would divide by zero.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        float cx = viewWidth / 2f;
        float cy = viewHeight / 2f;
        Matrix matrix = new Matrix();
        // The rotation constants run from 0 to 3, so ROTATION_90 turns the preview by -90 degrees
        // about the view's centre.
        matrix.setRotate(-90 * rotation, cx, cy);
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // Example: a 1920 x 1080 view at ROTATION_90 scales x by 1920 / 1080 ≈ 1.78 and y by
            // 1080 / 1920 = 0.5625, so the turned image spans the view again.
            matrix.postScale((float) viewWidth / viewHeight, (float) viewHeight / viewWidth, cx, cy);
        }
        textureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2.this) {
                // A camera that opens after onPause is closed at once rather than kept.
                if (!resumed) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                startRecording();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnection goes through onError with code 0, which closes the camera the same
            // way.
            onError(camera, 0);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            synchronized (Camera2.this) {
                Log.e(TAG, "camera error " + error);
                camera.close();
                // Only the current device clears the state; an older device reporting late is
                // closed without touching it.
                if (cameraDevice == camera) {
                    cameraDevice = null;
                    running = false;
                }
            }
        }
    };

    /**
     * Runs on the camera thread, which also receives the video encoder's callbacks.
     */
    private void startRecording() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The preview buffer takes the chosen video size, matching the ratio set on the view.
            texture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
            previewSurface = new Surface(texture);

            // The encoder must exist before the session, since the session's output list needs its
            // input surface.
            videoEncoder = new MediaVideoEncoder(clipDuration);
            videoEncoder.prepare(videoSize);
            videoEncoder.startVideoEncoding();
            Surface encoderSurface = videoEncoder.getEncoderSurface();

            audioRecorder = new MediaAudioRecorder(clipDuration);
            new MediaAudioEncoder(audioRecorder);
            audioRecorder.prepare();
            audioRecorder.startRecording();

            // Both targets of the record request also appear in the session's output list, as the
            // camera requires.
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(previewSurface);
            request.addTarget(encoderSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, encoderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (Camera2.this) {
                        // A session configured after onPause is neither stored nor started.
                        if (!resumed) {
                            return;
                        }
                        captureSession = session;
                        try {
                            session.setRepeatingRequest(request.build(), null, cameraHandler);
                            // running turns true only once the repeating request to both surfaces
                            // has been accepted.
                            running = true;
                        } catch (CameraAccessException | IllegalStateException e) {
                            Log.e(TAG, "setRepeatingRequest failed", e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "capture session not configured");
                }
            }, cameraHandler);
        } catch (CameraAccessException | IOException | RuntimeException e) {
            Log.e(TAG, "startRecording failed", e);
        }
    }
}
