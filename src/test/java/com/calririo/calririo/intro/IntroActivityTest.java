/*
 * Drives the intro activity under Robolectric, built fresh from the launcher intent before each
 * test, with the Facebook SDK logged out afterwards. The paging test drags the page list with
 * synthetic touch events and reads the title of the fully visible page, then follows the terms
 * link into the web view dialog. Both sign-in tests click the Facebook button and let
 * facebookHandsBackAToken return a built login result through the activity-result path. One then
 * checks the landing on the container screen and the logged registration request; the other checks
 * the rollback when no message token exists.
 */
package com.calririo.calririo.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.WebViewDialog;
import com.calririo.calririo.match.story.CirclePagerIndicatorDecoration;
import com.calririo.calririo.service.CalririoFirebaseMessagingService;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The intro screen: its pages and terms, Facebook sign-in, and what follows any sign-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * The activity under test, rebuilt before every test so no state from a previous sign-in
     * remains.
     */
    private IntroActivity intro;

    @Before
    public void setUp() {
        AppHost.start();
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the test reads them.
        intro = Robolectric.buildActivity(IntroActivity.class, AppHost.startFromLauncher()).setup().get();
    }

    @After
    public void tearDown() {
        // The current Facebook access token is process-wide, so it is cleared here and cannot
        // carry into the next test.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void introPagesPageAndTheTermsLinkOpensTheTerms() {
        RecyclerView pages = intro.findViewById(R.id.recycler_intro);
        LinearLayoutManager layout = (LinearLayoutManager) pages.getLayoutManager();
        assertEquals(3, pages.getAdapter().getItemCount());
        // Decoration index 0 is expected to be the dot indicator under the pages.
        assertTrue(pages.getItemDecorationAt(0) instanceof CirclePagerIndicatorDecoration);
        assertEquals(intro.getString(R.string.intro_title_0), pageTitle(layout));

        // Dragging from 90% to 20% of the width moves the content left, toward the next page; the
        // two seconds of main-looper time let the snap finish, so page 1 becomes the first
        // completely visible one.
        drag(pages, 0.9f, 0.2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(intro.getString(R.string.intro_title_1), pageTitle(layout));

        // The terms link has no id to look up, so it is found by walking the whole window for its
        // visible text.
        findByText(intro.getWindow().getDecorView(), intro.getString(R.string.terms)).performClick();
        Intent terms = shadowOf(intro).getNextStartedActivity();
        // Robolectric only records started activities, so the recorded intent is used to build the
        // dialog by hand.
        WebViewDialog page = Robolectric.buildActivity(WebViewDialog.class, terms).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://app.example/terms_and_conditions.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void facebookSignInRegistersTheNewUserWithTheMessageToken() throws Exception {
        // A random token per run means the log match below cannot hit a request from another test.
        String token = "token-" + UUID.randomUUID();
        // The service is handed a new token directly, as the messaging system would on refresh, so
        // the app has one stored before sign-in.
        Robolectric.setupService(CalririoFirebaseMessagingService.class).onNewToken(token);

        intro.findViewById(R.id.btn_log_in_facebook).performClick();
        facebookHandsBackAToken();
        // peek leaves the recorded start in place, so getNextStartedActivity below still receives
        // it.
        AppHost.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);

        Intent landed = shadowOf(intro).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), landed.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The registration is read from the "VolleyRequest" log: fb_id must equal the Firebase
        // uid, nick_name must be empty (the regex wants ',' or '}' right after '='), and token
        // must be the one stored above.
        assertTrue(ShadowLog.getLogsForTag("VolleyRequest").stream().anyMatch(l -> l.msg.contains("fb_id=" + uid)
                && l.msg.matches(".*nick_name=[,}].*") && l.msg.contains("token=" + token)));

        // The first-run guide is pulled up over the screen.
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, landed).setup().get();
        View guide = main.findViewById(R.id.onBoard);
        assertTrue(((ViewGroup.MarginLayoutParams) guide.getLayoutParams()).topMargin < 0);
    }

    @Test
    public void failedRegistrationSignsOutOfFirebaseAndFacebook() throws Exception {
        // No message token yet (the FCM host handed none, the instance id has none): the
        // registration can't be sent, and lands where a refusal lands.
        KeyValueDbHelper.getInstance(RuntimeEnvironment.getApplication()).insertKey("empty", "message_token", null);

        intro.findViewById(R.id.btn_log_in_facebook).performClick();
        facebookHandsBackAToken();
        // A refusal shows a toast instead of starting an activity, so the wait is on the toast.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // Neither a landing screen nor a finish may follow a failed registration; both the
        // Firebase user and the Facebook token are cleared.
        assertNull(shadowOf(intro).peekNextStartedActivity());
        assertFalse(intro.isFinishing());
    }

    /**
     * Facebook's part: the SDK's LoginButton started its login activity for a result; hand back a
     * token as that activity does (the login result under the SDK's result key).
     */
    private void facebookHandsBackAToken() throws Exception {
        // The same start is recorded both as a for-result start and as a plain start, so both
        // queues are drained; later peeks then only see starts made after the login.
        ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(started.intent, shadowOf(intro).getNextStartedActivity());
        // The pending login request the SDK bundled into the intent; the result must be built for
        // this same request.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token for user "10001" holding only the public_profile permission, with a random token
        // string so each run differs.
        AccessToken token = new AccessToken("fb-" + UUID.randomUUID(), FacebookSdk.getApplicationId(), "10001",
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // The SDK's result factory is not public, so it is looked up by reflection using the
        // request's runtime class and opened with setAccessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // Delivered as an OK activity result, the way the SDK's login activity returns; idling
        // then lets the sign-in callbacks run.
        shadowOf(intro).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppHost.idle();
    }

    /** A person's slow drag across the pages, from and to these fractions of the width, then letting go. */
    private static void drag(View view, float from, float to) {
        // Every event shares the down time t; moves follow at 100 ms steps, so with width 1000,
        // from 0.9 to 0.2, x runs 900, 830, … 200 over one second.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, view.getWidth() * (from + (to - from) * i / 10), y, 0));
        // A last move at the same x after 500 ms more brings the tracked velocity near zero, so
        // the release at 1600 ms counts as a drag, not a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, view.getWidth() * to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }

    private static String pageTitle(LinearLayoutManager layout) {
        // Only a completely visible page counts, so a half-scrolled list does not report the page
        // it is leaving.
        View page = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition());
        return ((TextView) page.findViewById(R.id.txt_intro_title)).getText().toString();
    }

    private static View findByText(View view, String text) {
        // Depth-first search in child order: the first TextView with exactly this text wins, and
        // null comes back when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
