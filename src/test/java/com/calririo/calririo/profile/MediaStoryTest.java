/*
 * Runs the profile tab's audio and video story flows under Robolectric: recording, editing,
 * previewing, uploading, and listing. Results are checked in three places: the ContentDbHelper
 * rows kept for the signed-in uid, the WAV files the screens write, and the story records the
 * local backend returns through AppHost.post. Every test relies on setUp, which signs in a fresh
 * user, reports storage as mounted and registers two cameras. The private helpers build what the
 * screens read from the device: touches, a pull-to-refresh, a scripted microphone, a media-store
 * provider, and an upload made as if from another phone. Background work is awaited with
 * AppHost.waitFor or AppHost.idle, and timers are advanced with the main looper's simulated clock.
 */
package com.calririo.calririo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.dbhelper.ContentDbHelper.Content;
import com.calririo.calririo.profile.audios.AudioPlayActivity;
import com.calririo.calririo.profile.audios.AudioRecordActivity;
import com.calririo.calririo.profile.audios.WavRecorder;
import com.calririo.calririo.profile.camera.CameraPreview;
import com.calririo.calririo.profile.preview.StoryPreviewActivity;
import com.calririo.calririo.profile.videos.VideoPreviewActivity;
import com.calririo.calririo.profile.videos.VideoRecordActivity;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.RetroUploader;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.yuyakaido.android.cardstackview.CardStackView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Own audio and video stories on the profile tab: record or pick, edit, preview, upload, and their lists.
 * The host's parts (microphone, cameras, decoder, gallery, mounted storage) are played here.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoryTest {
    /**
     * The Robolectric application; permission grants and the cache directory used for WAV files
     * both go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helper obtained for this application; tests seed rows through it and read back the rows the
     * screens write, keyed by uid and content type (3 for audio, 4 for video).
     */
    private final ContentDbHelper db = ContentDbHelper.getInstance(app);
    /**
     * Set anew in each setUp; every row lookup and server call in the tests is keyed by it.
     */
    private String uid;

    @Before
    public void setUp() {
        AppHost.start();
        // A random address per test gives a new uid, so rows and server stories left by earlier
        // tests don't match this user.
        uid = AppHost.signIn(UUID.randomUUID() + "@mail.example", true).getUid();
        // External storage is reported as mounted before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A back camera (0) with a torch and a front one (1), both recording 480p.
        for (int id = 0; id < 2; id++) {
            // One CameraInfo per id: facing equals the id, so 0 is the back camera and 1 the front
            // one.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            // Worked: id 0 gives 90 degrees, id 1 gives 90 + 180 = 270.
            info.orientation = 90 + 180 * id;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera id gets a 480p profile; the recorder screen can query it by id and
            // quality.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                    15, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 48000, 1));
        }
        // The back camera is opened only to register its flash modes on the shadow parameters.
        Camera back = Camera.open(0);
        ((ShadowCamera.ShadowParameters) Shadow.extract(back.getParameters())).setSupportedFlashModes("off", "torch");
        // Flash starts "off", so the flash button's switch to "torch" is observable later.
        back.getParameters().setFlashMode("off");
        // Released so the recorder screen can open camera 0 itself.
        back.release();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedAudioIsSpedUpAndUploadedFromTheProfileTab() throws Exception {
        ContainerActivity main = openProfileTab();
        // The first tap on the audio button selects the audio page, the second adds an audio.
        main.findViewById(R.id.btn_auido).performClick();
        main.findViewById(R.id.btn_auido).performClick();
        // The intent is kept so the recorder's result can be fed back to the main screen at the
        // end.
        IntentForResult toRecord = shadowOf(main).getNextStartedActivityForResult();
        // setup() runs create, start and resume, so the record button is live at once.
        AudioRecordActivity record = Robolectric.buildActivity(AudioRecordActivity.class, toRecord.intent).setup().get();
        // Without the microphone a press asks for it; once granted, a held press records.
        View button = record.findViewById(R.id.img_record);
        touch(button, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(record).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 8820 samples with values 0, 3, 6, up to 26457, which stays below the 16-bit limit.
        short[] voice = ramp(8820);
        // Installed before the press, so the recorder reads these samples from its first read.
        ByteBuffer sound = microphone(voice);
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(button.isSelected());
        // The buffer drains only as the recorder reads, so an empty buffer means every sample was
        // taken before the release.
        AppHost.waitFor(() -> !sound.hasRemaining());
        touch(button, MotionEvent.ACTION_UP);
        IntentForResult toPlay = shadowOf(record).getNextStartedActivityForResult();
        // The recorded file has a plain 44-byte header, and its samples are exactly the ones the
        // microphone gave.
        assertArrayEquals(voice, samples(toPlay.intent.getData().getPath()));

        AudioPlayActivity play = Robolectric.buildActivity(AudioPlayActivity.class, toPlay.intent).setup().get();
        play.findViewById(R.id.img_change_color).performClick();
        ImageView background = play.findViewById(R.id.img_background);
        // One tap on the colour button moves the background to gradient index 1.
        assertEquals(StoryUtils.backgroundGradients[1], shadowOf(background.getDrawable()).getCreatedFromResId());
        // "Speed" shows the speed bar; plus goes one step faster (x1.25) and plays that copy.
        withText(play.getWindow().getDecorView(), play.getString(R.string.speed)).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.speedprogress).getVisibility());
        play.findViewById(R.id.speedplus).performClick();
        // The progress dialog closing marks the end of writing the edited copy.
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        File edited = new File(app.getCacheDir(), "content/edited_file.wav");
        short[] faster = samples(edited.getPath());
        // Worked: 8820 samples at 1.25 times speed give 8820 / 1.25 = 7056.
        assertEquals(7056, faster.length);
        // Output sample 4 sits at input position 4 × 1.25 = 5, a whole index, so it is voice[5]
        // unchanged.
        assertEquals(voice[5], faster[4]);

        // Upload keeps the edited copy; the results go back to the main screen, whose list uploads it.
        play.findViewById(R.id.img_upload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        byte[] kept = Files.readAllBytes(edited.toPath());
        // The last audio row (type 3) points at a file with the edited bytes, not the original
        // recording.
        assertArrayEquals(kept, Files.readAllBytes(new File(db.readLastContentByType(uid, 3).path).toPath()));
        // Results are passed back by hand down the chain: player to recorder, then the recorder's
        // own code to the main screen.
        shadowOf(record).receiveResult(toPlay.intent, Activity.RESULT_OK, null);
        assertTrue(record.isFinishing());
        shadowOf(main).receiveResult(toRecord.intent, shadowOf(record).getResultCode(), null);
        // dataId stays null until the main screen's upload gets a server id back.
        AppHost.waitFor(() -> db.readLastContentByType(uid, 3).dataId != null);
        JSONObject story = story(db.readLastContentByType(uid, 3).dataId);
        assertEquals("3", story.getString("type"));
        // The style sent to the server is the gradient index chosen above.
        assertEquals("1", story.getString("style"));
        // The server's stored file downloads as the same bytes the device kept.
        try (InputStream in = new URL(story.getString("path")).openStream()) {
            assertArrayEquals(kept, in.readAllBytes());
        }
        ViewGroup list = main.findViewById(R.id.recycler_my_audio);
        assertEquals(1, list.getChildCount());
        // An uploaded row hides its retry button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_btn_retry).getVisibility());
    }

    @Test
    public void audioRecordingStopsAtFifteenSecondsAndAnUneditedUploadKeepsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 4410 samples; once they are read, the microphone returns nothing more until the time
        // limit.
        ByteBuffer sound = microphone(ramp(4410));
        AudioRecordActivity record = Robolectric.buildActivity(AudioRecordActivity.class).setup().get();
        View button = record.findViewById(R.id.img_record);
        touch(button, MotionEvent.ACTION_DOWN);
        AppHost.waitFor(() -> !sound.hasRemaining());
        // Fifteen seconds of simulated main-looper time reach the recording limit while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // At the limit the progress bar stands at 360 and the pulsing background is fully
        // transparent.
        assertEquals(360, ((ProgressBar) record.findViewById(R.id.audio_progress)).getProgress());
        assertEquals(0f, record.findViewById(R.id.img_record_background).getAlpha(), 0f);
        Intent toPlay = shadowOf(record).getNextStartedActivity();
        byte[] recording = Files.readAllBytes(new File(toPlay.getData().getPath()).toPath());
        // Worked: 44 header bytes + 4410 samples × 2 bytes = 8864 bytes.
        assertEquals(44 + 4410 * 2, recording.length);
        // The finger lifted after the limit starts nothing more.
        touch(button, MotionEvent.ACTION_UP);
        // The player was already started by the timer, so the late release must not start another.
        assertNull(shadowOf(record).getNextStartedActivity());

        Robolectric.buildActivity(AudioPlayActivity.class, toPlay).setup().get().findViewById(R.id.img_upload).performClick();
        Content row = db.readLastContentByType(uid, 3);
        assertArrayEquals(recording, Files.readAllBytes(new File(row.path).toPath()));
        // Background 0 because the colour was never changed on the player.
        assertEquals(0, row.background);
    }

    @Test
    public void wavRecorderWritesSpedUpAndReversedCopies() throws Exception {
        // A stereo 22.05 kHz wave with a LIST chunk before its data, as other recorders write.
        short[] frames = {0, 100, 40, 140, 80, 180, 120, 220};
        // Worked size: 12 (RIFF header) + 24 (fmt chunk) + 12 (LIST chunk) + 8 (data header) + 16
        // (data) = 72; the RIFF size field is 72 − 8 = 64.
        ByteBuffer wav = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        // Two channels of 16 bits give a block align of 4 and a byte rate of 22050 × 4.
        wav.put("RIFF".getBytes()).putInt(64).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(22050).putInt(22050 * 4).putShort((short) 4).putShort((short) 16)
                .put("LIST".getBytes()).putInt(4).put("INFO".getBytes()).put("data".getBytes()).putInt(16);
        // The short view starts at the buffer's current position, 56, just after the data header,
        // and keeps little-endian order; the 8 shorts are 4 stereo frames.
        wav.asShortBuffer().put(frames);
        String in = new File(app.getCacheDir(), "in.wav").getPath();
        String out = new File(app.getCacheDir(), "out.wav").getPath();
        Files.write(new File(in).toPath(), wav.array());
        WavRecorder recorder = new WavRecorder(null);

        // Speedrate 1 (progress 0) is half speed: twice the frames, the new ones halfway between.
        recorder.speedWaveFile(in, out, 1);
        assertArrayEquals(new short[]{0, 100, 20, 120, 40, 140, 60, 160, 80, 180, 100, 200, 120, 220, 120, 220}, samples(out));
        // Offset 24 of a 44-byte header holds the sample rate, which stays 22050; samples() also
        // shows the LIST chunk is gone.
        assertEquals(22050, ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        // 3 keeps the speed, 5 is 1.5 times.
        recorder.speedWaveFile(in, out, 3);
        assertArrayEquals(frames, samples(out));
        recorder.speedWaveFile(in, out, 5);
        // Worked: at 1.5 times speed, output frame 1 sits at input position 1.5, halfway between
        // (40,140) and (80,180), giving (60,160).
        assertArrayEquals(new short[]{0, 100, 60, 160}, samples(out));
        // Reverse turns the frames round and keeps each frame's channels in order.
        recorder.reverseWaveFile(in, out);
        // Frame order is reversed while the left and right samples inside each frame keep their
        // order.
        assertArrayEquals(new short[]{120, 220, 80, 180, 40, 140, 0, 100}, samples(out));
    }

    @Test
    public void audioListRefreshesRetriesDeletesAndPreviews() throws Exception {
        // One audio reached the server from an earlier install; one here never finished its upload.
        String earlier = upload(true);
        File wav = new File(app.getCacheDir(), "failed.wav");
        Files.write(wav.toPath(), new byte[]{1, 2, 3, 4});
        // A null server id marks the row as not uploaded.
        db.writeAudio(uid, wav.getPath(), 2000, 0, null);
        ContainerActivity main = openProfileTab();
        main.findViewById(R.id.btn_auido).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_my_audio);
        // Before a refresh only the local row is listed; the server's audio arrives with the pull.
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_btn_retry).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txt_retry).getVisibility());

        pull(main.findViewById(R.id.refreshaudios));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        AppHost.idle();
        // The index of the row that has no server id in the database order, which the list shows
        // in the same order.
        int failed = position(3, null);
        list.getChildAt(failed).findViewById(R.id.img_btn_retry).performClick();
        // The retried row gets a server id once its upload succeeds.
        AppHost.waitFor(() -> db.readContentsByType(uid, 3).get(failed).dataId != null);

        // The menu deletes the earlier audio on the server and from the list.
        list.getChildAt(1 - failed).findViewById(R.id.img_btn_menu).performClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The server's error text shows that the story is gone there too.
        assertTrue(AppHost.post("story_read/index.php/story", Map.of("fb_id", uid, "cid", earlier)).contains("Not have story metadata"));

        // A tap on a row opens the preview of the audio stories at its position.
        AppHost.idle();
        // Only one row is left after the delete, so it is at position 0.
        list.getChildAt(0).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        // Other screens may have been started before the preview, so earlier intents are skipped.
        while (!preview.getComponent().getClassName().equals(StoryPreviewActivity.class.getName()))
            preview = shadowOf(main).getNextStartedActivity();
        assertEquals(3, preview.getIntExtra("type", 0));
        assertEquals(0, preview.getIntExtra("position", -1));
    }

    @Test
    public void recordedVideoIsPreviewedAndUploadedFromTheProfileTab() throws Exception {
        ContainerActivity main = openProfileTab();
        main.findViewById(R.id.btn_video).performClick();
        // As with audio, the first tap selects the video page and the second opens the recorder.
        main.findViewById(R.id.btn_video).performClick();
        IntentForResult toRecord = shadowOf(main).getNextStartedActivityForResult();
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class, toRecord.intent).setup().get();
        // It asks for the camera and the microphone; once granted, the camera shows.
        String[] asked = shadowOf(record).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        shadowOf(app).grantPermissions(asked);
        // Granting on the shadow does not call back into the activity, so the grant result is
        // delivered by hand.
        record.onRequestPermissionsResult(shadowOf(record).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The camera preview is added as the container's first child once access is granted.
        CameraPreview preview = (CameraPreview) ((ViewGroup) record.findViewById(R.id.camera_container)).getChildAt(0);

        // A tap on the preview focuses there (the square shows on the DrawingView); flash turns the torch on;
        // swap opens the front camera.
        assertTrue(touch(preview, MotionEvent.ACTION_DOWN));
        ImageButton flash = record.findViewById(R.id.img_flash);
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // Camera 0's shadow parameters now report torch.
        assertEquals("torch", Camera.open(0).getParameters().getFlashMode());
        record.findViewById(R.id.img_swap_camera).performClick();
        // The swap opened the front camera, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // A held press records; the camera writes its file, and the release opens the preview.
        View button = record.findViewById(R.id.img_record);
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(preview.isRecording);
        // Bytes placed at preview.output as the recording; one byte is set so the copy checked
        // later can't be an all-zero file.
        byte[] video = new byte[4096];
        video[7] = 42;
        Files.write(new File(preview.output).toPath(), video);
        touch(button, MotionEvent.ACTION_UP);
        IntentForResult toPreview = shadowOf(record).getNextStartedActivityForResult();
        // The preview screen receives the file the camera preview recorded into.
        assertEquals(preview.output, toPreview.intent.getData().getPath());

        // The host's decoder gives the thumbnail frame; upload saves the video with it.
        ShadowMediaMetadataRetriever.addMetadata(preview.output, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(preview.output, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(preview.output, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The frame is registered at 1,500,000 microseconds, the midpoint of the 3000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(preview.output, 1500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        VideoPreviewActivity play = Robolectric.buildActivity(VideoPreviewActivity.class, toPreview.intent).setup().get();
        // The preview player loops the one video.
        assertEquals(Player.REPEAT_MODE_ONE, ((PlayerView) play.findViewById(R.id.video_prewatch)).getPlayer().getRepeatMode());
        play.findViewById(R.id.img_upload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        Content row = db.readLastContentByType(uid, 4);
        assertArrayEquals(video, Files.readAllBytes(new File(row.path).toPath()));
        // Saving writes a non-empty thumbnail file next to the video row.
        assertTrue(new File(row.thumbnail).length() > 0);

        shadowOf(record).receiveResult(toPreview.intent, Activity.RESULT_OK, null);
        assertTrue(record.isFinishing());
        shadowOf(main).receiveResult(toRecord.intent, shadowOf(record).getResultCode(), null);
        AppHost.waitFor(() -> db.readLastContentByType(uid, 4).dataId != null);
        assertEquals("4", story(db.readLastContentByType(uid, 4).dataId).getString("type"));
        AppHost.idle();
        RecyclerView list = main.findViewById(R.id.recycler_my_video);
        // Video rows show a play badge over the thumbnail.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.img_play_logo).getVisibility());
    }

    @Test
    public void galleryVideosOverFifteenMegabytesOrSecondsAreRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Gallery gallery = new Gallery();
        // Content URIs from the media store now resolve through this provider, so picked videos
        // map to real temp files.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        // The gallery needs storage access first.
        View galleryButton = record.findViewById(R.id.img_gallery);
        // The first click only asks for storage access; a second click is needed to open the
        // picker.
        galleryButton.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(record).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        galleryButton.performClick();
        Intent pick = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Worked: 15 × 1024 × 1024 + 1 = 15728641 bytes is one byte over the size limit.
        assertEquals("Your video file size must be equal or lower than 15MB", picked(record, pick, gallery, 15 * 1024 * 1024 + 1, "3000"));
        // 15001 ms is one millisecond over the duration limit.
        assertEquals("Your video duration must be lower than 15 secs", picked(record, pick, gallery, 1000, "15001"));
        // Exactly 15 MB and exactly 15000 ms pass, so both limits allow the boundary value.
        assertNull(picked(record, pick, gallery, 15 * 1024 * 1024, "15000"));
        Intent toPreview = shadowOf(record).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        // The preview receives the file path the provider returned, not the content URI.
        assertEquals(Uri.fromFile(new File(gallery.files.get(gallery.last))), toPreview.getData());
    }

    @Test
    public void videoListFillsThumbnailsAndDropsStoriesTheServerLost() throws Exception {
        // A video listed here earlier was deleted from another phone since; another is new on the server.
        String lost = upload(false);
        db.insertOrUpdate(uid, lost, 0, 4, "2020-01-01 10:00:00");
        AppHost.post("story_read/index.php/story_del", Map.of("fb_id", uid, "cid", lost));
        String fresh = upload(false);
        ContainerActivity main = openProfileTab();
        main.findViewById(R.id.btn_video).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_my_video);
        // Only the locally known row shows before the pull.
        assertEquals(1, list.getChildCount());

        pull(main.findViewById(R.id.refreshvideos));
        // After the refresh the lost story is still listed, next to the new one.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The new row's thumbnail is fetched from the server and kept.
        AppHost.waitFor(() -> db.readContentsByType(uid, 4).get(position(4, fresh)).thumbnail != null);
        assertTrue(new File(db.readContentsByType(uid, 4).get(position(4, fresh)).thumbnail).length() > 0);

        // Deleting the lost one: the server no longer knows it, so it goes from the list too.
        list.getChildAt(position(4, lost)).findViewById(R.id.img_btn_menu).performClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(fresh, db.readContentsByType(uid, 4).get(0).dataId);
    }

    @Test
    public void anAudioCardSwipedBeforeItsStoryArrivesPlaysNothingLater() throws Exception {
        // The top audio is only on the server (its story is asked for as it shows); the next one is kept here.
        db.getWritableDatabase().delete("content", null, null);   // server ids restart with each test
        // The top card's story exists only on the server and must be fetched when the card shows.
        db.insertOrUpdate(uid, upload(true), 0, 3, "2099-01-01 10:00:00");
        File wav = new File(app.getCacheDir(), "kept.wav");
        Files.write(wav.toPath(), new byte[]{1, 2, 3, 4});
        db.writeAudio(uid, wav.getPath(), 2000, 0, null);
        ActivityController<StoryPreviewActivity> preview;
        CardStackView stack;
        View first;
        // While the lock is held, the card stack is built, the top card is swiped, and one second
        // of main-looper time passes before the server can answer.
        synchronized (ReflectionHelpers.getStaticField(Backend.class, "STORE")) {   // the server answers after the swipe
            preview = Robolectric.buildActivity(StoryPreviewActivity.class, new Intent(app, StoryPreviewActivity.class).putExtra("type", 3)).setup();
            AppHost.idle();
            stack = preview.get().findViewById(R.id.stack_my_stories);
            first = stack.getLayoutManager().findViewByPosition(0);
            stack.swipe();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the lock is released, these rounds give the delayed answer time to arrive and be
        // handled on the main looper.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        // The answer for a card already swiped away attaches no player to it.
        assertNull(((PlayerControlView) first.findViewById(R.id.player_control_view)).getPlayer());
        // Leaving the screen pauses the card shown.
        Player shown = ((PlayerControlView) stack.getLayoutManager().findViewByPosition(1).findViewById(R.id.player_control_view)).getPlayer();
        preview.pause();
        assertFalse(shown.getPlayWhenReady());
    }

    private ContainerActivity openProfileTab() {
        // Launched with the launcher intent from AppHost, then idled so the tabs and their first
        // load are ready.
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, AppHost.startFromLauncher()).setup().get();
        AppHost.idle();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        AppHost.idle();
        return main;
    }

    private static boolean touch(View view, int action) {
        // Pressed at the view's vertical and horizontal centre.
        return touch(view, action, view.getHeight() / 2f);
    }

    /** A finger pulls the list down and lets go. */
    private static void pull(View refresh) {
        // Down at 10, moves to 30, 200 and 400, then up at 400: a 390-pixel drag, enough to start
        // the refresh.
        float[] ys = {10, 30, 200, 400, 400};
        for (int i = 0; i < ys.length; i++)
            touch(refresh, i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, ys[i]);
        // The spinner shows; the end of its animation (in frames Robolectric does not draw) calls the listener.
        assertTrue(((SwipeRefreshLayout) refresh).isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    private static boolean touch(View view, int action, float y) {
        // Down time, event time and meta state are all zero; x is the view's horizontal centre.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, y, 0);
        boolean taken = view.dispatchTouchEvent(event);
        // Recycled after dispatch; the returned flag says whether the view consumed the event.
        event.recycle();
        return taken;
    }

    private static View withText(View root, String text) {
        // contentEquals compares characters, so styled text still matches plain text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        // Searches depth-first in child order and returns the first match, or null when no view
        // has this text.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static short[] ramp(int n) {
        short[] samples = new short[n];
        // Worked: n = 8820 ends at 8819 × 3 = 26457; n above 10923 would overflow a short.
        for (int i = 0; i < n; i++) samples[i] = (short) (i * 3);
        return samples;
    }

    /** The microphone hears these samples once, then nothing; gives what is still unheard. */
    private static ByteBuffer microphone(short[] samples) {
        // Two little-endian bytes per sample, the layout the recorder reads as 16-bit PCM.
        ByteBuffer sound = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view writes from position 0 without moving the byte buffer, so all samples
        // remain unheard.
        sound.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read takes at most what is left; once the buffer is empty every read
                // returns 0.
                int n = Math.min(size, sound.remaining());
                // Reading advances the buffer's position, which is what hasRemaining() in the
                // tests watches.
                sound.get(data, offset, n);
                return n;
            }
        });
        return sound;
    }

    /** The samples of a 16-bit WAV file with a 44-byte header. */
    private static short[] samples(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The data size at offset 40 must equal everything after the header, so any extra chunk
        // fails this check.
        assertEquals(bytes.length - 44, buffer.getInt(40));
        short[] samples = new short[(bytes.length - 44) / 2];
        ((ByteBuffer) buffer.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    /** Hands the gallery's pick of a file of this size and duration back; gives the toast shown, if any. */
    private static String picked(Activity record, Intent pick, Gallery gallery, long size, String duration) throws Exception {
        // Cleared first, so a null result means this pick showed no toast.
        ShadowToast.reset();
        File file = File.createTempFile("gallery", ".mp4");
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any content.
            f.setLength(size);
        }
        // Each pick gets the next free id (1, 2, 3…), so earlier picks stay mapped to their own
        // files.
        gallery.last = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(gallery.files.size() + 1));
        gallery.files.put(gallery.last, file.getPath());
        // The duration is keyed by the content URI string, which is where the screen reads it.
        ShadowMediaMetadataRetriever.addMetadata(gallery.last.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        // The picker's result is delivered as the request returning OK with the chosen URI.
        shadowOf(record).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gallery.last));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The phone's media store: the file path of each picked video. */
    public static class Gallery extends ContentProvider {
        /**
         * Maps each content URI to the temp file picked for it; last is the most recent entry.
         */
        final Map<Uri, String> files = new HashMap<>();
        Uri last;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs one value per column, so only a one-column projection
            // works for a known URI; an unknown URI gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (files.containsKey(uri)) cursor.addRow(new Object[]{files.get(uri)});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Where the row of this server id (null: not uploaded) is in the list of this type. */
    private int position(int type, String dataId) {
        // Rows come in the order of readContentsByType, which the tests take as the list's order.
        List<Content> rows = db.readContentsByType(uid, type);
        // Objects.equals lets a null id find the row that was never uploaded; -1 means no match.
        for (int i = 0; i < rows.size(); i++) if (Objects.equals(dataId, rows.get(i).dataId)) return i;
        return -1;
    }

    /** An audio or video story of this person sent to the server from another phone, as the app's uploader does. */
    private String upload(boolean audio) throws Exception {
        // Built with no converter, so the response body is read as a raw string below.
        RetroUploader uploader = new Retrofit.Builder().baseUrl("https://app.example/api/v1/story_write/index.php/").build()
                .create(RetroUploader.class);
        MultipartBody.Part file = MultipartBody.Part.createFormData("uploaded_file", audio ? "a.wav" : "v.mp4",
                RequestBody.create(MediaType.parse(audio ? "audio/3gpp" : "video/mp4"), new byte[]{1, 2, 3}));
        // Form part holding the uid, sent as in the app's own uploads.
        RequestBody me = RequestBody.create(MultipartBody.FORM, uid);
        // Audio uploads carry one more form part, "2", that video uploads lack.
        String body = (audio ? uploader.uploadAudio(me, RequestBody.create(MultipartBody.FORM, "2"), file)
                : uploader.uploadVideo(me, file)).execute().body().string();
        // The server's new story id is at result.data.
        return new JSONObject(body).getJSONObject("result").getString("data");
    }

    private JSONObject story(String cid) throws Exception {
        // Returns the story record at result.data; the JSONObject calls throw if the server
        // replies without one.
        return new JSONObject(AppHost.post("story_read/index.php/story", Map.of("fb_id", uid, "cid", cid)))
                .getJSONObject("result").getJSONObject("data");
    }

    @Test
    public void leavingTheRecorderOrThePlayerMidwayKeepsThemWorking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ByteBuffer sound = microphone(ramp(4410));
        ActivityController<AudioRecordActivity> record = Robolectric.buildActivity(AudioRecordActivity.class).setup();
        View button = record.get().findViewById(R.id.img_record);
        // The press starts recording, and the microphone's 4410 samples are then drained.
        touch(button, MotionEvent.ACTION_DOWN);
        AppHost.waitFor(() -> !sound.hasRemaining());
        // Left while still pressing: the take ends there, and the timer opens no player later.
        record.pause().stop();
        // Fifteen seconds pass, which would reach the time limit if the take were still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // No player screen was started, either by a release or by the timer.
        assertNull(shadowOf(record.get()).getNextStartedActivity());
        // Back on the screen, a press records anew.
        record.restart().resume();
        // The earlier source is drained, so a new one is installed for the second take.
        ByteBuffer again = microphone(ramp(4410));
        touch(button, MotionEvent.ACTION_DOWN);
        AppHost.waitFor(() -> !again.hasRemaining());
        touch(button, MotionEvent.ACTION_UP);
        Intent toPlay = shadowOf(record.get()).getNextStartedActivity();

        // The player screen left and opened again still edits and plays.
        ActivityController<AudioPlayActivity> play = Robolectric.buildActivity(AudioPlayActivity.class, toPlay).setup();
        // The player goes through a full leave-and-return cycle before editing.
        play.pause().stop().restart().resume();
        play.get().findViewById(R.id.speedplus).performClick();
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Worked: 4410 samples at 1.25 times speed give 4410 / 1.25 = 3528.
        assertEquals(3528, samples(new File(app.getCacheDir(), "content/edited_file.wav").getPath()).length);
    }

    @Test
    public void theVideoRecorderWorksWithTheCameraGrantedLaterAndAsksAgainForTheMicrophone() throws Exception {
        Gallery gallery = new Gallery();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        ActivityController<VideoRecordActivity> controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        VideoRecordActivity record = controller.get();
        String[] media = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Both camera and microphone are refused in the first permission answer.
        record.onRequestPermissionsResult(shadowOf(record).getLastRequestedPermission().requestCode, media,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Without the camera, a video picked from the gallery still opens in the preview.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        record.findViewById(R.id.img_gallery).performClick();
        // 1000 bytes and 3000 ms are within both limits, so no toast appears.
        assertNull(picked(record, shadowOf(record).getNextStartedActivityForResult().intent, gallery, 1000, "3000"));
        assertEquals(VideoPreviewActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());

        // The camera allowed later in the system settings shows on return; the refused microphone is asked for again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The trip through the lifecycle stands for a return from the system settings.
        controller.pause().stop().restart().resume();
        assertTrue(((ViewGroup) record.findViewById(R.id.camera_container)).getChildAt(0) instanceof CameraPreview);
        // The last request is kept so a new one can be told apart by identity.
        Object asked = shadowOf(record).getLastRequestedPermission();
        touch(record.findViewById(R.id.img_record), MotionEvent.ACTION_DOWN);
        // Pressing record makes a new permission request rather than recording.
        assertTrue(asked != shadowOf(record).getLastRequestedPermission());
        // Both permissions are asked for again together, the microphone with the camera.
        assertArrayEquals(media, shadowOf(record).getLastRequestedPermission().requestedPermissions);
    }
}
