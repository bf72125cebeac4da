/*
 * Robolectric tests of the main screen, driven the way a person would use it. Each test starts
 * AppHost with a fresh server store and no signed-in user. The helpers then create people and
 * stories through form posts and uploads, start the app from the launcher, and build
 * ContainerActivity from the intent the launcher routed to. Network answers arrive on the main
 * looper, so the tests poll it with waitFor until the expected state appears. tearDown clears the
 * console properties and fetches and activates remote config again, so force-update values from
 * one test do not reach the next.
 */
package com.calririo.calririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dbhelper.NotificationDbHelper;
import com.calririo.calririo.intro.IntroActivity;
import com.calririo.calririo.service.CalririoFirebaseMessagingService;
import com.calririo.calririo.settings.GeneralSettingsActivity;
import com.google.firebase.auth.FirebaseUser;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: tabs and skin, first-run guide, profile gate, forced update, reminders. */
@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {
    /**
     * These are the system property names that console() sets for the force-update remote config
     * values and that tearDown clears.
     */
    private static final String[] CONSOLE = {"firebase.remoteconfig.force_update_required", "firebase.remoteconfig.force_update_version"};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test begins with an empty store and nobody signed in, so people and stories from
        // earlier tests never appear.
        AppHost.start();
    }

    @After
    public void tearDown() {
        // The properties must be cleared before fetching, so the fetch with zero cache age and the
        // activation that follows bring back the default values.
        for (String key : CONSOLE) System.clearProperty(key);
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Test
    public void tabsShowTheSurpriseSkinAndTheCardsColour() {
        // No SKIN value is stored for this person, and the checks below show that this gives the
        // surprise skin: white tab icons on CalririoWhite100.
        person("Ann", "25");
        postTextStory(3);
        postTextStory(5);
        ContainerActivity main = start();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // The main screen opens on page 1, the swipe tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
        assertIcons(tabs, R.drawable.ic_selector_profile_white, R.drawable.ic_selector_swipe_white,
                R.drawable.ic_selector_match_white, R.drawable.ic_selector_discuss_white, R.drawable.ic_selector_settings_white);
        assertEquals(context.getColor(R.color.CalririoWhite100), ((ColorDrawable) tabs.getBackground()).getColor());
        // The first card keeps the default background; the next one's colour is animated to.
        waitFor(() -> main.findViewById(R.id.stack_stories).isShown());
        // story_color_11 is the last entry of StoryUtils.backgrounds, which is the default
        // background.
        assertEquals(context.getColor(R.color.story_color_11), background(main));
        main.findViewById(R.id.img_dislike).performClick();
        // Style 3 maps to backgrounds[3], which is story_color_3.
        int cardColour = context.getColor(R.color.story_color_3);
        waitFor(() -> background(main) == cardColour);

        ((View) tabs.getTabAt(0).getCustomView().getParent()).performClick();
        AppHost.idle();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
        assertIcons(tabs, R.drawable.ic_selector_profile, R.drawable.ic_selector_swipe,
                R.drawable.ic_selector_match, R.drawable.ic_selector_discuss, R.drawable.ic_selector_settings);
        // On page 0 the same surprise skin switches to the plain icons and the CalririoWhite
        // background.
        assertEquals(context.getColor(R.color.CalririoWhite), ((ColorDrawable) tabs.getBackground()).getColor());
        ((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
        AppHost.idle();
        // Going back to a page other than 0 brings the white icons and background back.
        assertEquals(R.drawable.ic_selector_match_white, iconOf(tabs, 2));
        assertEquals(context.getColor(R.color.CalririoWhite100), ((ColorDrawable) tabs.getBackground()).getColor());
    }

    @Test
    public void anotherSkinKeepsWhite() {
        FirebaseUser me = person("Bo", "30");
        // Storing any other SKIN value before the start switches off the surprise skin for this
        // user id.
        KeyValueDbHelper.getInstance(context).insertKey(me.getUid(), "SKIN", "default");
        postTextStory(3);
        postTextStory(5);
        ContainerActivity main = start();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertIcons(tabs, R.drawable.ic_selector_profile, R.drawable.ic_selector_swipe,
                R.drawable.ic_selector_match, R.drawable.ic_selector_discuss, R.drawable.ic_selector_settings);
        assertEquals(context.getColor(R.color.CalririoWhite), ((ColorDrawable) tabs.getBackground()).getColor());
        waitFor(() -> main.findViewById(R.id.stack_stories).isShown());
        main.findViewById(R.id.img_dislike).performClick();
        CardStackView cards = main.findViewById(R.id.stack_stories);
        // The background stays white in this skin, so the test waits for the top position instead,
        // to be sure the next card really came up.
        waitFor(() -> ((CardStackLayoutManager) cards.getLayoutManager()).getTopPosition() == 1);
        assertEquals(Color.WHITE, background(main));
    }

    @Test
    public void firstRunGuideStepsThroughTheTabsToTheSettings() {
        // The FCM host hands the app its token; sign-up sends it with insert_user.
        String token = "token-" + UUID.randomUUID();
        // The token arrives before anyone signs in, so it is stored under the "empty" owner, where
        // the later registration reads it.
        Robolectric.setupService(CalririoFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, KeyValueDbHelper.getInstance(context).getValue("empty", "message_token").value);
        // The account is not registered on the server, so the app itself must register it.
        FirebaseUser me = AppHost.signIn(UUID.randomUUID() + "@mail.example", false);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // LoginActivity brings the intro back this way after a phone or e-mail sign-in.
        intro.newIntent(new Intent(context, IntroActivity.class).putExtra("startContainerActivity", true));
        Intent isNew = waitForStarted(intro.get());
        assertEquals(ContainerActivity.class.getName(), isNew.getComponent().getClassName());
        // The isNew bundle is what makes ContainerActivity show the first-run guide.
        assertNotNull(isNew.getBundleExtra("isNew"));

        // The empty profile the app registered is stored, and the settings wait for the guide's end.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, isNew).setup().get();
        AppHost.waitFor(() -> KeyValueDbHelper.getInstance(context).getValue(me.getUid(), "NICKNAME") != null);
        // The settings must not open while the guide is still showing, even though the profile is
        // incomplete.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        View onboard = main.findViewById(R.id.onBoard);
        assertEquals(View.VISIBLE, onboard.getVisibility());
        ViewPager pager = main.findViewById(R.id.app_container);
        // Each Next click must leave the pager on the matching page; pages repeat where a guide
        // step stays on the same tab. The seventh click below ends the guide.
        int[] pages = {0, 1, 2, 1, 1, 4};
        for (int page : pages) {
            main.findViewById(R.id.btn_next).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        main.findViewById(R.id.btn_next).performClick();
        assertSettingsOpened(main);
        assertEquals(View.GONE, onboard.getVisibility());

        // This starts again with the same isNew intent. Tapping the overlay and answering yes
        // skips the rest of the guide, and it ends the same way.
        main = Robolectric.buildActivity(ContainerActivity.class, isNew).setup().get();
        main.findViewById(R.id.onBoard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertSettingsOpened(main);
        assertEquals(View.GONE, main.findViewById(R.id.onBoard).getVisibility());
    }

    @Test
    public void gateChecksLocalValuesFirstThenTheServersOnes() {
        // Local: under 18, so the settings open at once; the server's complete profile is written over it.
        FirebaseUser me = person("Dee", "31");
        // The local values are checked first, and AGE 17 is under 18, so the settings open before
        // the server answers; that answer (31) then replaces the local age.
        KeyValueDbHelper values = KeyValueDbHelper.getInstance(context);
        String[] local = {"NICKNAME", "Dee", "AGE", "17", "MY_GENDER", "1", "TARGET_GENDER", "2"};
        for (int i = 0; i < local.length; i += 2) values.insertKey(me.getUid(), local[i], local[i + 1]);
        ContainerActivity main = start();
        assertSettingsOpened(main);
        AppHost.waitFor(() -> "31".equals(values.getValue(me.getUid(), "AGE").value));
        // The server's complete profile does not open the settings a second time.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Server only: a complete profile lets the person through and is stored locally.
        String uid = person("Eve", "40").getUid();
        main = start();
        AppHost.waitFor(() -> values.getValue(uid, "NICKNAME") != null);
        assertEquals("40", values.getValue(uid, "AGE").value);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Server only: no nickname and no gender (a new registration), then an age under 18.
        AppHost.signIn(UUID.randomUUID() + "@mail.example", true);
        main = start();
        assertSettingsOpened(waitForStartedActivity(main));
        // A complete server profile with age 16 is still sent to the settings.
        person("Flo", "16");
        main = start();
        assertSettingsOpened(waitForStartedActivity(main));
    }

    @Test
    public void forcedUpdateAsksOnlyWhenTheConsoleNamesAnotherVersion() {
        person("Gus", "28");
        console("true", "1.0");
        assertNull(updateDialog(start()));      // fetches; values read before activating stay the defaults
        console("true", "0.0.1");
        assertNull(updateDialog(start()));      // the active console names this version (1.0)
        // On this third start the active values are true and 0.0.1, which is a different version
        // from the app's, so the dialog is shown.
        ContainerActivity main = start();
        DialogFragment dialog = updateDialog(main);
        assertNotNull(dialog);
        // The dialog cannot be cancelled, so its button is the only way on.
        assertFalse(dialog.isCancelable());
        dialog.getView().findViewById(R.id.btn_update).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.calririo.calririo", store.getDataString());
    }

    @Test
    public void remindersAreFetchedThenScheduledUnderTheirRepeatCount() throws Exception {
        FirebaseUser me = person("Hal", "33");
        NotificationDbHelper table = NotificationDbHelper.getInstance(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // On the first start the three reminders are only fetched into the table; no alarm is set
        // yet.
        start();
        AppHost.waitFor(() -> table.readAllNotifications(me.getUid()).size() == 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        start();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        // Scheduling raises each reminder's count from 0 to 1.
        assertEquals("[Join the talk=1, New stories are waiting=1, Share a story=1]", counts(table, me));

        // The first alarm fires: its broadcast reaches the receiver, which posts the reminder.
        ShadowAlarmManager.ScheduledAlarm first = Collections.min(scheduled);
        // 1440 minutes of 60000 ms each, less one minute of slack, so the earliest alarm is at
        // least about a day away.
        assertTrue(first.triggerAtTime >= SystemClock.elapsedRealtime() + 1440 * 60000L - 60000);
        // Sending the saved PendingIntent stands for the alarm firing.
        first.operation.send();
        AppHost.idle();
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New stories are waiting", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(GeneralSettingsActivity.class.getName(), opens.getComponent().getClassName());

        start();   // the reminder with repeat 1 is not scheduled again
        // The other two are scheduled again, so their counts go from 1 to 2.
        assertEquals("[Join the talk=1, New stories are waiting=2, Share a story=2]", counts(table, me));
    }

    // ---- helpers ----

    /** A signed-in person with a complete profile on the server. */
    private FirebaseUser person(String nick, String age) {
        // The person registers first, and complete() then fills in the profile on the server.
        FirebaseUser me = AppHost.signIn(UUID.randomUUID() + "@mail.example", true);
        complete(me, nick, age);
        return me;
    }

    private void complete(FirebaseUser me, String nick, String age) {
        // Gender 1 and search gender 2, together with a nickname and an age of at least 18, make a
        // profile that passes the gate.
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", me.getUid());
        p.put("nick_name", nick);
        p.put("age", age);
        p.put("gender", "1");
        p.put("search_gender", "2");
        AppHost.post("user_reg/index.php/user/update_user", p);
    }

    /** Another person posts a text story with the background style, as their phone's upload would. */
    private void postTextStory(int style) {
        // Each story gets a new owner, registered before the upload, so it never belongs to the
        // signed-in person.
        String other = UUID.randomUUID().toString();
        Map<String, String> p = new HashMap<>();
        p.put("fb_id", other);
        p.put("nick_name", "Other");
        AppHost.post("user_reg/index.php/user/insert_user", p);
        // The story's content is this JSON text, uploaded as story.json with the given style as
        // cstyle.
        AppHost.upload(other, "text", style, "story.json",
                "{\"text\":\"Hello\",\"rotation\":0,\"color\":-1,\"size\":24}".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app from the launcher as the signed-in person and opens the main screen it routes to. */
    private ContainerActivity start() {
        Intent next = AppHost.startFromLauncher();
        // The launcher must route a signed-in person to ContainerActivity. Clearing afterwards
        // keeps MainActivity's start out of the later checks.
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        // Running the looper lets the work queued during setup run before the test inspects the
        // screen.
        AppHost.idle();
        return main;
    }

    private void console(String required, String version) {
        System.setProperty(CONSOLE[0], required);
        System.setProperty(CONSOLE[1], version);
    }

    private static DialogFragment updateDialog(ContainerActivity main) {
        // Running the looper lets a pending fragment transaction commit, so the dialog can be
        // found by its tag.
        AppHost.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ForceUpdateDialog");
    }

    private static void assertSettingsOpened(ContainerActivity main) {
        assertSettingsOpened(shadowOf(main).getNextStartedActivityForResult());
    }

    private static void assertSettingsOpened(ShadowActivity.IntentForResult started) {
        assertNotNull(started);
        assertEquals(GeneralSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code shows the settings were opened with startActivityForResult by
        // ContainerActivity itself.
        assertEquals(ContainerActivity.GENERAL_SETTINGS, started.requestCode);
    }

    private static ShadowActivity.IntentForResult waitForStartedActivity(ContainerActivity main) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-element array carries the result out of the lambda; each poll takes the next
        // started activity until there is one.
        AppHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static Intent waitForStarted(IntroActivity intro) {
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(intro).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String counts(NotificationDbHelper table, FirebaseUser me) {
        List<String> counts = new ArrayList<>();
        for (NotificationDbHelper.Notifications n : table.readAllNotifications(me.getUid())) counts.add(n.title + "=" + n.count);
        // Sorting makes the string independent of the order in which the table returns rows.
        Collections.sort(counts);
        return counts.toString();
    }

    private static void assertIcons(TabLayout tabs, int... icons) {
        assertEquals(icons.length, tabs.getTabCount());
        for (int i = 0; i < icons.length; i++) {
            assertEquals("tab " + i, icons[i], iconOf(tabs, i));
        }
    }

    private static int iconOf(TabLayout tabs, int tab) {
        ImageView icon = tabs.getTabAt(tab).getCustomView().findViewById(R.id.img_tab_icon);
        // The drawable's source resource id identifies which selector the tab shows.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static int background(ContainerActivity main) {
        // The cast assumes the container's background is a plain colour drawable.
        return ((ColorDrawable) main.findViewById(R.id.container).getBackground()).getColor();
    }

    /** Like AppHost.waitFor, but lets the clock run so animations finish. */
    private static void waitFor(BooleanSupplier condition) {
        AppHost.waitFor(() -> {
            // Each poll moves the looper clock 100 ms forward, so colour animations advance
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
