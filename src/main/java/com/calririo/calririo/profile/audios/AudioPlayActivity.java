/*
 * Plays a recording passed as the intent's data URI in a looping ExoPlayer, lets the user make a
 * sped-up or reversed copy of it, and stores the chosen version in the local database. The speed
 * and pitch bars share one listener that turns the bar's progress into speedrate and runs
 * EditTask. The reverse button runs ReverseTask. Both tasks read the recording through
 * AudioRecordActivity's static WavRecorder, write to the single path held in Editedfile, and then
 * point the player at that copy. onStop releases the player, and onStart rebuilds it, choosing the
 * edited copy once Editedfile is set.
 */
package com.calririo.calririo.profile.audios;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.auth.FirebaseAuth;
import com.rodolfonavalon.shaperipplelibrary.ShapeRipple;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.utils.StoryUtils;

import java.io.File;

public class AudioPlayActivity extends AppCompatActivity {

    public static final String TAG = AudioPlayActivity.class.getSimpleName();

    private SeekBar Aspeed, Pspeed;
    private LinearLayout speedchange, pitchchange;
    private ImageButton imgUpload, imgCancel, imgChangeColor,Sminus,Splus,Pminus,Pplus;
    private Uri audioUri;
    private SimpleExoPlayer player;
    private ImageView imgBackground;
    private ContentDbHelper dbHelper;
    private int currentColor;
    /**
     * Rate handed to speedWaveFile, set to the changed bar's progress plus one, so progress 0
     * gives 1 and progress 4 gives 5.
     */
    private int speedrate = 0;
    private String uid;
    private Dialog loadingDialog;
    private ShapeRipple ripple;
    /**
     * Path of the edited copy. While it is empty, no edit has run yet, so upload and onStart fall
     * back to audioUri. Every edit sets it to the same path again, so a later edit overwrites the
     * earlier file.
     */
    private String Editedfile = "";

    /**
     * Builds a full-screen, untitled dialog from dialog_spinner on a white background. initialize
     * creates it once and makes it not cancelable, and both edit tasks show it while they work.
     */
    private Dialog LoadingSpinner(Context context) {
        Dialog ld = new android.app.Dialog(context, android.R.style.Theme_Black);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_spinner, null);
        ld.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        ld.getWindow().setBackgroundDrawableResource(R.color.CalririoWhite100);
        ld.setContentView(view);
        return ld;

    }
    /**
     * Returns the path of edited_file.wav in the app cache's content folder, creating the folder
     * when needed. It returns null when external storage is not mounted or the folder cannot be
     * made, even though the path lies in the cache directory. The name is fixed, so every call
     * yields the same path.
     */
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
        String file_name = "edited_file" + ".wav";

        return new File(mediaStorageDir, file_name).getPath();

    }

    /**
     * Needs audioUri and the views set first, as onCreate does. The player loops the recording and
     * starts as soon as it is prepared.
     */
    private void initialize() {
        // Requires a signed-in user, since FirebaseAuth returns null from getCurrentUser when
        // there is none.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        currentColor = 0;
        imgBackground.setImageResource(StoryUtils.backgroundGradients[currentColor]);

        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        String userAgent = Util.getUserAgent(this, "ExoPlayerInfo");
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(audioUri);
        player.setPlayWhenReady(true);
        player.prepare(mediaSource);
        loadingDialog = LoadingSpinner(this);
        loadingDialog.setCancelable(false);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Upload stores the edited copy when there is one, else the recording, along with the
            // player's current duration and background colour index.
            if (v.getId() == imgUpload.getId()) {
                // The duration saved next comes from the player, so it belongs to whatever source
                // the player has prepared at the moment of the click.
                String savedUri = ContentUtils.saveUriToInternalStorage(getApplicationContext(), Editedfile.isEmpty() ? audioUri : Uri.parse(Editedfile), "audioDir");
                long id = dbHelper.writeAudio(uid, savedUri, (int) player.getDuration(), currentColor, null);
                Bundle mBundle = new Bundle();
                mBundle.putLong("ID", id);
                // RESULT_OK makes AudioRecordActivity pass OK to its own caller and finish as
                // well.
                setResult(Activity.RESULT_OK);
                finish();
            } else if (v.getId() == imgCancel.getId()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (v.getId() == imgChangeColor.getId()) {
                // Steps through the gradients and wraps around. With five gradients, index 4
                // becomes 5, equals the length, and is reset to 0.
                currentColor++;
                if (currentColor == StoryUtils.backgroundGradients.length) {
                    currentColor = 0;
                }
                imgBackground.setImageResource(StoryUtils.backgroundGradients[currentColor]);
            }
        }
    };

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_play);

        dbHelper = ContentDbHelper.getInstance(this);

        imgUpload = findViewById(R.id.img_upload);
        imgCancel = findViewById(R.id.img_cancel);

        imgChangeColor = findViewById(R.id.img_change_color);
        imgBackground = findViewById(R.id.img_background);
        pitchchange = findViewById(R.id.pitchprogress);
        Pplus = findViewById(R.id.pitchplus);
        Pminus = findViewById(R.id.pitchminus);
        Pspeed = findViewById(R.id.pitch_speed);
        speedchange = findViewById(R.id.speedprogress);
        Sminus = findViewById(R.id.speedminus);
        Splus = findViewById(R.id.speedplus);
        Aspeed = findViewById(R.id.audio_speed);
        // Each progress change of either bar, including those from the minus and plus buttons,
        // stops playback and starts a new EditTask on the recorded file.
        SeekBar.OnSeekBarChangeListener speedListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                player.stop();
                // Every edit starts from the recording at audioUri, not from the previous copy, so
                // a speed change replaces an earlier reverse rather than adding to it.
                Editedfile = getFilename();
                // Both bars write this one field, so the pitch bar also sets the rate passed to
                // speedWaveFile.
                speedrate = progress + 1;
                new EditTask().execute();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        Pspeed.setOnSeekBarChangeListener(speedListener);
        Aspeed.setOnSeekBarChangeListener(speedListener);
        ripple = findViewById(R.id.ripple_wave);
        ripple.setRippleShape(new Circle());
        ripple.setRippleColor(getResources().getColor(R.color.white_180));
        ripple.setRippleCount(4);
        ripple.stopRipple();
        imgChangeColor.setOnClickListener(buttonClickListener);
        imgUpload.setOnClickListener(buttonClickListener);
        imgCancel.setOnClickListener(buttonClickListener);
        audioUri = getIntent().getData();
        initialize();

    }
    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it around
     * that work. The task reads audioUri, Editedfile and speedrate at the time it runs, and each
     * bar change starts a new task.
     */
    private class EditTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.e("input = "+audioUri.getPath(), "output = "+Editedfile);

            // Uses the static recorder set by AudioRecordActivity.initialize, so it depends on
            // this screen having been opened from there.
            AudioRecordActivity.wavRecorder.speedWaveFile(audioUri.getPath(),Editedfile,speedrate);

            return null;
        }

        @Override
        protected void onPreExecute() {

            loadingDialog.show();
            ripple.stopRipple();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            ripple.startRipple();
            String userAgent = Util.getUserAgent(AudioPlayActivity.this, "ExoPlayerInfo");
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(AudioPlayActivity.this, userAgent);

            ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(Uri.parse(Editedfile));
            // While the screen is stopped there is no player; onStart plays the edited copy then.
            if (player != null) {
                player.setPlayWhenReady(true);
                player.prepare(mediaSource);
            }

            super.onPostExecute(aVoid);
        }
    }
    /**
     * Follows the same flow as EditTask, but it calls reverseWaveFile with no rate and writes into
     * the same Editedfile path.
     */
    private class ReverseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Log.e("input = "+audioUri.getPath(), "output = "+Editedfile);

            AudioRecordActivity.wavRecorder.reverseWaveFile(audioUri.getPath(),Editedfile);

            return null;
        }

        @Override
        protected void onPreExecute() {

            loadingDialog.show();
            ripple.stopRipple();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            ripple.startRipple();
            String userAgent = Util.getUserAgent(AudioPlayActivity.this, "ExoPlayerInfo");
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(AudioPlayActivity.this, userAgent);

            ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(Uri.parse(Editedfile));
            // While the screen is stopped there is no player; onStart plays the edited copy then.
            if (player != null) {
                player.setPlayWhenReady(true);
                player.prepare(mediaSource);
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Toggles only the pitch panel and leaves the speed panel as it is.
     */
    public void onPitchChange(View view) {
        if (pitchchange.getVisibility() == View.VISIBLE){
            pitchchange.setVisibility(View.GONE);
        } else {
            pitchchange.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SeekBar keeps the progress within its range, so minus at 0 stays at 0. Any real change goes
     * through the shared listener and starts a new edit.
     */
    public void onPitchMinus(View view) {
        int pitchupdate = Pspeed.getProgress() - 1;
        Pspeed.setProgress(pitchupdate);
    }

    public void onPitchPlus(View view) {
        int pitchupdate = Pspeed.getProgress() + 1;
        Pspeed.setProgress(pitchupdate);
    }

    /**
     * Reverses the original recording, so an earlier speed edit held at Editedfile is overwritten.
     */
    public void onReveerse(View view) {
        player.stop();
        Editedfile = getFilename();
        new ReverseTask().execute();

    }

    /**
     * Toggles the speed panel and always hides the pitch panel, so at most the speed panel stays
     * open after this.
     */
    public void onSpeedChange(View view) {
        if (speedchange.getVisibility() == View.VISIBLE){
            speedchange.setVisibility(View.GONE);
        } else {
            speedchange .setVisibility(View.VISIBLE);
        }
        pitchchange.setVisibility(View.GONE);
    }

    public void onSpeedMinus(View view) {
        int speedupdate = Aspeed.getProgress() - 1;
        Aspeed.setProgress(speedupdate);
    }

    /**
     * As with pitch, each change of the bar triggers a new EditTask through the shared listener.
     */
    public void onSpeedPlus(View view) {
        int speedupdate = Aspeed.getProgress() + 1;
        Aspeed.setProgress(speedupdate);
    }

    /**
     * A player released by onStop is made again on return, playing the edited copy if there is one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this);
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayerInfo"));
            player.setPlayWhenReady(true);
            player.prepare(new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(Editedfile.isEmpty() ? audioUri : Uri.parse(Editedfile)));
        }
    }

    /**
     * The player is released in onStop and set to null until onStart makes a new one, so code that
     * can run in between must not use it without a null check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
