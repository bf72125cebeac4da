/*
 * Records a take while the record button is held, up to 15 seconds, to a fixed parent_file.wav
 * path in the cache, then opens AudioPlayActivity on it. The WavRecorder sits in a static field so
 * the play screen can use it for its edits. A press starts the recorder, ripple and
 * CountDownTimer. A release or the timer's end goes through stopRecorder, whose isStoping flag
 * lets a take open the player once until onStart clears it. An OK result from the player is passed
 * on and closes this screen too.
 */
package com.calririo.calririo.profile.audios;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecordActivity extends AppCompatActivity {

    public static final String TAG = "AudioRecordActivity";
    /**
     * Shared with AudioPlayActivity's edit tasks and replaced each time this activity runs
     * initialize.
     */
    public static WavRecorder wavRecorder;

    private static final int ORIGINAL_SIZE = 85;
    private static final int PLAY_ACTIVITY = 3;
    private static final int AUDIO_PERMISSION = 202;

    private ImageView imgBtnBackground;
    private ImageButton imgRecord, imgCancel;
    private CountDownTimer mRecordTimer;
    private ShapeRipple ripple;
    private int progressCounter;
    private ProgressBar audioProgress;
    private TextView recordtxt;
    private String output;
    /**
     * Set by the first stopRecorder of a take and cleared in onStart, so a release after the timer
     * already ended the take does not open a second player.
     */
    private boolean isStoping;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == imgCancel.getId()) {
                finish();
            }
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without the permission, a touch only asks for it and returns false, so the user has
            // to press again once it is granted.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                switch (event.getAction()) {
                    // Returning true keeps the rest of this gesture, including ACTION_UP, coming
                    // to this listener. Other actions, such as moves, return false and leave the
                    // take running.
                    case MotionEvent.ACTION_DOWN: {
                        recordtxt.setVisibility(View.INVISIBLE);
                        progressCounter = 0;
                        wavRecorder.startRecording();

                        imgRecord.setSelected(true);
                        imgBtnBackground.setAlpha(1.0f);
                        ripple.startRipple();
                        mRecordTimer.start();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        stopRecorder();
                        return true;
                    }
                    default:
                        return false;
                }

            } else {
                ActivityCompat.requestPermissions(AudioRecordActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
                return false;
            }

        }
    };

    private String getFilename() {
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return null;

        File mediaStorageDir = new File(getApplicationContext().getCacheDir(), "content");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }
        // The name is fixed, so each take overwrites the previous recording at this path.
        String file_name = "parent_file" + ".wav";

        return new File(mediaStorageDir, file_name).getPath();

    }

    private void initialize() {
        ripple.setRippleShape(new Circle());
        ripple.setRippleColor(getResources().getColor(R.color.white_180));
        ripple.setRippleCount(4);
        ripple.setRippleDuration(2500);
        ripple.stopRipple();
        output = getFilename();
        wavRecorder = new WavRecorder(output);
        // The application context, so the static field does not hold this activity once it is closed.
        WavRecorder.mContext = getApplicationContext();
        // Runs 15000 ms and ticks every 42 ms, about 357 ticks, each adding one to the bar.
        // onFinish sets the bar to 360 and ends the take as a release would.
        mRecordTimer = new CountDownTimer(15000, 42) {

            @Override
            public void onFinish() {
                audioProgress.setProgress(360);
                stopRecorder();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                progressCounter++;
                audioProgress.setProgress(progressCounter);
            }
        };
    }

    /**
     * The recorded path goes to the play screen as intent data, which AudioPlayActivity reads with
     * getIntent().getData().
     */
    private void stopRecorder() {
        if (!isStoping) {
            isStoping = true;
            imgRecord.setSelected(false);
            wavRecorder.stopRecording();
            imgBtnBackground.setAlpha(0f);
            mRecordTimer.cancel();
            ripple.stopRipple();
            Uri audioUri = Uri.parse(output);
            Intent playIntent = new Intent(AudioRecordActivity.this, AudioPlayActivity.class);
            playIntent.setData(audioUri);
            startActivityForResult(playIntent, PLAY_ACTIVITY);

        }
    }

    /**
     * Builds a timestamped .3gp path in the same cache content folder, or returns null under the
     * same conditions as getFilename. No file is created at that path.
     */
    public String getOutputMediaFile() {

        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }


        File mediaStorageDir = new File(getApplicationContext().getCacheDir(), "content");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String audioName = "audio_" + timeStamp + ".3gp";
        return mediaStorageDir.getPath() + File.separator + audioName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from the player leaves this screen open, and onStart then resets the flag and
        // the bar so another take can be made.
        if (requestCode == PLAY_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        imgBtnBackground = findViewById(R.id.img_record_background);
        ripple = findViewById(R.id.ripple_wave);
        imgRecord = findViewById(R.id.img_record);
        imgCancel = findViewById(R.id.img_cancel);
        audioProgress = findViewById(R.id.audio_progress);
        recordtxt = findViewById(R.id.record_text);
        imgCancel.setOnClickListener(clickListener);
        imgRecord.setOnTouchListener(touchListener);
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the hint again after a press hid it, for example on return from the player.
        recordtxt.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also runs on return from the player, which re-arms stopRecorder for the next take.
        isStoping = false;
        progressCounter = 0;
        audioProgress.setProgress(progressCounter);
    }

    /**
     * A take still held when the screen is left ends here without opening the player, so the
     * microphone is freed and the timer cannot open it later; the next press records anew.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (imgRecord.isSelected()) {
            imgRecord.setSelected(false);
            imgBtnBackground.setAlpha(0f);
            ripple.stopRipple();
            mRecordTimer.cancel();
            wavRecorder.stopRecording();
        }
    }

}
