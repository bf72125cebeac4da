package com.calririo.calririo.profile.audios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.StoryUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Own audio stories: record on the profile tab, edit, upload, and WavRecorder's edited copies. */
@RunWith(RobolectricTestRunner.class)
public class AudioStoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.start();
        // The phone's storage is mounted (the screens write their files only then).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedAudioIsSpedUpAndUploadedFromTheProfileTab() throws Exception {
        String uid = AppHost.signIn(UUID.randomUUID() + "@mail.example", true).getUid();
        ContainerActivity main = openProfileTab();
        // The first tap on the audio button selects the audio page, the second adds an audio.
        main.findViewById(R.id.btn_auido).performClick();
        main.findViewById(R.id.btn_auido).performClick();
        IntentForResult toRecord = shadowOf(main).getNextStartedActivityForResult();
        AudioRecordActivity record = Robolectric.buildActivity(AudioRecordActivity.class, toRecord.intent).setup().get();

        // Without the microphone a press asks for it; once granted, a held press records.
        View button = record.findViewById(R.id.img_record);
        touch(button, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(record).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        short[] voice = ramp(8820);
        microphone(voice);
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(button.isSelected());
        touch(button, MotionEvent.ACTION_UP);
        IntentForResult toPlay = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(AudioPlayActivity.class.getName(), toPlay.intent.getComponent().getClassName());
        assertArrayEquals(voice, samples(toPlay.intent.getData().getPath()));

        AudioPlayActivity play = Robolectric.buildActivity(AudioPlayActivity.class, toPlay.intent).setup().get();
        play.findViewById(R.id.img_change_color).performClick();
        ImageView background = play.findViewById(R.id.img_background);
        assertEquals(StoryUtils.backgroundGradients[1], shadowOf(background.getDrawable()).getCreatedFromResId());
        // "Speed" shows the speed bar; plus goes one step faster (x1.25) and plays that copy.
        withText(play.getWindow().getDecorView(), play.getString(R.string.speed)).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.speedprogress).getVisibility());
        play.findViewById(R.id.speedplus).performClick();
        AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        File edited = new File(app.getCacheDir(), "content/edited_file.wav");
        short[] faster = samples(edited.getPath());
        assertEquals(7056, faster.length);
        assertEquals(voice[5], faster[4]);

        // Upload keeps the edited copy; the results go back to the main screen, whose list uploads it.
        play.findViewById(R.id.img_upload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        ContentDbHelper db = ContentDbHelper.getInstance(app);
        ContentDbHelper.Content row = db.readLastContentByType(uid, 3);
        assertArrayEquals(Files.readAllBytes(edited.toPath()), Files.readAllBytes(new File(row.path).toPath()));
        shadowOf(record).receiveResult(toPlay.intent, Activity.RESULT_OK, null);
        assertTrue(record.isFinishing());
        shadowOf(main).receiveResult(toRecord.intent, shadowOf(record).getResultCode(), null);
        AppHost.waitFor(() -> db.readLastContentByType(uid, 3).dataId != null);

        JSONObject story = story(uid, db.readLastContentByType(uid, 3).dataId);
        assertEquals("3", story.getString("type"));
        assertEquals("1", story.getString("style"));
        assertArrayEquals(Files.readAllBytes(edited.toPath()), download(story.getString("path")));
        ViewGroup list = main.findViewById(R.id.recycler_my_audio);
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_btn_retry).getVisibility());
    }

    private ContainerActivity openProfileTab() {
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, AppHost.startFromLauncher()).setup().get();
        AppHost.idle();
        android.support.design.widget.TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        AppHost.idle();
        return main;
    }

    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static short[] ramp(int n) {
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) samples[i] = (short) (i * 3);
        return samples;
    }

    /** The microphone hears these samples once, then silence that adds nothing. */
    private static void microphone(short[] samples) {
        ByteBuffer sound = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        sound.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, sound.remaining());
                sound.get(data, offset, n);
                return n;
            }
        });
    }

    /** The samples of a 16-bit mono WAV file with a 44-byte header. */
    private static short[] samples(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(bytes.length - 44, buffer.getInt(40));
        short[] samples = new short[(bytes.length - 44) / 2];
        ((ByteBuffer) buffer.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    private static JSONObject story(String uid, String cid) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("cid", cid);
        return new JSONObject(AppHost.post("story_read/index.php/story", params)).getJSONObject("result").getJSONObject("data");
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
