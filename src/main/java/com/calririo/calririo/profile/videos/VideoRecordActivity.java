/*
 * Runs a full-screen hold-to-record video screen and a gallery picker, and both send the chosen
 * clip to VideoPreviewActivity. onCreate wires the cancel and gallery buttons, then
 * checkPermissions either asks for camera and audio or calls initialize. initialize opens the
 * camera, builds the CameraPreview and the 15-second progress timer, and only then attaches the
 * record, flash and swap listeners. The camera, recorder and preview are shared state: onPause
 * releases the camera and recorder, onResume reopens them into the same preview, and swapCamera
 * replaces the camera. When the preview screen returns OK, this activity finishes with OK too.
 */
package com.calririo.calririo.profile.videos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.calririo.calririo.R;
import com.calririo.calririo.profile.camera.CameraPreview;
import com.calririo.calririo.profile.camera.DrawingView;

import java.io.File;

public class VideoRecordActivity extends AppCompatActivity
{
    private static final String TAG = "Recorder";
    /**
     * Upper bound for gallery picks, in megabytes; onActivityResult converts it to bytes before
     * comparing.
     */
    private static final int MAX_FILE_SIZE_MB = 15;

    private FrameLayout layout;
    /**
     * Which camera faces the user. initialize, swapCamera and onResume read it to pick the camera,
     * and swapCamera flips it only after the new camera has opened.
     */
    private boolean cameraBack = true;
    private ImageButton imgRecord;
    private ImageButton imgFlash;
    private ImageButton imgCancel;
    private RoundedImageView imgGallery;
    private ImageButton imgSwapCamera;
    private ImageView imgBtnBackground;
    private ProgressBar videoProgress;
    private DrawingView drawingView;
    private CountDownTimer mRecordTimer;
    /**
     * Count of timer ticks in the current press, fed straight into the progress bar; reset to zero
     * on each ACTION_DOWN.
     */
    private int progressCounter;

    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;

    /**
     * Request codes tell the permission callback and onActivityResult which call is answering.
     */
    private static final int MEDIA_PERMISSION = 200;
    private static final int FILE_PERMISSION = 202;
    private static final int VIDEO_PICKER = 203;
    private static final int VIDEO_PREVIEW = 204;

    /**
     * Cancel and gallery are attached in onCreate, so they work without camera permission; flash
     * and swap are attached only once initialize succeeds.
     */
    View.OnClickListener controlClickListener = view -> {

        switch (view.getId())
        {
            case R.id.img_flash:
                toggleFlash();
                break;

            case R.id.img_cancel:
                finish();
                break;

            case R.id.img_swap_camera:
                swapCamera();
                break;

            case R.id.img_gallery:
               openGallery();
                break;

        }

    };

    /**
     * Hold-to-record: pressing starts recording and the timer, lifting stops it. Returning true
     * for ACTION_DOWN keeps the gesture, so ACTION_UP still arrives here; without it the recording
     * would never stop on release.
     */
    View.OnTouchListener recordTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        progressCounter = 0;
                        // The isRecording check stops a second press from toggling a running
                        // recording off.
                        if(!mPreview.isRecording) {
                            mPreview.manageRecording();
                        }
                        imgBtnBackground.setAlpha(1f);
                        mRecordTimer.start();
                        return true;

                    case MotionEvent.ACTION_UP:
                        onVideoRecordFinished();
                        mRecordTimer.cancel();
                        return true;
                }

            }

            else
            {
                // Any missing permission turns the touch into a permission request, and the touch
                // is not consumed.
                checkPermissions();
            }

            return false;

        }
    };

    /**
     * Asks for CAMERA and RECORD_AUDIO while either is missing, since the touch listener needs both
     * granted before it records.
     */
    private void checkPermissions()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(VideoRecordActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    MEDIA_PERMISSION);
        }

        else
        {
            // Both permissions are already held, so the camera is set up at once.
            initialize();
        }
    }

    private void hideSystemUI()
    {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Builds the camera, recorder, preview and timer in one step. The mCamera null check makes
     * repeat calls from onRequestPermissionsResult, checkPermissions and onResume open nothing
     * twice. Any failure is logged and the record, flash and swap buttons stay without listeners.
     */
    private void initialize()
    {
        if (mCamera == null)
        {
            try
            {
                mCamera = Camera.open();
                mMediaRecorder = new MediaRecorder();
                int rotation = getWindowManager().getDefaultDisplay()
                        .getRotation();
                int cameraId = (cameraBack)? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                mPreview = new CameraPreview(VideoRecordActivity.this, mCamera, rotation, cameraId, mMediaRecorder);
                // Index 0 puts the preview beneath the other children of the container, so the
                // buttons and drawing view are drawn on top of it.
                layout.addView(mPreview, 0);
                mPreview.setDrawingView(drawingView);
                // Runs 15000 ms with a tick every 42 ms, so at most about 357 ticks (15000 / 42 ≈
                // 357.1) raise progressCounter. onFinish then sets 360 and stops the recording, so
                // a press held past 15 s ends by itself.
                mRecordTimer = new CountDownTimer(15000L, 42)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        progressCounter++;
                        videoProgress.setProgress(progressCounter);
                    }

                    @Override
                    public void onFinish()
                    {
                        videoProgress.setProgress(360);
                        mRecordTimer.cancel();
                        onVideoRecordFinished();
                    }
                };

                imgRecord.setOnTouchListener(recordTouchListener);
                imgFlash.setOnClickListener(controlClickListener);
                imgSwapCamera.setOnClickListener(controlClickListener);
            }
            catch (Exception e)
            {
                Log.e("Camera initialize", "getCameraInfo failed on index " + e);
            }
        }
    }

    /**
     * Reached from both ACTION_UP and the timer's onFinish. The isRecording check turns the second
     * of these into a no-op, so a press that outlasts the timer does not stop the recording twice.
     */
    private void onVideoRecordFinished()
    {
        if (mPreview.isRecording)
        {
            mPreview.manageRecording();
            imgBtnBackground.setAlpha(0f);

            // The recorded file is checked before use. If it is missing, the progress bar is
            // cleared and the screen stays on the camera.
            if(new File(mPreview.output).exists())
            {
                Uri uri = Uri.parse(mPreview.output);
                Intent videoIntent = new Intent(VideoRecordActivity.this, VideoPreviewActivity.class);
                videoIntent.setData(uri);
                startActivityForResult(videoIntent, VIDEO_PREVIEW);
            }
            else
            {
                videoProgress.setProgress(0);
            }
        }
    }

    /**
     * Without storage permission this only asks for it; the permission callback then loads the
     * thumbnail, so the user taps again to open the picker.
     */
    private void openGallery()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(VideoRecordActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,  Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    FILE_PERMISSION);
        }

        else
        {
            Intent pickVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            pickVideo.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
            // The picker may ignore these limits, so onActivityResult checks file size and
            // duration itself.
            pickVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15);
            pickVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
            startActivityForResult(pickVideo, VIDEO_PICKER);
        }
    }

    private void releaseCamera()
    {
        if (mCamera != null)
        {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Resets and frees the recorder, then locks the camera again. That lock needs mCamera, so
     * onPause must call this before releaseCamera.
     */
    private void releaseMediaRecorder()
    {
        if (mMediaRecorder != null)
        {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    /**
     * Shows the newest video's thumbnail on the gallery button. Rows are sorted by DATE_TAKEN
     * descending, so the first row is the most recent. With no rows or no thumbnail, the button
     * keeps its current image.
     */
    private void setLastKnownPicture()
    {
        String[] projection =
                {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.MIME_TYPE
                };

        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");

        if(cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            Bitmap image = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
            if(image != null)
            {
                imgGallery.setImageBitmap(image);
            }
        }
    }

    private void swapCamera()
    {
        // The current camera is released first, because the same camera cannot be opened again
        // while it is still held.
        releaseCamera();

        if(cameraBack)
        {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            // The existing preview and recorder are kept and handed the new camera, so nothing in
            // the layout is rebuilt.
            mPreview.refreshCamera(mCamera, mMediaRecorder, Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraBack = false;
        }

        else
        {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            mPreview.refreshCamera(mCamera, mMediaRecorder, Camera.CameraInfo.CAMERA_FACING_BACK);
            cameraBack = true;
        }
    }

    /**
     * Switches only between OFF and TORCH. Any other current mode matches neither branch and is
     * left as it is. On cameras without flash, getSupportedFlashModes returns null, the exception
     * is caught, and the icon does not change.
     */
    private void toggleFlash()
    {
        try
        {
            Camera.Parameters p = mCamera.getParameters();

            if(p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH) && p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF))
            {
                mPreview.toggleFlash(Camera.Parameters.FLASH_MODE_TORCH);
                imgFlash.setImageResource(R.drawable.ic_flash_on);
            }
            else
            {
                if(p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF) && p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                {
                    mPreview.toggleFlash(Camera.Parameters.FLASH_MODE_OFF);
                    imgFlash.setImageResource(R.drawable.ic_flash_off);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK)
        {
            if(requestCode == VIDEO_PICKER)
            {
                // A picked video is turned into a file path via the DATA column, then checked for
                // size and duration before it is previewed. A null cursor, a missing column or
                // unreadable metadata ends in the catch block, and the screen stays as it is.
                Uri videoUri = data.getData();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try
                {
                    String[] filePath = { MediaStore.Video.Media.DATA };
                    Cursor cursor = getContentResolver().query(videoUri, filePath, null, null, null);
                    cursor.moveToFirst();

                    String videoPathString = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    cursor.close();
                    File videoFile = new File(videoPathString);

                    Log.d(TAG, videoFile.getPath() + ": " + videoFile.length());
                    long videoLengthBytes = videoFile.length();

                    // The file length is in bytes, so the limit is
                    // converted to bytes as well: 15 * 1024 * 1024 = 15,728,640 bytes.
                    if(videoLengthBytes > MAX_FILE_SIZE_MB * 1024L * 1024L)
                    {
                        Toast.makeText(this, "Your video file size must be equal or lower than 15MB", Toast.LENGTH_LONG).show();
                        return;
                    }

                    retriever.setDataSource(getApplicationContext(), videoUri);
                    // The duration comes back as text in milliseconds. 15000 ms is accepted and
                    // 15001 ms is refused.
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long duration = Integer.valueOf(time);

                    if (duration > 15000)
                    {
                        Toast.makeText(this, "Your video duration must be lower than 15 secs", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // This flag is set before the preview is launched, so the camera preview knows
                    // the gallery path is in use. Without the camera there is no preview to tell.
                    if (mPreview != null)
                    {
                        mPreview.isOpeningGallery = true;
                    }
                    Intent videoIntent = new Intent(VideoRecordActivity.this, VideoPreviewActivity.class);
                    videoIntent.setData(Uri.fromFile(videoFile));
                    startActivityForResult(videoIntent, VIDEO_PREVIEW);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Checked separately from the picker branch: whether the preview was opened from a
        // recording or from the gallery, an OK from it is passed on to this activity's caller and
        // the screen closes.
        if(resultCode == RESULT_OK && requestCode == VIDEO_PREVIEW)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        hideSystemUI();

        layout = findViewById(R.id.camera_container);
        imgRecord = findViewById(R.id.img_record);
        imgFlash = findViewById(R.id.img_flash);
        imgCancel = findViewById(R.id.img_cancel);
        imgGallery = findViewById(R.id.img_gallery);
        imgSwapCamera = findViewById(R.id.img_swap_camera);
        videoProgress = findViewById(R.id.video_progress);
        drawingView = findViewById(R.id.drawing_surface);
        imgBtnBackground = findViewById(R.id.img_record_background);

        imgCancel.setOnClickListener(controlClickListener);
        imgGallery.setOnClickListener(controlClickListener);

        // The thumbnail loads here only if storage is already granted; onCreate asks for no
        // storage permission itself.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            setLastKnownPicture();
        }

        // Runs last, after every view is found, because initialize uses layout, drawingView and
        // the buttons.
        checkPermissions();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The timer is cancelled first so its onFinish cannot stop a recording after the camera is
        // gone. It is null until initialize has run.
        if(mRecordTimer != null)
        {
            mRecordTimer.cancel();
        }

        // Recorder before camera: releaseMediaRecorder locks mCamera, which releaseCamera then
        // sets to null.
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == MEDIA_PERMISSION)
        {
            // an empty result means the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                initialize();
            }
        }

        else if (requestCode == FILE_PERMISSION)
        {
            // Index 0 here is READ_EXTERNAL_STORAGE, the first entry of the request in
            // openGallery.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setLastKnownPicture();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After onPause has released everything, the camera for the saved facing and a new
        // recorder are opened here and passed into the existing preview. On first start, onCreate
        // has normally set mCamera already, so this is skipped.
        if(mCamera == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            // Without a preview (the camera was granted later, in the system settings), initialize
            // builds it.
            if(mPreview == null)
            {
                initialize();
                return;
            }
            int cameraId = (!cameraBack)? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            mCamera = Camera.open(cameraId);
            mMediaRecorder = new MediaRecorder();
            mPreview.refreshCamera(mCamera, mMediaRecorder, cameraId);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Clears the bar each time the screen becomes visible, for example on return from the
        // preview screen.
        videoProgress.setProgress(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen flags can be cleared while the window is out of focus, so they are
        // applied again each time focus returns.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }
}
