/*
 * Checks where the launcher sends a person at start. Each test starts the host, asks it for the
 * intent the launcher would produce, asserts the target screen's class, then builds that screen
 * from the same intent to check what it shows. Signed out, the intro must show both sign-in
 * buttons. Signed in, the container must open on its pager's second page with the ripple shown.
 */
package com.calririo.calririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calririo.calririo.intro.IntroActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity routes a signed-out person to the intro, a signed-in one to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void signedOutStartShowsTheIntro() {
        Intent next = AppHost.startFromLauncher();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        // Building from the launcher's intent rather than a bare class gives the screen any extras
        // that intent carries.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_log_in_phone).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_log_in_facebook).getVisibility());
    }

    @Test
    public void signedInStartLandsOnTheSwipeTab() {
        AppHost.signIn("start@mail.example", true);
        Intent next = AppHost.startFromLauncher();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());

        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        AppHost.idle();
        // Page index 1 is zero-based, so it is the pager's second page, the swipe tab in the
        // test's name.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
        assertTrue(main.findViewById(R.id.ripple_wave).isShown());
    }
}
