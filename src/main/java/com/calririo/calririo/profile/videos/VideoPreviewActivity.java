/*
 * Plays the video passed as the launching Intent's data URI on a looping, full-screen ExoPlayer
 * and lets the user discard it or keep it. Keeping it copies the video into internal storage,
 * saves a small thumbnail, and writes a video row with the player's duration and a null final
 * field, then returns RESULT_OK. Cancelling returns RESULT_CANCELED. The player is created in
 * onCreate, paused and resumed with the activity, and released in onDestroy.
 */
package com.calririo.calririo.profile.videos;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.ContentUtils;

public class VideoPreviewActivity extends AppCompatActivity {

    private static final String TAG = "VideoPreviewActivity";

    private ImageButton imgCancel;
    private ImageButton imgUpload;
    private PlayerView videoPrewatch;
    private ContentDbHelper dbHelper;
    private SimpleExoPlayer player;

    private MediaSource mediaSource;
    private Uri mediaUri;

    String userId;

    /**
     * Only the cancel and upload buttons finish the activity; any other view returns without
     * setting a result.
     */
    View.OnClickListener clickListener = view -> {
        int resultCode;
        if (view.getId() == imgCancel.getId()) {
            resultCode = RESULT_CANCELED;

        } else if (view.getId() == imgUpload.getId()) {
            resultCode = RESULT_OK;

            String videoPath = ContentUtils.saveUriToInternalStorage(getApplicationContext(), mediaUri,"videoDir");
            // Uses mediaUri.getPath(), so the thumbnail can only be built when the URI maps to a
            // file path; MINI_KIND asks for the small thumbnail size.
            Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(mediaUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            String thumbPath = ContentUtils.saveToInternalStorage(getApplicationContext(), thumbBitmap, "thumbDir");
            // The duration is whatever the player knows at the moment of the tap.
            dbHelper.writeVideo(userId, videoPath, thumbPath, player.getDuration(), null);
        } else {
            return;
        }

        setResult(resultCode);
        finish();
    };

    /**
     * Hides the status bar and lets content lay out behind the system bars; onWindowFocusChanged
     * reapplies it so the full-screen look returns whenever the window regains focus.
     */
    private void hideSystemUI() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        hideSystemUI();

        dbHelper = ContentDbHelper.getInstance(this);

        player = ExoPlayerFactory.newSimpleInstance(this);
        player.setPlayWhenReady(true);
        // Plays as soon as the player is prepared and loops the single clip until the user
        // decides.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        videoPrewatch = findViewById(R.id.video_prewatch);
        videoPrewatch.setPlayer(player);

        imgCancel = findViewById(R.id.img_cancel);
        imgUpload = findViewById(R.id.img_upload);
        imgCancel.setOnClickListener(clickListener);
        imgUpload.setOnClickListener(clickListener);

        mediaUri = getIntent().getData();

        // The default data source factory lets the same source read local file and content URIs.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                this, Util.getUserAgent(this, "ExoPlayerInfo"));

        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(new DefaultExtractorsFactory())
                .createMediaSource(mediaUri);

        player.prepare(mediaSource);
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Releasing frees the decoder; the field is set to null so the null checks in onPause and
        // onResume skip a released player.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Pausing here and resuming in onResume keeps playback tied to the activity being in
            // the foreground.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }
}
