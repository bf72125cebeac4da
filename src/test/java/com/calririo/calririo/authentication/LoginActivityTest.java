/*
 * Drives the login screen the way a person reaches it. setUp starts the host, registers a message
 * token, opens the intro from the launcher, taps its phone button and builds the login screen from
 * the intent the intro started. Tests fill fields with type and press next, which clicks the
 * button and then calls AppHost.idle. Codes are read back from the newest FirebaseAuth log line. A
 * successful sign-in finishes the login screen and hands back to the intro; the screen the intro
 * then starts shows whether the account counted as new.
 */
package com.calririo.calririo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.intro.IntroActivity;
import com.calririo.calririo.service.CalririoFirebaseMessagingService;
import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Phone + SMS code and e-mail sign-in, from the intro's "log in with phone" button. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Must match a whole log message. Group 1 captures the six-digit code, and the "+" followed by
     * digits accepts whatever number the code was sent to.
     */
    private static final Pattern SMS = Pattern.compile("SMS to \\+\\d+: (\\d{6}) is your verification code\\.");

    /**
     * Kept as a controller rather than just the activity, so backToIntro can deliver a new intent
     * to this same intro instance.
     */
    private ActivityController<IntroActivity> intro;
    private LoginActivity login;

    @Before
    public void setUp() {
        AppHost.start();
        // The FCM host hands the app its message token.
        Robolectric.setupService(CalririoFirebaseMessagingService.class).onNewToken("token-" + UUID.randomUUID());
        intro = Robolectric.buildActivity(IntroActivity.class, AppHost.startFromLauncher()).setup();
        intro.get().findViewById(R.id.btn_log_in_phone).performClick();
        // Robolectric records the intro's startActivity instead of launching it. Taking the intent
        // here also removes it, so later reads on the intro only see screens started after this
        // one.
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void phoneNumberAndSmsCodeSignIn() {
        type(R.id.edit_phone_number, "7700900123");
        next();
        String text = ((TextView) login.findViewById(R.id.txt_phone_number)).getText().toString();
        // The check accepts any text before the typed digits, as long as the shown number ends
        // with them.
        assertTrue(text, text.endsWith("7700900123"));

        type(R.id.edit_verification_code, lastSmsCode());
        next();

        Intent landed = backToIntro();
        assertEquals(ContainerActivity.class.getName(), landed.getComponent().getClassName());
        // An isNew bundle marks a first sign-in. The known-address test expects it to be absent.
        assertNotNull(landed.getBundleExtra("isNew"));
    }

    @Test
    public void malformedNumbersAreRefused() {
        type(R.id.edit_phone_number, "call me");
        next();
        EditText number = login.findViewById(R.id.edit_phone_number);
        assertEquals(login.getString(R.string.write_right_number), number.getError().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, which must be set along with
        // the error text.
        assertNotNull(number.getCompoundDrawables()[2]);
        // There is no code field yet, so the screen is still on the number step.
        assertNull(login.findViewById(R.id.edit_verification_code));

        // Passes the app's pattern, but is too short for the auth service: no code is sent.
        type(R.id.edit_phone_number, "123");
        next();
        assertEquals(login.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
        // No FirebaseAuth log line means no code was sent for the short number.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").isEmpty());
    }

    @Test
    public void wrongCodeStaysAndResendAfterTheCountdownSendsANewCode() {
        type(R.id.edit_phone_number, "7700900124");
        next();
        String code = lastSmsCode();
        // Changes only the first digit, to 0 if it was 9 and to 9 otherwise, so the code always
        // differs: 123456 becomes 923456, and 987654 becomes 087654.
        type(R.id.edit_verification_code, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        next();
        EditText pin = login.findViewById(R.id.edit_verification_code);
        assertEquals("Invalid code.", pin.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        TextView resend = login.findViewById(R.id.txt_resend);
        assertFalse(resend.isEnabled());
        // Runs 61 seconds of the main looper's posted timer work. After that the link must show
        // the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(login.getString(R.string.resend_code), resend.getText().toString());
        resend.performClick();
        AppHost.idle();
        String newCode = lastSmsCode();
        // Two log lines in all: the first code and the resent one.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAuth").size());

        type(R.id.edit_verification_code, newCode);
        next();
        assertEquals(ContainerActivity.class.getName(), backToIntro().getComponent().getClassName());
    }

    @Test
    public void emailToggleCreatesAnUnknownAddressesAccount() {
        login.findViewById(R.id.btn_email).performClick();
        AppHost.idle();
        // A random address, so no earlier run or test has an account under it.
        type(R.id.edit_email, "new-" + UUID.randomUUID() + "@mail.example");
        type(R.id.edit_password, "secret12");
        next();

        Intent landed = backToIntro();
        assertEquals(ContainerActivity.class.getName(), landed.getComponent().getClassName());
        assertNotNull(landed.getBundleExtra("isNew"));
    }

    @Test
    public void knownAddressSignsInOnlyWithItsPassword() {
        String email = "known-" + UUID.randomUUID() + "@mail.example";
        // Creates the account and then signs out, so the address is known but nobody is signed in
        // when the form is used.
        AppHost.signIn(email, true);
        FirebaseAuth.getInstance().signOut();
        login.findViewById(R.id.btn_email).performClick();
        AppHost.idle();
        EditText address = login.findViewById(R.id.edit_email);
        EditText password = login.findViewById(R.id.edit_password);

        // The form is checked in order: the address format first, then the password rule, then the
        // credentials themselves.
        type(R.id.edit_email, "known at mail");
        next();
        assertEquals(login.getString(R.string.write_right_email), address.getError().toString());

        type(R.id.edit_email, email);
        next();
        // The address is valid now, and the password field is still empty, so the password rule is
        // the next error.
        assertEquals(login.getString(R.string.password_must_be), password.getError().toString());

        type(R.id.edit_password, "secret13");
        next();
        assertEquals(login.getString(R.string.wrong_email_or_password), password.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(R.id.edit_password, "secret12");
        next();
        Intent landed = backToIntro();
        assertEquals(ContainerActivity.class.getName(), landed.getComponent().getClassName());
        // No isNew bundle, because signing in to an existing account is not a sign-up.
        assertNull(landed.getBundleExtra("isNew"));
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Every press is followed by AppHost.idle, so the asserts after next() run only once that call
     * has returned.
     */
    private void next() {
        login.findViewById(R.id.btn_next).performClick();
        AppHost.idle();
    }

    private String lastSmsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuth");
        // Reads the newest FirebaseAuth entry, so after a resend it returns the new code. With no
        // entries, get(-1) throws.
        Matcher m = SMS.matcher(sms.get(sms.size() - 1).msg);
        assertTrue(m.matches());
        return m.group(1);
    }

    /** The login screen hands back to the intro (the system delivers its intent), which looks the user up. */
    private Intent backToIntro() {
        // getNextStartedActivity returns the recorded intent and also removes it.
        Intent back = shadowOf(login).getNextStartedActivity();
        assertTrue(login.isFinishing());
        assertEquals(IntroActivity.class.getName(), back.getComponent().getClassName());
        // Delivers the intent to the already running intro through onNewIntent, as the system does
        // for a reused activity.
        intro.newIntent(back);
        // The intro starts its next screen only after looking the user up, so this waits. peek
        // checks without removing the intent, and the get below takes it.
        AppHost.waitFor(() -> shadowOf(intro.get()).peekNextStartedActivity() != null);
        return shadowOf(intro.get()).getNextStartedActivity();
    }
}
