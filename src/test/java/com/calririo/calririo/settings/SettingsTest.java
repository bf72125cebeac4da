/*
 * Exercises the settings tab and the general settings screen end to end against the test host's
 * backend. Results are read from the screen and from two stores: the on-phone key-value store and
 * the server's user record. Most tests call signIn, which creates a random account and registers
 * its profile, then startApp to reach the settings tab, then openGeneral or open, which wait until
 * the screen has loaded the server's data. Changes are made by clicking and typing, and each save
 * is confirmed by polling for a value that the save writes. The uid field ties these together and
 * must be set before any store or server lookup.
 */
package com.calririo.calririo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.materialrangebar.RangeBar;
import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.MainActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.WebViewDialog;
import com.calririo.calririo.intro.IntroActivity;
import com.calririo.calririo.utils.StoryUtils;
import com.facebook.AccessToken;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: the tab, general settings (fill, save, required fields, back, location), deactivate, log out, pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One store shared by the app and the test, keyed by account id and name; tests seed values
     * before the screen opens and read back what a save wrote.
     */
    private final KeyValueDbHelper keys = KeyValueDbHelper.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Set by signIn or, in the log-out test, straight from the signed-in user; register,
     * serverUser and open all key on it, so it must be set before they run.
     */
    private String uid;

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void settingsTabOpensGeneralSettingsFilledFromThePhoneThenTheServer() throws Exception {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1",
                "min_age", "20", "max_age", "30", "contact_type", "4", "contact", "nora.k");
        keys.insertKey(uid, "MY_GENDER", "2");      // left on this phone by an earlier save
        keys.insertKey(uid, "DISTANCE", "40");
        keys.insertKey(uid, "SKIN", "default");
        ContainerActivity main = startApp();

        assertEquals("Nora", text(main, R.id.txt_nickname));
        // getCreatedFromResId gives the drawable resource the avatar was loaded from; with gender
        // 2 it has to be one of the girls' pictures.
        int avatar = shadowOf(((ImageView) main.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId();
        assertTrue(java.util.Arrays.stream(StoryUtils.girlsPic).anyMatch(id -> id == avatar));

        GeneralSettingsActivity settings = openGeneral(main);
        assertEquals("Nora", text(settings, R.id.edit_username));
        assertEquals("27", text(settings, R.id.edit_age));
        assertEquals(R.drawable.ic_skin_active, icon(settings, R.id.radio_me_female));
        assertFalse(settings.findViewById(R.id.radio_me_male).isEnabled());   // own gender is locked
        assertEquals(R.drawable.ic_skin_active, icon(settings, R.id.radio_target_male));
        assertEquals("20 - 30", text(settings, R.id.txt_age_range));
        assertEquals("40 km", text(settings, R.id.txt_distance));
        assertEquals(R.drawable.ic_skin_active, icon(settings, R.id.radio_skin_default));
        assertEquals(R.drawable.ic_skin_active, icon(settings, R.id.radio_contact_social));
        // The stored contact type 4 shows as spinner position 1, the same type the save test gets
        // from the second choice in the network dialog.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.contact_spinner)).getSelectedItemPosition());
        assertEquals("nora.k", text(settings, R.id.edit_contact));
        assertEquals("Deactivate account", text(settings, R.id.btn_deactivate));
        // open left "-" in this key, so "0" proves the screen wrote the status from the server's
        // answer.
        assertEquals("0", keys.getValue(uid, "STATUS").value);
    }

    @Test
    public void saveSendsTheFormWithTheAgeRangeAndStoresItOnThePhone() throws Exception {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1",
                "min_age", "16", "max_age", "50");
        GeneralSettingsActivity settings = openGeneral(startApp());
        assertEquals("18 - 35+", text(settings, R.id.txt_age_range));   // the server's range, clamped to the bar

        RangeBar range = settings.findViewById(R.id.seekbar_age);
        // Moving the left pin from 18 to 21 leaves the right pin at its top end, which is still
        // shown as 35+.
        drag(range, 18, 21);
        assertEquals("21 - 35+", text(settings, R.id.txt_age_range));
        drag(range, 35, 30);
        assertEquals("21 - 30", text(settings, R.id.txt_age_range));
        ((SeekBar) settings.findViewById(R.id.seekbar_distance)).setProgress(25);
        assertEquals("25 km", text(settings, R.id.txt_distance));
        ((EditText) settings.findViewById(R.id.edit_age)).setText("28");
        settings.findViewById(R.id.radio_target_female).performClick();
        settings.findViewById(R.id.radio_skin_default).performClick();

        settings.findViewById(R.id.radio_contact_social).performClick();
        View spinner = settings.findViewById(R.id.contact_spinner);
        // A bare ACTION_UP on the spinner opens the network choice dialog, which ShadowDialog then
        // hands back.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog social = ShadowDialog.getLatestDialog();
        social.findViewById(R.id.radio_report_2).performClick();             // Instagram
        social.findViewById(R.id.btn_yes).performClick();
        // Choosing a network fills the address shown beside the contact field; the contact sent to
        // the server is only the typed name, as asserted below.
        assertEquals("https://www.instagram.com/", text(settings, R.id.contact_social));
        ((EditText) settings.findViewById(R.id.edit_contact)).setText("nora.k");

        settings.findViewById(R.id.btn_save).performClick();
        // SKIN is not seeded in this test, so it stays null until the save writes it, which marks
        // the save as done.
        AppHost.waitFor(() -> keys.getValue(uid, "SKIN") != null);
        JSONObject user = serverUser();
        assertEquals("28", user.getString("age"));
        assertEquals("2", user.getString("search_gender"));
        assertEquals("21", user.getString("min_age"));
        assertEquals("30", user.getString("max_age"));
        assertEquals("25", user.getString("distance"));
        // The second choice in the dialog is sent as contact type 4; the first, chosen below, is
        // sent as 3.
        assertEquals("4", user.getString("contact_type"));
        assertEquals("nora.k", user.getString("contact"));
        assertEquals("0", user.getString("lat"));                              // location is off
        assertEquals("21", keys.getValue(uid, "MIN_AGE").value);
        assertEquals("30", keys.getValue(uid, "MAX_AGE").value);
        assertEquals("25", keys.getValue(uid, "DISTANCE").value);
        assertEquals("2", keys.getValue(uid, "TARGET_GENDER").value);
        assertEquals("default", keys.getValue(uid, "SKIN").value);
        assertEquals("off", keys.getValue(uid, "location").value);

        // Back to the first network: the next save sends its type again.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        social = ShadowDialog.getLatestDialog();
        social.findViewById(R.id.radio_report_1).performClick();
        social.findViewById(R.id.btn_yes).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        // The first save's type is already on the server, so polling for 3 is what shows that the
        // second save went out.
        AppHost.waitFor(() -> serverUser().optString("contact_type").equals("3"));

        settings.onBackPressed();                                              // nothing unsaved: leaves at once
        assertTrue(settings.isFinishing());
    }

    @Test
    public void requiredFieldsAreCheckedOneByOneAndNothingIsSentUntilTheyPass() throws Exception {
        signIn(null);                                  // a new account: the main screen sends it to settings
        ContainerActivity main = startApp();
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), gate.getComponent().getClassName());
        GeneralSettingsActivity settings = open(gate);

        settings.findViewById(R.id.btn_save).performClick();
        // Each save stops at the first empty required field and marks only that one, in the order
        // name, age, own gender, target gender; filling one reveals the next.
        assertEquals(R.drawable.border_requared, background(settings, R.id.edit_username));
        ((EditText) settings.findViewById(R.id.edit_username)).setText("Nora");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(R.drawable.border_requared, background(settings, R.id.edit_age));   // "0" from the server
        ((EditText) settings.findViewById(R.id.edit_age)).setText("25");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(R.drawable.border_requared, background(settings, R.id.editMyGender));
        settings.findViewById(R.id.radio_me_female).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(R.drawable.border_requared, background(settings, R.id.editTargetGender));
        // idle lets any queued request finish, so an empty nick name below proves that none was
        // sent.
        AppHost.idle();
        assertEquals("", serverUser().getString("nick_name"));                 // nothing was sent

        settings.findViewById(R.id.radio_target_male).performClick();
        settings.onBackPressed();                                              // filled but never saved: stays
        assertFalse(settings.isFinishing());
        // A back press with a complete but unsaved form marks the save button instead of leaving.
        assertEquals(R.drawable.border_requared, background(settings, R.id.btn_save));

        settings.findViewById(R.id.btn_save).performClick();
        // The local store is polled because the save completes asynchronously; NICKNAME holding
        // the new name shows it was written.
        AppHost.waitFor(() -> "Nora".equals(keys.getValue(uid, "NICKNAME").value));
        JSONObject user = serverUser();
        assertEquals("Nora", user.getString("nick_name"));
        assertEquals("2", user.getString("gender"));
        assertEquals("1", user.getString("search_gender"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1");
        GeneralSettingsActivity settings = openGeneral(startApp());
        ((EditText) settings.findViewById(R.id.edit_username)).setText("Nina");

        // The on-screen back arrow and the system back below both ask before leaving when there
        // are unsaved edits.
        settings.findViewById(R.id.img_back_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // No keeps the screen open.
        ask.findViewById(R.id.btn_no).performClick();
        assertFalse(settings.isFinishing());

        settings.onBackPressed();
        // OK leaves without saving, so the server still has the old nick name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("Nora", serverUser().getString("nick_name"));
    }

    @Test
    public void locationAsksPermissionAndIsSwitchedOnAndOff() throws Exception {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1",
                "lat", "47.5", "lon", "19.0");
        ContainerActivity main = startApp();
        GeneralSettingsActivity settings = openGeneral(main);
        assertEquals("Use my location", text(settings, R.id.btn_location));

        settings.findViewById(R.id.btn_location).performClick();
        // Turning location on first requests fine location permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not deliver the permission result by itself, so the grant is recorded
        // on the shadow application and the callback is invoked by hand, with 0 being
        // PackageManager.PERMISSION_GRANTED.
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // On: the last fix is asked of Google Play services (the host's, absent here: no fix comes back).
        assertEquals("Turn location off", text(settings, R.id.btn_location));
        // The city line appears as soon as location is on, before any fix arrives.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txt_city).getVisibility());
        settings.findViewById(R.id.btn_save).performClick();
        // As in the save test, SKIN appears only once the save has been written to the phone.
        AppHost.waitFor(() -> keys.getValue(uid, "SKIN") != null);
        assertEquals("on", keys.getValue(uid, "location").value);
        assertEquals("47.5", serverUser().getString("lat"));                   // no fix: the server keeps its own

        settings = openGeneral(main);                                          // the stored "on" is shown again
        assertEquals("Turn location off", text(settings, R.id.btn_location));
        settings.findViewById(R.id.btn_location).performClick();
        assertEquals("Use my location", text(settings, R.id.btn_location));
        settings.findViewById(R.id.btn_save).performClick();
        // With location off the save sends 0 for both coordinates, replacing the server's stored
        // ones.
        AppHost.waitFor(() -> serverUser().optString("lat").equals("0"));
        assertEquals("0", serverUser().getString("lon"));
        assertEquals("off", keys.getValue(uid, "location").value);
    }

    @Test
    public void deactivateAndActivateAskFirstAndTheButtonFollowsTheStatus() throws Exception {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1");
        ContainerActivity main = startApp();
        GeneralSettingsActivity settings = openGeneral(main);

        settings.findViewById(R.id.btn_deactivate).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Deactivate your account?", ((TextView) warning.findViewById(R.id.dialogBox_title)).getText().toString());
        warning.findViewById(R.id.btn_yes).performClick();
        // Confirming deactivation closes the settings screen at once, before the status change
        // lands.
        assertTrue(settings.isFinishing());
        // The status is polled because it is written asynchronously after the dialog closes.
        AppHost.waitFor(() -> keys.getValue(uid, "STATUS").value.equals("1"));
        assertEquals("1", serverUser().getString("status"));

        GeneralSettingsActivity again = openGeneral(main);
        // The button text depends on the status the screen loads, so it is polled after opening
        // again.
        AppHost.waitFor(() -> text(again, R.id.btn_deactivate).equals("Activate account"));
        again.findViewById(R.id.btn_deactivate).performClick();
        warning = ShadowDialog.getLatestDialog();
        // The activate dialog has its own title, which shows that the button took the branch for
        // the stored status.
        assertEquals("Are you sure?", ((TextView) warning.findViewById(R.id.dialogBox_title)).getText().toString());
        warning.findViewById(R.id.btn_yes).performClick();
        AppHost.waitFor(() -> keys.getValue(uid, "STATUS").value.equals("0"));
        assertEquals("0", serverUser().getString("status"));
        assertEquals("Your account is active again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutSignsOutOfFirebaseAndFacebookAndTheStartShowsTheIntro() {
        // The token string is random per run; only that string becomes the Firebase credential
        // below.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + UUID.randomUUID(), "app", "fbuser", null, null,
                null, null, null, null));                  // Facebook's sign-in, the host's part
        FirebaseAuth.getInstance().signInWithCredential(
                FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken()));
        // Sign-in with a credential completes asynchronously, so uid is read only after polling.
        AppHost.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Profile fields are registered directly because this test skips signIn.
        register("nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1");
        ContainerActivity main = startApp();

        main.findViewById(R.id.btn_log_out).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TOP drops the activities above the relaunched start activity if it is already in
        // the task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MainActivity start = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // With no one signed in, the fresh start screen goes on to the intro.
        assertEquals(IntroActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyAndFeedbackOpenTheirPages() {
        signIn("Nora", "nick_name", "Nora", "age", "27", "gender", "2", "search_gender", "1");
        ContainerActivity main = startApp();

        main.findViewById(R.id.btn_privacy).performClick();
        // The privacy page is its own activity; it is built from the started intent to check what
        // its web view loads.
        WebViewDialog page = Robolectric.buildActivity(WebViewDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("https://calririo.io/privacy_policy.php", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.btn_no).performClick();
        assertTrue(page.isFinishing());

        main.findViewById(R.id.btn_feedback).performClick();
        // Feedback passes its page as the URL extra; only the intent is checked here, and the page
        // is not opened.
        assertEquals("https://calririo.io/survey.php", shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
    }

    // An e-mail account (display name as given), registered on the backend with the given profile fields.
    private void signIn(String displayName, String... profile) {
        // A random address gives each test its own account and uid.
        uid = AppHost.signIn(UUID.randomUUID() + "@mail.example", true).getUid();
        // A null name leaves the profile without a display name, as for a brand-new account.
        if (displayName != null)
            FirebaseAuth.getInstance().getCurrentUser().updateProfile(
                    new UserProfileChangeRequest.Builder().setDisplayName(displayName).build());
        // With no pairs nothing is registered on the backend here.
        if (profile.length > 0) register(profile);
    }

    private void register(String... profile) {
        // fb_id and token go to insert_user first; update_user then gets the same map with the
        // profile fields added.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        params.put("token", "token");
        AppHost.post("user_reg/index.php/user/insert_user", params);
        // Pairs are read as key then value, so an odd count throws ArrayIndexOutOfBoundsException;
        // e.g. ("age", "27", "gender", "2") adds age=27 and gender=2, and a repeated key keeps the
        // later value.
        for (int i = 0; i < profile.length; i += 2) params.put(profile[i], profile[i + 1]);
        AppHost.post("user_reg/index.php/user/update_user", params);
    }

    private JSONObject serverUser() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", uid);
        String body = AppHost.post("user_reg/index.php/user/get_user_data", params);
        try {
            // The user record is the first element of result.data.
            return new JSONObject(body).getJSONObject("result").getJSONArray("data").getJSONObject(0);
        } catch (org.json.JSONException e) {
            // A reply that is not the expected JSON fails the test with the raw body as the
            // message.
            throw new AssertionError(body, e);
        }
    }

    // The launcher, then the main screen it starts, on the settings tab.
    private ContainerActivity startApp() {
        // idle lets the first server calls finish before the tabs are touched.
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, AppHost.startFromLauncher()).setup().get();
        AppHost.idle();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(4).performClick();
        AppHost.idle();
        return main;
    }

    private GeneralSettingsActivity openGeneral(ContainerActivity main) {
        main.findViewById(R.id.btn_general).performClick();
        // Clicking general settings starts the screen by intent, and open builds it from that
        // intent.
        return open(shadowOf(main).getNextStartedActivity());
    }

    // Starts the screen and waits for the server's answer to fill the form (it stores the account status).
    private GeneralSettingsActivity open(Intent intent) {
        // Reseeding the marker on every open matters because a STATUS left by an earlier open
        // would otherwise satisfy the wait at once.
        keys.insertKey(uid, "STATUS", "-");
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
        AppHost.waitFor(() -> !keys.getValue(uid, "STATUS").value.equals("-"));
        return settings;
    }

    // Drags a pin of the range bar from one age to another, as a finger would.
    private static void drag(RangeBar bar, int from, int to) {
        // Positions are in pixels, so the 16 dp inset inside the padding on each side is converted
        // with the display density.
        float d = bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + 16 * d;
        // The bar spans ages 18 to 35, which is 17 steps; e.g. at density 1, width 300 and no
        // padding, left is 16, step is 268/17 ≈ 15.8, and age 21 sits at 16 + 3 × 15.8 ≈ 63.3.
        float step = (bar.getWidth() - bar.getPaddingRight() - 16 * d - left) / 17;
        float y = bar.getHeight() / 2f;
        // Down, move and up at rising event times make the bar see one drag; the down point has to
        // land on the pin being moved.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + (from - 18) * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + (to - 18) * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + (to - 18) * step, y, 0));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(android.app.Activity a, int id) {
        // getCreatedFromResId returns the drawable resource an image was loaded from, so checks
        // compare against R.drawable ids.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int background(android.app.Activity a, int id) {
        Drawable d = a.findViewById(id).getBackground();
        // Works like icon but reads the view background, which is where required fields and the
        // save button get their marking border.
        return shadowOf(d).getCreatedFromResId();
    }
}
