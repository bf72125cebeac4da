/*
 * Robolectric tests that drive the profile tab's own-story pages end to end, checking both the
 * local content table and the server. Each test signs in an account through AppHost, launches
 * ContainerActivity, taps the profile tab and then works the pages with clicks and synthetic touch
 * events. Screens that the main screen starts for a result are built from the same intent, and
 * their result is handed back with returnTo. The fields user, main and profile are set by
 * openProfile, and every helper that reads them (started, returnTo, lastRow, textsPage) needs
 * openProfile to have run first. Server state is read back through AppHost.post on the story_read
 * endpoints.
 */
package com.calririo.calririo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.Warning2Buttons;
import com.calririo.calririo.profile.audios.AudioRecordActivity;
import com.calririo.calririo.profile.photos.CameraActivity;
import com.calririo.calririo.profile.preview.StoryPreviewActivity;
import com.calririo.calririo.profile.texts.AddTextActivity;
import com.calririo.calririo.profile.videos.VideoRecordActivity;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The profile tab's own stories: text and photo, the lists, the preview, a deactivated account. */
@RunWith(RobolectricTestRunner.class)
public class OwnStoriesTest {
    /**
     * The signed-in account. It is set by openProfile, or directly by tests that must upload under
     * the uid before the app opens; lastRow, story and the server posts read its uid.
     */
    private FirebaseUser user;
    /**
     * Controller of the main screen; returnTo drives its lifecycle, and started reads its queue of
     * screens started for a result.
     */
    private ActivityController<ContainerActivity> main;
    /**
     * The last ProfileFragment found among the main screen's fragments after the profile tab is
     * tapped.
     */
    private ProfileFragment profile;

    @Before
    public void setUp() {
        AppHost.start();
        // The store is process-wide and the stand-in's story ids restart with each test: no rows of earlier tests.
        ContentDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("content", null, null);
    }

    /**
     * A text story goes from the editor to the list and to the server with its text, color,
     * background, size and rotation.
     */
    @Test
    public void textStoryIsWrittenAndUploadedWithItsBackground() throws Exception {
        openProfile();
        profile.getView().findViewById(R.id.btn_text).performClick();
        profile.getView().findViewById(R.id.btn_text).performClick();   // a second tap on the active one adds
        // Built from the exact intent the profile started, so the editor gets the same extras the
        // app sent.
        IntentForResult add = started(AddTextActivity.class);

        AddTextActivity editor = Robolectric.buildActivity(AddTextActivity.class, add.intent).setup().get();
        EditText text = editor.findViewById(R.id.edit_my_text);
        text.setText("  Hello from the beach  ");
        // The swatches and the Done control are children of the color picker's first child.
        ViewGroup palette = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.color_picker)).getChildAt(0);
        palette.getChildAt(palette.getChildCount() - 1).performClick();   // "Done" hides the keyboard
        // Landing and lifting at the same x makes this a tap, which gives the text field focus
        // again.
        slide(text, 100, 100);                                                // a tap on the text edits it again
        assertTrue(text.hasFocus());
        palette.getChildAt(2).performClick();                           // setColor3
        // Two taps on the background control; the server later reports this as style "2".
        editor.findViewById(R.id.img_change_color).performClick();
        editor.findViewById(R.id.img_change_color).performClick();      // background 2
        View surface = editor.findViewById(R.id.edited_text);
        // Recorded before the pinch, so the later assertion can compare against it.
        float size = text.getTextSize();
        // The first finger stays at (60, 300) while the second moves from x 260 to 360 to 460, so
        // their distance grows from 200 to 300 to 400 and the text is scaled up.
        twoFingers(surface, 60, 300, new float[][]{{260, 300}, {360, 300}, {460, 300}});   // pinch: larger
        // The second finger's offset from (60, 300) turns from (200, 0) to (141.42, -141.42). The
        // length stays 200 (141.42² × 2 ≈ 40000), so there is no scaling, and atan2(-141.42,
        // 141.42) gives -45 degrees with the screen's y axis pointing down.
        twoFingers(surface, 60, 300, new float[][]{{260, 300}, {201.42f, 158.58f}});      // turn by -45 degrees
        assertTrue(text.getTextSize() > size);
        editor.findViewById(R.id.img_upload).performClick();
        assertTrue(editor.isFinishing());

        // The editor finished with its result, and the profile receives that result as if the
        // editor's screen had closed.
        returnTo(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // A data id on the newest text row means the upload has been acknowledged.
        AppHost.waitFor(() -> lastRow(1).dataId != null);
        RecyclerView list = profile.getView().findViewById(R.id.recycler_my_text);
        // Lets the list lay out its rows before its children are read.
        AppHost.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The surrounding spaces typed into the editor are gone in the shown text.
        assertEquals("Hello from the beach", ((TextView) list.getChildAt(0).findViewById(R.id.txt_story)).getText().toString());

        // The server's metadata for the story, looked up by the id the local row received.
        JSONObject story = story(lastRow(1).dataId);
        assertEquals("1", story.getString("type"));
        assertEquals("2", story.getString("style"));
        // The path is a URL to the uploaded JSON file; get downloads its body.
        JSONObject json = new JSONObject(get(story.getString("path")));
        assertEquals("Hello from the beach", json.getString("text"));
        // getInt returns a signed int, so the opaque ARGB literal compares as a negative Java int.
        assertEquals(0xFFF44336, json.getInt("color"));
        // The rotation from the second gesture, with half a degree of tolerance for rounding.
        assertEquals(-45.0, json.getDouble("rotation"), 0.5);
        // The stored size is the text view's size in pixels after the pinch.
        assertEquals(text.getTextSize(), json.getDouble("size"), 0.01);
    }

    /**
     * A picture from the camera flow ends up as a photo row with an image and as a non-empty
     * uploaded file.
     */
    @Test
    public void photoFromTheCameraIsUploaded() throws Exception {
        openProfile();
        profile.getView().findViewById(R.id.btn_photo).performClick();   // the photo page is the active one
        IntentForResult take = started(CameraActivity.class);

        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, take.intent).setup();
        // The host: the person allows the camera, and the camera app hands back its picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is answered with the request code the camera screen actually used, which is
        // read from its last permission request.
        camera.get().onRequestPermissionsResult(shadowOf(camera.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the screen ask the system camera for a capture.
        IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // A 64 by 48 blue bitmap is returned in the "data" extra, the place where an image-capture
        // result carries its thumbnail.
        shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(camera.get().isFinishing());

        returnTo(take, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        // Type 2 holds photo rows; a data id appears once the upload is acknowledged.
        AppHost.waitFor(() -> lastRow(2).dataId != null);
        RecyclerView grid = profile.getView().findViewById(R.id.recycler_my_photo);
        AppHost.idle();
        // The setup cleared the table, so the only photo is this one.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.img_content)).getDrawable());
        JSONObject story = story(lastRow(2).dataId);
        assertEquals("2", story.getString("type"));
        assertTrue(get(story.getString("path")).length() > 0);
    }

    /**
     * Stories uploaded under the same account elsewhere appear after a pull on each page, and
     * their thumbnail or text is filled in.
     */
    @Test
    public void pullToRefreshBringsStoriesFromAnotherPhoneAndTheRowsFillThemselves() throws Exception {
        openProfile();
        // Both uploads happen after the profile opened, so only a refresh can bring them in.
        String text = AppHost.upload(user.getUid(), "text", 3, "story.json", "{\"text\":\"Written elsewhere\",\"color\":0,\"size\":30,\"rotation\":0}".getBytes(StandardCharsets.UTF_8));
        String photo = AppHost.upload(user.getUid(), "picture", 3, "p.png", Base64.getDecoder().decode(PNG));

        // Page 0 of the profile's pager holds the photos.
        View photos = profile.getChildFragmentManager().getFragments().get(0).getView();
        pull(photos.findViewById(R.id.swiperefresh));
        // Waiting for the thumbnail means waiting for the row's image to be fetched as well as its
        // listing.
        AppHost.waitFor(() -> lastRow(2) != null && lastRow(2).thumbnail != null);
        assertEquals(photo, lastRow(2).dataId);
        RecyclerView grid = photos.findViewById(R.id.recycler_my_photo);
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.img_content)).getDrawable());

        // A single tap moves to the text page; a second tap would open the editor.
        profile.getView().findViewById(R.id.btn_text).performClick();
        View texts = textsPage();
        pull(texts.findViewById(R.id.refreshtexts));
        // The row's text arrives after the row itself, so the wait is for a non-null text.
        AppHost.waitFor(() -> lastRow(1) != null && lastRow(1).text != null);
        assertEquals(text, lastRow(1).dataId);
        RecyclerView list = texts.findViewById(R.id.recycler_my_text);
        AppHost.idle();
        assertEquals("Written elsewhere", ((TextView) list.getChildAt(0).findViewById(R.id.txt_story)).getText().toString());
    }

    /**
     * An upload made while the server is down leaves a row without a data id and a retry control;
     * retry then uploads it, and a later row shows no retry.
     */
    @Test
    public void aFailedUploadOffersRetryAndRetryUploads() throws Exception {
        openProfile();
        profile.getView().findViewById(R.id.btn_text).performClick();
        profile.getView().findViewById(R.id.btn_text).performClick();
        IntentForResult add = started(AddTextActivity.class);
        AddTextActivity editor = Robolectric.buildActivity(AddTextActivity.class, add.intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_my_text)).setText("Sent while offline");
        // The upload is tapped before the server stops, so the editor's result is already set when
        // it is delivered.
        editor.findViewById(R.id.img_upload).performClick();

        // The list is taken before the failure so the waits can watch its first row.
        RecyclerView list = textsPage().findViewById(R.id.recycler_my_text);
        Backend.stop();   // the server can't be reached
        // The finally block restarts the server even when a wait fails, so later tests find it
        // running.
        try {
            returnTo(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            AppHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.img_btn_retry).isShown());
            SwipeRefreshLayout refresh = textsPage().findViewById(R.id.refreshtexts);
            pull(refresh);   // a refresh that fails stops its spinner
            AppHost.waitFor(() -> !refresh.isRefreshing());
        } finally {
            Backend.start();
        }
        // No data id means the row was never uploaded.
        assertEquals(null, lastRow(1).dataId);
        list.getChildAt(0).findViewById(R.id.img_btn_retry).performClick();
        AppHost.waitFor(() -> lastRow(1).dataId != null);
        assertEquals("1", story(lastRow(1).dataId).getString("type"));

        // A story added next shows no retry, whichever row's holder showed one before.
        profile.getView().findViewById(R.id.btn_text).performClick();
        IntentForResult again = started(AddTextActivity.class);
        AddTextActivity next = Robolectric.buildActivity(AddTextActivity.class, again.intent).setup().get();
        ((EditText) next.findViewById(R.id.edit_my_text)).setText("Sent online");
        next.findViewById(R.id.img_upload).performClick();
        returnTo(again, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        // Both rows, the new one and the retried one, must hide retry.
        for (int i = 0; i < 2; i++)
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.img_btn_retry).getVisibility());
    }

    /**
     * Deleting from a row's menu removes a row that was never uploaded, one still on the server,
     * and one the server already lost.
     */
    @Test
    public void deleteFromTheMenuRemovesLocalOnlyRowsAndAsksTheServerForUploadedOnes() throws Exception {
        // Signing in comes first because the uploads and rows need the uid before the app opens.
        user = AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true);
        String kept = AppHost.upload(user.getUid(), "text", 3, "a.json", "{\"text\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        String gone = AppHost.upload(user.getUid(), "text", 3, "b.json", "{\"text\":\"y\"}".getBytes(StandardCharsets.UTF_8));
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", user.getUid());
        p.put("cid", gone);
        AppHost.post("story_read/index.php/story_del", p);   // deleted from another phone
        ContentDbHelper db = ContentDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // A null data id makes this row local only.
        db.writeText(user.getUid(), "/nowhere/1.json", "never uploaded", 0, null);
        // writeText returns the new row's id as a long, and updateDataId takes it as an int.
        db.updateDataId((int) db.writeText(user.getUid(), "/nowhere/2.json", "uploaded", 0, null), kept);
        db.updateDataId((int) db.writeText(user.getUid(), "/nowhere/3.json", "deleted elsewhere", 0, null), gone);
        openProfile(user);
        profile.getView().findViewById(R.id.btn_text).performClick();
        RecyclerView list = textsPage().findViewById(R.id.recycler_my_text);
        AppHost.idle();

        // For each row the item count is taken, the menu is opened, delete is pressed, and the
        // test waits for exactly one fewer row.
        for (String row : new String[]{"never uploaded", "uploaded", "deleted elsewhere"}) {
            int before = list.getAdapter().getItemCount();
            rowShowing(list, row).findViewById(R.id.img_btn_menu).performClick();
            AppHost.idle();
            // The menu is a dialog fragment found by its "MenuDialog" tag in the profile's child
            // manager.
            DialogFragment menu = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("MenuDialog");
            menu.getView().findViewById(R.id.btn_delete).performClick();
            AppHost.waitFor(() -> list.getAdapter().getItemCount() == before - 1);
            AppHost.idle();
            assertEquals(null, rowShowing(list, row));
        }
        // All three rows are gone from the table, including the one the server no longer knew.
        assertTrue(db.readContentsByType(user.getUid(), 1).isEmpty());
        p.put("cid", kept);
        String answer = AppHost.post("story_read/index.php/story", p);
        // The server now has no metadata for the story that was still uploaded, so its delete went
        // through.
        assertTrue(answer, answer.contains("Not have story metadata"));
    }

    /**
     * On each of the four pages, deleting the middle of three stories in the preview removes that
     * row from its list and from the server.
     */
    @Test
    public void thePreviewDeletesAStoryAndEachListRemovesThatRow() throws Exception {
        user = AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true);
        ContentDbHelper db = ContentDbHelper.getInstance(RuntimeEnvironment.getApplication());
        String[] photos = new String[3];
        // Only photos are real uploads; the other types get made-up ids such as "9031" for type 3,
        // index 1.
        for (int type = 1; type <= 4; type++)
            for (int i = 0; i < 3; i++) {
                // Rows the server listed earlier, newest first: viewed 30, 20, 10.
                String cid = type == 2 ? (photos[i] = AppHost.upload(user.getUid(), "picture", 3, i + ".png", Base64.getDecoder().decode(PNG))) : "90" + type + i;
                // Index i is viewed 10 × (i + 1) times, so 10, 20 and 30, and the one with the
                // latest timestamp has 30.
                db.insertOrUpdate(user.getUid(), cid, 10 * (i + 1), type, "2024-01-0" + (i + 1) + " 10:00:00");
            }
        openProfile(user);
        int[] buttons = {R.id.btn_photo, R.id.btn_auido, R.id.btn_video, R.id.btn_text};
        int[] lists = {R.id.recycler_my_photo, R.id.recycler_my_audio, R.id.recycler_my_video, R.id.recycler_my_text};
        // Page 0 is the active page when the profile opens, so only pages 1 to 3 need a button
        // tap.
        for (int page = 0; page < 4; page++) {
            if (page > 0) profile.getView().findViewById(buttons[page]).performClick();
            AppHost.idle();
            // The child fragment at the page's index holds that page's list.
            RecyclerView list = ((Fragment) profile.getChildFragmentManager().getFragments().get(page)).getView().findViewById(lists[page]);

            // The menu's "view" opens the preview too, for a result.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_btn_menu).performClick();
            AppHost.idle();
            ((DialogFragment) profile.getChildFragmentManager().findFragmentByTag("MenuDialog")).getView().findViewById(R.id.btn_view_more).performClick();
            // started consumes this request, so the next call finds only the preview opened by the
            // row tap.
            assertEquals(0, started(StoryPreviewActivity.class).intent.getIntExtra("position", -1));

            // A tap on row 1, the story viewed 20 times.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            IntentForResult open = started(StoryPreviewActivity.class);
            StoryPreviewActivity preview = Robolectric.buildActivity(StoryPreviewActivity.class, open.intent).setup().get();
            AppHost.idle();
            // The second of three stories is shown as "2" and "/3".
            assertEquals("2", ((TextView) preview.findViewById(R.id.txt_viewed)).getText().toString());
            assertEquals("/3", ((TextView) preview.findViewById(R.id.total_viewed)).getText().toString());
            View delete = preview.findViewById(R.id.btn_delete);
            delete.performClick();
            // The wait ends when the delete button is enabled again, after the delete has been
            // answered.
            AppHost.waitFor(() -> delete.isEnabled());
            preview.findViewById(R.id.img_btn_close).performClick();

            returnTo(open, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
            // Rows 30 and 10 remain in order, so the removed row was the middle one viewed 20
            // times.
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("30", viewed(list, 0));
            assertEquals("10", viewed(list, 1));
        }
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", user.getUid());
        p.put("cid", photos[1]);
        // The middle photo is gone from the server as well.
        assertTrue(AppHost.post("story_read/index.php/story", p).contains("Not have story metadata"));
    }

    /**
     * After a deactivation, adding a story opens no screen and offers reactivation, and accepting
     * it restores status "0" locally and on the server.
     */
    @Test
    public void aDeactivatedAccountCannotAddAndIsOfferedActivation() throws Exception {
        openProfile();
        LocalAPI.deactivateUser(main.get(), user.getUid());   // as the settings' deactivate does
        KeyValueDbHelper keys = KeyValueDbHelper.getInstance(main.get());
        // The stored STATUS key shows that the deactivation has been recorded.
        AppHost.waitFor(() -> keys.getValue(user.getUid(), "STATUS") != null);
        while (shadowOf(main.get()).getNextStartedActivityForResult() != null) continue;   // the settings gate

        profile.getView().findViewById(R.id.btn_text).performClick();
        // The second tap would open the editor, but for this account it shows the offer instead.
        profile.getView().findViewById(R.id.btn_text).performClick();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivityForResult());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof Warning2Buttons && offer.isShowing());
        assertEquals("Are you sure?", ((TextView) offer.findViewById(R.id.dialogBox_title)).getText().toString());
        offer.findViewById(R.id.btn_yes).performClick();
        // Status "0" marks the account as active again in the key-value store.
        AppHost.waitFor(() -> "0".equals(keys.getValue(user.getUid(), "STATUS").value));
        assertEquals("Your account is active again", ShadowToast.getTextOfLatestToast());
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", user.getUid());
        // The server's user data agrees with the local status.
        assertTrue(AppHost.post("user_reg/index.php/user/get_user_data", p).contains("\"status\":\"0\""));

        profile.getView().findViewById(R.id.btn_text).performClick();
        // started throws if the editor was not opened, so this line is the assertion.
        started(AddTextActivity.class);
    }

    /**
     * Deleting the last story in the preview closes it and returns the deleted position.
     */
    @Test
    public void deletingTheLastStoryInThePreviewReturnsItWhenTheScreenCloses() throws Exception {
        user = AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true);
        ContentDbHelper db = ContentDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Two text rows with no views, each with its own upload id and timestamp.
        for (int i = 0; i < 2; i++)
            db.insertOrUpdate(user.getUid(), AppHost.upload(user.getUid(), "text", 3, i + ".json", "{\"text\":\"x\"}".getBytes(StandardCharsets.UTF_8)), 0, 1, "2024-01-0" + (i + 1) + " 10:00:00");
        // Position 1 is the second and last of the two stories.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StoryPreviewActivity.class).putExtra("type", 1).putExtra("position", 1);
        StoryPreviewActivity preview = Robolectric.buildActivity(StoryPreviewActivity.class, open).setup().get();
        AppHost.idle();
        preview.findViewById(R.id.btn_delete).performClick();
        AppHost.waitFor(preview::isFinishing);
        // The system copies the result as the screen finishes.
        assertEquals("[1]", String.valueOf(shadowOf(preview).getResultIntent().getSerializableExtra("deleted")));
        // One row is left locally after the delete.
        assertEquals(1, db.readContentsByType(user.getUid(), 1).size());
    }

    /**
     * When a local row is deleted before the server sends another row's text, that text still
     * lands on the right row.
     */
    @Test
    public void aStoryDeletedWhileTheTextsLoadLeavesTheOtherRowsTextInPlace() throws Exception {
        user = AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true);
        String cid = AppHost.upload(user.getUid(), "text", 3, "b.json", "{\"text\":\"From the server\"}".getBytes(StandardCharsets.UTF_8));
        ContentDbHelper db = ContentDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.writeText(user.getUid(), "/nowhere/1.json", "never uploaded", 0, null);
        db.insertOrUpdate(user.getUid(), cid, 5, 1, "2020-01-01 10:00:00");   // its text is asked for as it shows
        RecyclerView list;
        // Other threads that lock the same object must wait until this block exits, so the delete
        // is pressed before any such server work can finish.
        synchronized (ReflectionHelpers.getStaticField(Backend.class, "STORE")) {   // the server answers after the delete
            openProfile(user);
            profile.getView().findViewById(R.id.btn_text).performClick();
            list = textsPage().findViewById(R.id.recycler_my_text);
            rowShowing(list, "never uploaded").findViewById(R.id.img_btn_menu).performClick();
            AppHost.idle();
            ((DialogFragment) profile.getChildFragmentManager().findFragmentByTag("MenuDialog")).getView().findViewById(R.id.btn_delete).performClick();
        }
        // The first remaining text row is the server's story, whose text arrives after the delete.
        AppHost.waitFor(() -> db.readContentsByType(user.getUid(), 1).get(0).text != null);
        assertEquals("From the server", db.readContentsByType(user.getUid(), 1).get(0).text);
        AppHost.idle();
        // The first row on screen shows the server text, so the removal did not shift text onto
        // the wrong row.
        assertEquals("From the server", ((TextView) list.getChildAt(0).findViewById(R.id.txt_story)).getText().toString());
    }

    // ---- the app's screens ----------------------------------------------------------------

    /** A registered person starts the app and taps the profile tab. */
    private void openProfile() {
        // Each call signs in an account with a new random address, so tests never share an
        // account.
        openProfile(AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true));
    }

    private void openProfile(FirebaseUser person) {
        user = person;
        // The intent the launcher flow ends with is the one that starts the main screen.
        Intent next = AppHost.startFromLauncher();
        main = Robolectric.buildActivity(ContainerActivity.class, next).setup();
        AppHost.idle();
        TabLayout tabs = main.get().findViewById(R.id.sliding_tabs);
        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        AppHost.idle();
        // If several fragments are ProfileFragment, the last one found is kept.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof ProfileFragment) profile = (ProfileFragment) f;
        assertTrue(profile.getView().isShown());
    }

    /** The screen the main screen started last of the given kind (others, such as the settings gate, are passed over). */
    private IntentForResult started(Class<? extends Activity> kind) {
        // Every request it passes over is taken off the queue for good, so a later call can't find
        // it.
        for (IntentForResult i; (i = shadowOf(main.get()).getNextStartedActivityForResult()) != null; )
            if (i.intent.getComponent().getClassName().equals(kind.getName())) return i;
        // Fails the test when no request of that kind is left.
        throw new AssertionError("not started: " + kind.getSimpleName());
    }

    /** Back to the main screen with a screen's result, in the order Android keeps. */
    private void returnTo(IntentForResult request, int resultCode, Intent data) {
        // Pausing, stopping and restarting the main screen, then delivering the result before
        // resume, matches the order Android uses when a screen returns to the one that started it.
        main.pause().stop();
        main.restart();
        shadowOf(main.get()).receiveResult(request.intent, resultCode, data);
        main.resume();
        // Runs queued work so the result's effects show before the test reads them.
        AppHost.idle();
    }

    private ContentDbHelper.Content lastRow(int type) {
        // Can return null when the account has no row of that type; several waits check for that.
        return ContentDbHelper.getInstance(main.get()).readLastContentByType(user.getUid(), type);
    }

    private View textsPage() {
        // Idling first lets the pager attach its pages; index 3 is the text page.
        AppHost.idle();
        return profile.getChildFragmentManager().getFragments().get(3).getView();
    }

    /**
     * Only rows that are laid out are searched; null means none shows that text.
     */
    private static View rowShowing(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.txt_story)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    /** The view count a row shows (audio and video rows show "n • mm:ss"). */
    private static String viewed(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Rows without a view-count field show their count in the duration field.
        TextView shown = row.findViewById(R.id.txt_viewed) != null ? row.findViewById(R.id.txt_viewed) : row.findViewById(R.id.txt_duration);
        // The first space-separated word is the count, so "20 • 00:05" gives "20".
        return shown.getText().toString().split(" ")[0];
    }

    /**
     * Pulls the list down far enough to refresh. The spinner's animation ends when the screen draws
     * it (the host's part: nothing draws here), and its end calls the refresh listener.
     */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // The finger lands at y 10, moves from y 60 to y 460 in steps of 50 (nine moves) and lifts
        // at 460.
        long down = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 460; y += 50)
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 100, 460, 0));
        // The gesture alone must already have started refreshing.
        assertTrue(refresh.isRefreshing());
        // View's onAnimationEnd is protected, so it is called through reflection with access
        // turned on.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++)
            if (refresh.getChildAt(i) instanceof ImageView) end.invoke(refresh.getChildAt(i));   // the spinner
    }

    /** Two fingers: the first stays at (x, y), the second lands at moves[0] and moves through the rest. */
    private static void twoFingers(View v, float x, float y, float[][] moves) {
        // All events share one down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Pointer index 1 is shifted into the action bits, which marks the second finger as the
        // one that lands.
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, moves[0]));
        for (int i = 1; i < moves.length; i++) v.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x, y, moves[i]));
        // The second finger lifts where its last move ended.
        v.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, moves[moves.length - 1]));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Builds a two-finger event: pointer ids 0 and 1, the first at (x, y) and the second at the
     * given point, both with pressure and size 1.
     */
    private static MotionEvent event(long down, int action, float x, float y, float[] second) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : second[0];
            coords[i].y = i == 0 ? y : second[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The ten trailing arguments are meta state, button state, x and y precision, device id,
        // edge flags, source and flags, all 0 except the precisions of 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ---- the server, as another phone sees it -------------------------------------------

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /** This person's story uploaded from another phone (text or picture); returns its id. */
    private JSONObject story(String cid) throws Exception {
        // Posts the account's uid and the story id, then returns the result's data object, which
        // holds type, style and path. If the answer lacks that object, for example when the server
        // has no metadata, a JSONException fails the test.
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", user.getUid());
        p.put("cid", cid);
        return new JSONObject(AppHost.post("story_read/index.php/story", p)).getJSONObject("result").getJSONObject("data");
    }

    private static String get(String url) throws Exception {
        // The whole body is read as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * When a delete is answered only after a new story went to the top of the list, the row that
     * was chosen is removed and the new one stays, on every page.
     */
    @Test
    public void aDeleteAnsweredAfterANewStoryWentOnTopRemovesTheChosenRow() throws Exception {
        user = AppHost.signIn("own-" + UUID.randomUUID() + "@mail.example", true);
        ContentDbHelper db = ContentDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Type numbers in page order (photo, audio, video, text), matched with the upload kinds in
        // the next line.
        int[] types = {2, 3, 4, 1};
        String[] kinds = {"picture", "audio", "video", "text"};
        for (int page = 0; page < 4; page++)
            db.insertOrUpdate(user.getUid(), AppHost.upload(user.getUid(), kinds[page], 3, "old", Base64.getDecoder().decode(PNG)), 0, types[page], "2024-01-01 10:00:00");
        openProfile(user);
        int[] buttons = {R.id.btn_photo, R.id.btn_auido, R.id.btn_video, R.id.btn_text};
        int[] lists = {R.id.recycler_my_photo, R.id.recycler_my_audio, R.id.recycler_my_video, R.id.recycler_my_text};
        Class<?>[] adds = {CameraActivity.class, AudioRecordActivity.class, VideoRecordActivity.class, AddTextActivity.class};
        // A temporary file gives the new rows a real path.
        File file = File.createTempFile("new", ".bin");
        for (int page = 0; page < 4; page++) {
            if (page > 0) profile.getView().findViewById(buttons[page]).performClick();
            AppHost.idle();
            // The list is found through the main screen, which finds the first view with that id.
            RecyclerView list = main.get().findViewById(lists[page]);
            list.getChildAt(0).findViewById(R.id.img_btn_menu).performClick();
            AppHost.idle();
            long added;
            // A slow server answers the delete only after a new story went on top of the list.
            synchronized (ReflectionHelpers.getStaticField(Backend.class, "STORE")) {
                ((DialogFragment) profile.getChildFragmentManager().findFragmentByTag("MenuDialog")).getView().findViewById(R.id.btn_delete).performClick();
                // The page is already active, so this tap opens its add screen.
                profile.getView().findViewById(buttons[page]).performClick();
                IntentForResult add = started(adds[page].asSubclass(Activity.class));
                // The new row is written straight into the table with the writer for its type, and
                // its id is kept for the check.
                added = types[page] == 1 ? db.writeText(user.getUid(), file.getPath(), "new", 0, null)
                        : types[page] == 2 ? db.writeImage(user.getUid(), file.getPath(), file.getPath(), null)
                        : types[page] == 3 ? db.writeAudio(user.getUid(), file.getPath(), 1000, 0, null)
                        : db.writeVideo(user.getUid(), file.getPath(), file.getPath(), 1000, null);
                // A RESULT_OK with no data tells the profile a new story was added.
                returnTo(add, Activity.RESULT_OK, null);
            }
            int type = types[page];
            // Exactly one row of the type remains once the delete is answered.
            AppHost.waitFor(() -> db.readContentsByType(user.getUid(), type).size() == 1);
            // The survivor is the new row, so the delete removed the old one even though it had
            // moved down.
            assertEquals(added, db.readContentsByType(user.getUid(), type).get(0).id);
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }

    /**
     * A leftward swipe across the bottom menu moves from the video page to the next one.
     */
    @Test
    public void aSwipeOnTheBottomMenuMovesOnFromThePageShown() {
        openProfile();
        profile.getView().findViewById(R.id.btn_video).performClick();
        // The finger starts three slot widths in from the left and lifts at x 0, a swipe to the
        // left.
        slide(profile.getView().findViewById(R.id.down_menu), 3 * main.get().getResources().getDimension(R.dimen.profile_slot_width), 0);
        // The video page is index 2, so one step on gives 3.
        assertEquals(3, ((ViewPager) profile.getView().findViewById(R.id.view_pager_type)).getCurrentItem());
    }

    /** A finger lands at x and lifts at to (the same x: a tap). */
    private static void slide(View v, float x, float to) {
        long down = SystemClock.uptimeMillis();
        // Both events sit at y 20 and are 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, to, 20, 0));
    }
}
