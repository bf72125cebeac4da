package com.calririo.calririo.profile.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Shows the camera preview and records it with the MediaRecorder it is given. The activity owns
 * the camera and the recorder: it opens them, hands new ones over through refreshCamera, and
 * releases them. A tap focuses the camera there and shows the square on the DrawingView.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    /**
     * Half the side of the focus square, in pixels.
     */
    private static final int FOCUS_SIZE = 60;

    /**
     * True from a successful start of recording until it is stopped.
     */
    public boolean isRecording = false;
    /**
     * Set by VideoRecordActivity when a picked gallery video goes to the preview screen instead of
     * a recording. The screen is left at once, so the next refreshCamera keeps the new camera
     * without starting its preview; the one after starts it again.
     */
    public boolean isOpeningGallery = false;
    /**
     * The absolute path of the latest recording. It is deleted when a recording is stopped without
     * any valid data, so the file exists only for a usable take.
     */
    public String output;

    private final SurfaceHolder mHolder;
    private final int rotation;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private int cameraId;
    private int displayOrientation;
    private DrawingView drawingView;

    public CameraPreview(Context context, Camera camera, int rotation, int cameraId, MediaRecorder mediaRecorder) {
        super(context);
        mCamera = camera;
        mMediaRecorder = mediaRecorder;
        this.rotation = rotation;
        this.cameraId = cameraId;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * Starts recording if none is running, otherwise stops it.
     */
    public void manageRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        File dir = new File(getContext().getCacheDir(), "content");
        dir.mkdirs();
        // The time stamp gives each take a new file, so an earlier one is not overwritten.
        output = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // rotation counts quarter turns, so 1 gives 90 degrees. For example, a back camera with
        // orientation 90 gives a hint of 90 at rotation 0 and 0 at rotation 1.
        int degrees = rotation * 90;
        // The hint turns the recorded video the same way the preview is turned on screen.
        int orientationHint = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        // 480p keeps a 15 s take well under the 15 MB allowed for a gallery video.
        int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;

        try {
            // The camera is unlocked so the recorder may use it; stopRecording locks it again.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            // The sources must be set before setProfile, which sets the output format and
            // encoders. The output file and hint follow it, and prepare comes last.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setProfile(CamcorderProfile.get(cameraId, quality));
            mMediaRecorder.setOutputFile(output);
            mMediaRecorder.setOrientationHint(orientationHint);
            // This keeps the preview drawn on this surface while recording.
            mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // Set only once start has succeeded.
            isRecording = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error starting recording: " + e);
            // reset brings the recorder back to its initial state so the next start can configure
            // it again. lock gives the camera back for preview and focus.
            mMediaRecorder.reset();
            mCamera.lock();
        }
    }

    private void stopRecording() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop fails when no valid data was recorded, e.g. on a release right after the press.
            Log.e(TAG, "Error stopping recording: " + e);
            new File(output).delete();
        }
        // reset runs whether or not stop succeeded, so the recorder can be set up again.
        mMediaRecorder.reset();
        // Focus and flash calls need the camera locked again.
        mCamera.lock();
        isRecording = false;
    }

    /**
     * Takes over a newly opened camera and recorder, after a camera swap or after the activity
     * released both in onPause, and shows the new camera's preview once the surface is there.
     */
    public void refreshCamera(Camera camera, MediaRecorder mediaRecorder, int cameraId) {
        mCamera = camera;
        mMediaRecorder = mediaRecorder;
        this.cameraId = cameraId;
        // A new recorder is never mid-recording.
        isRecording = false;

        if (isOpeningGallery) {
            isOpeningGallery = false;
            return;
        }
        // Without a surface, surfaceCreated starts the preview later.
        if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    /**
     * Sets the flash mode, e.g. Camera.Parameters.FLASH_MODE_TORCH or FLASH_MODE_OFF.
     */
    public void toggleFlash(String flashMode) {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
    }

    private void startPreview() {
        try {
            // Stopping first lets this run again on every surface change and every camera
            // handover.
            mCamera.stopPreview();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = rotation * 90;
            // The front camera's image is mirrored, so its turn is counted the other way.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For example, orientation 270 at rotation 0 gives 90. The value is kept for
                // focusArea.
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                // For example, orientation 90 at rotation 1 gives 0.
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
            mCamera.setDisplayOrientation(displayOrientation);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error starting camera preview: " + e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // VideoRecordActivity releases the camera and the recorder in onPause.
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger going down focuses, and taps during recording are ignored.
        if (event.getAction() != MotionEvent.ACTION_DOWN || isRecording) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // A square 2 × FOCUS_SIZE pixels wide around the tap. Parts outside the view are clamped
        // later.
        Rect touchArea = new Rect((int) x - FOCUS_SIZE, (int) y - FOCUS_SIZE, (int) x + FOCUS_SIZE, (int) y + FOCUS_SIZE);
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Without focus-area support the camera still focuses, only not at the tap.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea(touchArea), 1000)));
                mCamera.setParameters(parameters);
            }
            // The square is hidden when focusing ends, whether it succeeded or not.
            mCamera.autoFocus((success, camera) -> {
                if (drawingView != null) {
                    drawingView.setHaveTouch(false, null);
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "Error focusing: " + e);
            // Nothing is drawn when the camera refuses the request.
            return false;
        }
        if (drawingView != null) {
            drawingView.setHaveTouch(true, touchArea);
        }
        return true;
    }

    /**
     * Maps a rectangle on this view to the camera's focus coordinates, which run from -1000 to
     * 1000 across the sensor image before it is turned (and, for the front camera, mirrored) for
     * the screen.
     */
    private Rect focusArea(Rect touchArea) {
        Matrix matrix = new Matrix();
        matrix.setScale(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // This matrix maps focus coordinates onto the view, e.g. (0,0) to the view's centre. Its
        // inverse maps the tap back.
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF area = new RectF(touchArea);
        inverse.mapRect(area);
        // setParameters rejects focus areas outside -1000 to 1000, so a square near the edge is
        // cut to that range.
        return new Rect(clamp(area.left), clamp(area.top), clamp(area.right), clamp(area.bottom));
    }

    private static int clamp(float value) {
        return (int) Math.max(-1000, Math.min(1000, value));
    }
}
