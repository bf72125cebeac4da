/*
 * Drives the swipe tab of ContainerActivity under Robolectric against the backend reached through
 * AppHost. setUp signs in a fresh user and saves a profile, and each test then seeds other
 * people's registrations, stories and likes by posting to backend actions before it starts the
 * app. The tests check the card stack, the like, dislike, undo and refresh buttons, drags, the
 * report dialog, the match screen and the background colours. Small helpers read the
 * CardStackView's adapter and CardStackLayoutManager to find the item count, the top position and
 * the top card's view. Asynchronous results are awaited with AppHost.waitFor conditions, except
 * where a test has to show that something does not happen.
 */
package com.calririo.calririo.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.match.NewMatchActivity;
import com.calririo.calririo.utils.StoryUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseUser;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The swipe feed in the main screen's swipe tab, with other people's stories put on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwipeFeedTest {
    /**
     * The signed-in user from setUp; its uid is the fb_id for the profile update, for this user's
     * own uploads and for reading matches.
     */
    private FirebaseUser me;

    @Before
    public void setUp() {
        // AppHost.start has to run before signIn and the posts below, since they go through it.
        AppHost.start();
        // A random e-mail gives every test a new account, so matches and stories from other tests
        // never show up in this user's feed.
        me = AppHost.signIn(UUID.randomUUID() + "@mail.example", true);
        Map<String, String> profile = params(me.getUid());
        profile.put("nick_name", "Me");
        profile.put("age", "25");
        // gender "1" and search_gender "2" feed the match screen:
        // dragRightOnTheStoryOfSomeoneWhoLikedMineMakesAMatch expects an avatar from
        // StoryUtils.girlsPic because of the "2".
        profile.put("gender", "1");
        profile.put("search_gender", "2");
        AppHost.post("user_reg/index.php/user/update_user", profile);
    }

    /**
     * Four stories from one person come back newest first, so the last upload (the video) is the
     * top card and the text story is the last one reached.
     */
    @Test
    public void feedShowsTextPhotoAudioAndVideoCards() throws Exception {
        String other = person();
        // The third argument is the background index: 4 here is checked against
        // StoryUtils.backgroundGradients[4] on the text card.
        AppHost.upload(other, "text", 4, "t.json", text("Hello there", -256, 12, 55));
        AppHost.upload(other, "picture", 0, "p.png", png());
        // upload returns the story id, and the kept file is served as /files/<id> plus the file's
        // extension, which is what the player URI checks below rely on.
        String audio = AppHost.upload(other, "audio", 6, "a.3gp", new byte[]{1, 2, 3});
        String video = AppHost.upload(other, "video", 0, "v.mp4", new byte[]{4, 5, 6});
        ContainerActivity main = startApp();
        // Both parts are needed: the adapter may hold four items before the layout manager has
        // laid out a view at the top position.
        AppHost.waitFor(() -> count(main) == 4 && top(main) != null);

        // Newest first: video, audio, photo, text; the players are prepared with the story's file.
        View card = top(main);
        // The video player is checked through its current media item URI, which source() reads.
        assertTrue(source(((PlayerView) card.findViewById(R.id.video_content)).getPlayer()).endsWith("/files/" + video + ".mp4"));
        ImageView poster = card.findViewById(R.id.img_thumbnail);
        // The poster drawable is set asynchronously, so the test waits for it instead of asserting
        // at once.
        AppHost.waitFor(() -> poster.getDrawable() != null);

        // next() dislikes the top card and waits until the top position has moved by one and the
        // new card is laid out.
        card = next(main, R.id.img_dislike);
        assertTrue(source(((PlayerControlView) card.findViewById(R.id.player_control_view)).getPlayer()).endsWith("/files/" + audio + ".3gp"));
        // resId compares the background with the resource id it was created from, so the audio
        // card must use gradient 6, the index it was uploaded with.
        assertEquals(StoryUtils.backgroundGradients[6], resId(card.findViewById(R.id.story_background).getBackground()));

        card = next(main, R.id.img_dislike);
        ImageView image = card.findViewById(R.id.img_story);
        ImageView blurred = card.findViewById(R.id.img_story_background);
        // The photo card fills two image views, the sharp image and a blurred background, and both
        // load asynchronously.
        AppHost.waitFor(() -> image.getDrawable() != null && blurred.getDrawable() != null);

        card = next(main, R.id.img_dislike);
        TextView content = card.findViewById(R.id.txt_content);
        // The text comes from the downloaded t.json, so the content is only there after the file
        // has been fetched and parsed.
        AppHost.waitFor(() -> content.getText().toString().equals("Hello there"));
        assertEquals(12f, content.getRotation(), 0f);
        assertEquals(-256, content.getCurrentTextColor());
        assertEquals(40f, content.getTextSize(), 0f);   // 55 sp capped at 40 (mdpi: 1 sp = 1 px)
        assertEquals(StoryUtils.backgroundGradients[4], resId(card.findViewById(R.id.story_background).getBackground()));
    }

    @Test
    public void emptyCardWhenNothingIsLeftAndRefreshLoadsNewStories() throws Exception {
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 1 && top(main) != null);
        TextView empty = (TextView) ((ViewGroup) top(main)).getChildAt(1);
        assertEquals(main.getString(R.string.story_empty), empty.getText().toString());

        // This story is uploaded after the first load, so only the refresh can bring it in.
        AppHost.upload(person(), "text", 2, "t.json", text("Fresh story", 0, 0, 20));
        View refresh = main.findViewById(R.id.img_btn_refresh);
        refresh.performClick();
        // The refresh button stops being clickable while a load is running; the check comes
        // straight after the click, before any waiting.
        assertFalse(refresh.isClickable());
        // A count of 2 means the new story was added behind the empty card, so a single dislike
        // brings it to the top below.
        AppHost.waitFor(() -> count(main) == 2 && refresh.isClickable());
        // The refresh spinner is hidden again once the load has ended.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progress_refreshing).getVisibility());

        TextView content = next(main, R.id.img_dislike).findViewById(R.id.txt_content);
        AppHost.waitFor(() -> content.getText().toString().equals("Fresh story"));
    }

    @Test
    public void likeAfterARefreshOfTheEmptiedStackGoesToTheNewStory() throws Exception {
        AppHost.upload(person(), "text", 1, "t.json", text("Seen", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 1 && top(main) != null);
        // Disliking the only card leaves the top position at 1, past the end of a one-item stack.
        main.findViewById(R.id.img_dislike).performClick();
        AppHost.waitFor(() -> manager(main).getTopPosition() == 1);

        // Someone who liked my story posts one; refresh puts it on the emptied stack and a like matches.
        String liker = person();
        // The liker likes this user's story first, so a like in return on the liker's story makes
        // a match.
        like(liker, AppHost.upload(me.getUid(), "text", 1, "t.json", text("Mine", 0, 0, 20)));
        AppHost.upload(liker, "text", 3, "t.json", text("Liker's", 0, 0, 20));
        main.findViewById(R.id.img_btn_refresh).performClick();
        // Count 2 with a view at top position 1 shows that the refresh appended the liker's story
        // after the swiped card and did not rebuild the stack from position 0.
        AppHost.waitFor(() -> count(main) == 2 && top(main) != null);
        main.findViewById(R.id.img_like).performClick();
        // A match starts the match screen for a result; its appearance on the shadow is the signal
        // that the like was handled.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertTrue(AppHost.post("story_read/index.php/match/match_read", params(me.getUid())).contains(liker));
    }

    @Test
    public void nextPageIsFetchedWhenThreeCardsRemainAfterAFullPage() throws Exception {
        String other = person();
        for (int i = 0; i < 13; i++) AppHost.upload(other, "text", 1, "t.json", text("Story " + i, 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 10 && top(main) != null);
        for (int i = 0; i < 6; i++) next(main, R.id.img_dislike);
        assertEquals(10, count(main));

        next(main, R.id.img_dislike);   // card 7 of 10: three are left
        AppHost.waitFor(() -> count(main) == 13);

        // The last page had three: no more paging, though the server has more now.
        for (int i = 0; i < 5; i++) AppHost.upload(other, "text", 1, "t.json", text("Later " + i, 0, 0, 20));
        // Three more dislikes reach position 10, where three cards are again left (10 to 12), the
        // point at which a new page would have been fetched.
        for (int i = 0; i < 3; i++) next(main, R.id.img_dislike);
        // A fixed wait of about one second with idling gives a wrongful fetch time to land; a
        // waitFor condition could not prove that nothing arrives.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            AppHost.idle();
        }
        assertEquals(13, count(main));
    }

    @Test
    public void failedYqsStopsTheLoadAndRefreshLoadsAgain() throws Exception {
        // The backend is stopped before the app starts, so the first load fails.
        backend.Backend.stop();
        ContainerActivity main = startApp();
        View progress = main.findViewById(R.id.progress_refreshing);
        // After the failure the spinner is hidden and the adapter holds no item at all, not even
        // the empty card.
        AppHost.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(0, count(main));

        // Backend.start runs reset() and reloads the seed data, so the story is uploaded only
        // after the restart.
        backend.Backend.start();
        AppHost.upload(person(), "text", 2, "t.json", text("Back again", 0, 0, 20));
        main.findViewById(R.id.img_btn_refresh).performClick();
        AppHost.waitFor(() -> count(main) == 1 && top(main) != null);
    }

    @Test
    public void dragRightOnTheStoryOfSomeoneWhoLikedMineMakesAMatch() throws Exception {
        // Both likers like this user's story, so a like in return on either one's story would make
        // a match.
        String mine = AppHost.upload(me.getUid(), "text", 1, "t.json", text("Mine", 0, 0, 20));
        String liker = person(), otherLiker = person();
        like(liker, mine);
        like(otherLiker, mine);
        AppHost.upload(liker, "text", 3, "t.json", text("Liker's", 0, 0, 20));
        // otherLiker's story is newer and so comes first: the left drag is spent on it, and the
        // right drag lands on the liker's story.
        AppHost.upload(otherLiker, "text", 5, "t.json", text("Other liker's", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 2 && top(main) != null);

        // drag moves the top card by 60% of the stack's width; a negative part drags to the left.
        drag(main, -0.6f);   // left: a dislike, no match
        AppHost.waitFor(() -> manager(main).getTopPosition() == 1);
        drag(main, 0.6f);    // right: a like on the story of someone who liked mine
        ShadowActivity shadow = shadowOf(main);
        AppHost.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // getNextStartedActivityForResult takes the entry off the queue, unlike the peek used in
        // the wait.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(NewMatchActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ContainerActivity.NEW_MATCH_ACTIVITY, started.requestCode);
        // The badge on tab 2, the match tab, shows a new match before the match screen's result
        // comes back.
        View badge = tab(main, 2).findViewById(R.id.img_tab_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        CardStackView matches = main.findViewById(R.id.stack_matches);
        AppHost.waitFor(() -> matches.getAdapter().getItemCount() == 1);
        String list = AppHost.post("story_read/index.php/match/match_read", params(me.getUid()));
        // Only the liker is in the match list, so the left drag on otherLiker's story made no
        // match.
        assertTrue(list.contains(liker));
        assertFalse(list.contains(otherLiker));

        // The target gender is "2": an avatar from the girls' set; "see match" moves to the match tab.
        NewMatchActivity match = Robolectric.buildActivity(NewMatchActivity.class, started.intent).setup().get();
        ImageView avatar = match.findViewById(R.id.img_match_profile);
        assertTrue(Arrays.stream(StoryUtils.girlsPic).anyMatch(id -> id == resId(avatar.getDrawable())));
        match.findViewById(R.id.btn_see_match).performClick();
        assertTrue(match.isFinishing());
        // The match screen's result code is handed back to the main screen by hand, since
        // Robolectric does not deliver it between separately built activities.
        shadow.receiveResult(started.intent, shadowOf(match).getResultCode(), null);
        AppHost.idle();
        // "See match" switches the pager to item 2 and clears the badge.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void buttonsLikeAndDislikeAndUndoBringsTheCardBack() throws Exception {
        String mine = AppHost.upload(me.getUid(), "text", 1, "t.json", text("Mine", 0, 0, 20));
        String liker = person();
        like(liker, mine);
        AppHost.upload(liker, "text", 3, "t.json", text("Liker's", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 1 && top(main) != null);

        // A dislike of the last card empties the stack; undo brings the card back into view.
        main.findViewById(R.id.img_dislike).performClick();
        AppHost.waitFor(() -> manager(main).getTopPosition() == 1);
        // Once the last card is gone the card stack view itself is hidden.
        assertEquals(View.INVISIBLE, stack(main).getVisibility());
        main.findViewById(R.id.img_undo).performClick();
        AppHost.waitFor(() -> manager(main).getTopPosition() == 0 && top(main) != null);
        assertEquals(View.VISIBLE, stack(main).getVisibility());
        TextView content = top(main).findViewById(R.id.txt_content);
        AppHost.waitFor(() -> content.getText().toString().equals("Liker's"));
        // Neither the dislike nor the undo started the match screen.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        main.findViewById(R.id.img_like).performClick();
        ShadowActivity shadow = shadowOf(main);
        AppHost.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        NewMatchActivity match = Robolectric.buildActivity(NewMatchActivity.class, started.intent).setup().get();
        match.findViewById(R.id.btn_keep_swiping).performClick();
        assertTrue(match.isFinishing());
        // "Keep swiping" finishes with RESULT_CANCELED, and the pager then stays on item 1, the
        // swipe tab.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(match).getResultCode());
        shadow.receiveResult(started.intent, shadowOf(match).getResultCode(), null);
        AppHost.idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
    }

    @Test
    public void reportShowsTheServersReasonsAndSwipesTheCardAway() throws Exception {
        String other = person();
        AppHost.upload(other, "text", 1, "t.json", text("Second", 0, 0, 20));
        // "Rude" is newer and so becomes the top card that gets reported.
        AppHost.upload(other, "text", 1, "t.json", text("Rude", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 2 && top(main) != null);
        View reportButton = top(main).findViewById(R.id.report_story);

        // First use: the layout's labels while the reasons are fetched and kept.
        reportButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.report_reason_1), label(dialog, R.id.report_quistion_1));
        KeyValueDbHelper values = KeyValueDbHelper.getInstance(main);
        // The reasons are stored in KeyValueDbHelper as REPORT_QUISTION_1 to _3; the wait on _3
        // stands for the whole set.
        AppHost.waitFor(() -> values.getValue(me.getUid(), "REPORT_QUISTION_3") != null);
        dialog.findViewById(R.id.btn_no).performClick();

        // At the second use the stored texts from the server replace the layout labels.
        reportButton.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Inappropriate or sexual content", label(again, R.id.report_quistion_1));
        assertEquals("Spam, advertising or a fake account", label(again, R.id.report_quistion_2));
        assertEquals("Hate speech, bullying or violence", label(again, R.id.report_quistion_3));
        again.findViewById(R.id.radio_report_2).performClick();
        again.findViewById(R.id.btn_yes).performClick();
        AppHost.waitFor(() -> manager(main).getTopPosition() == 1 && !again.isShowing());
        // reportButton belongs to the reported card's view, which stays bound after the card is
        // swiped away.
        assertEquals(View.INVISIBLE, reportButton.getVisibility());
        assertEquals("We have received your report.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockingAnAuthorTakesTheirStoriesOutOfTheFeedAndTheNextDialogReports() throws Exception {
        String author = person(), other = person();
        AppHost.upload(other, "text", 1, "t.json", text("Kept", 0, 0, 20));
        AppHost.upload(author, "text", 1, "t.json", text("Author's older", 0, 0, 20));
        AppHost.upload(author, "text", 1, "t.json", text("Author's newer", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 3 && top(main) != null);

        top(main).findViewById(R.id.report_story).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // radio_report_99 is the block choice; its toast says "request" rather than "report".
        dialog.findViewById(R.id.radio_report_99).performClick();
        dialog.findViewById(R.id.btn_yes).performClick();
        // The block swipes only the top card, so "Author's older" stays in this deck at position
        // 1.
        AppHost.waitFor(() -> manager(main).getTopPosition() == 1 && !dialog.isShowing());
        assertEquals("We have received your request.", ShadowToast.getTextOfLatestToast());

        // The next dialog starts on the first reason again: a report, not a block.
        top(main).findViewById(R.id.report_story).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        // Pressing yes without choosing a reason sends the first one, a report, which shows that
        // the radio group was reset after the block.
        next.findViewById(R.id.btn_yes).performClick();
        AppHost.waitFor(() -> !next.isShowing());
        assertEquals("We have received your report.", ShadowToast.getTextOfLatestToast());

        // A new deck: the author's other story is left out.
        ContainerActivity again = startApp();
        AppHost.waitFor(() -> count(again) == 1 && top(again) != null);
        TextView content = top(again).findViewById(R.id.txt_content);
        AppHost.waitFor(() -> content.getText().toString().equals("Kept"));
    }

    @Test
    public void surpriseSkinPaintsTheBackgroundWithEachCardsColour() throws Exception {
        String other = person();
        AppHost.upload(other, "text", 3, "t.json", text("Three", 0, 0, 20));
        AppHost.upload(other, "text", 7, "t.json", text("Seven", 0, 0, 20));
        ContainerActivity main = startApp();
        View container = main.findViewById(R.id.container);
        // The second card has to be bound, with its text set, before the colour checks, as the
        // colour of each card comes with its data.
        AppHost.waitFor(() -> count(main) == 2 && manager(main).findViewByPosition(1) != null);
        TextView second = manager(main).findViewByPosition(1).findViewById(R.id.txt_content);
        AppHost.waitFor(() -> second.getText().length() > 0);
        // The first card keeps the start colour (ContainerActivity.changeContainer's first call).
        assertEquals(main.getResources().getColor(R.color.story_color_11), color(container));
        next(main, R.id.img_dislike);
        // Once "Three" (index 3) is on top, the background takes story_color_3.
        AppHost.waitFor(() -> color(container) == main.getResources().getColor(R.color.story_color_3));
        // A plain click, not next(), because the stack empties and no card comes on top.
        main.findViewById(R.id.img_dislike).performClick();   // the last card: the last colour
        AppHost.waitFor(() -> color(container) == main.getResources().getColor(R.color.story_color_11));

        // The default skin keeps a white background.
        KeyValueDbHelper.getInstance(main).insertKey(me.getUid(), "SKIN", "default");
        AppHost.upload(other, "text", 5, "t.json", text("Five", 0, 0, 20));
        ContainerActivity plain = startApp();
        AppHost.waitFor(() -> count(plain) == 1 && top(plain) != null);
        // An extra idle makes sure that any colour change for the loaded card would already have
        // been applied before the check.
        AppHost.idle();
        assertEquals(0xFFFFFFFF, color(plain.findViewById(R.id.container)));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private ContainerActivity startApp() {
        // AppHost.startFromLauncher runs the launch step and gives the intent for the main screen;
        // setup() then takes the activity through create, start and resume.
        Intent next = AppHost.startFromLauncher();
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        AppHost.idle();
        while (shadowOf(main).getNextStartedActivityForResult() != null) continue;   // the launcher's start
        return main;
    }

    private static CardStackView stack(ContainerActivity main) {
        return main.findViewById(R.id.stack_stories);
    }

    private static CardStackLayoutManager manager(ContainerActivity main) {
        return (CardStackLayoutManager) stack(main).getLayoutManager();
    }

    private static int count(ContainerActivity main) {
        return stack(main).getAdapter().getItemCount();
    }

    private static View top(ContainerActivity main) {
        // Gives null when the top position is past the end of the stack or that position has no
        // laid-out view yet; the waits rely on this.
        return manager(main).findViewByPosition(manager(main).getTopPosition());
    }

    /** Clicks a swipe button and returns the card that comes on top. */
    private static View next(ContainerActivity main, int button) {
        // The old position is kept so that the wait asks for exactly one step forward, not just
        // any change.
        int position = manager(main).getTopPosition();
        main.findViewById(button).performClick();
        AppHost.waitFor(() -> manager(main).getTopPosition() == position + 1 && top(main) != null);
        return top(main);
    }

    /** Drags the top card sideways by a part of the stack's width and lets go. */
    private static void drag(ContainerActivity main, float part) {
        CardStackView stack = stack(main);
        // The gesture starts at the centre; with a 480-px-wide stack and part 0.6, by is 288 px to
        // the right.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f, by = part * stack.getWidth();
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth each, 20 ms apart, carry the card to the full offset; the up event
        // at 220 ms lets it go there.
        for (int i = 1; i <= 10; i++)
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + by * i / 10, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + by, y, 0));
    }

    private static View tab(ContainerActivity main, int position) {
        // Assumes the tab at that position exists and has a custom view, otherwise this throws.
        return ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(position).getCustomView();
    }

    private static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric's shadow records the resource id a drawable was created from, so backgrounds
        // and avatars can be compared with R ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int color(View view) {
        // Only works for a ColorDrawable background; any other kind throws ClassCastException
        // here.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String source(Player player) {
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static Map<String, String> params(String fbId) {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", fbId);
        return params;
    }

    /** Another person registered on the backend, as their phone would. */
    private static String person() {
        // A random UUID serves as the new person's fb_id, so people from different tests never
        // collide.
        String id = UUID.randomUUID().toString();
        Map<String, String> params = params(id);
        params.put("nick_name", "Other");
        params.put("token", "token");
        AppHost.post("user_reg/index.php/user/insert_user", params);
        return id;
    }

    private static void like(String who, String cid) {
        Map<String, String> params = params(who);
        params.put("cid", cid);
        // Records a like by who on the story with id cid.
        AppHost.post("story_read/index.php/like", params);
    }

    private static byte[] text(String text, int color, float rotation, float size) throws Exception {
        // The JSON carries text, color, rotation and size, which the text card test reads back as
        // text, text colour, rotation and a size capped at 40.
        return new JSONObject().put("text", text).put("color", color).put("rotation", rotation).put("size", size)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 40x60 PNG is written so that the image views get something they can decode.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aLateAnswerLeavesAHolderRecycledToAnotherStory() throws Exception {
        String other = person();
        // Newest first: "Newer" (index 7) is at position 0 and "Older" (index 3) at position 1.
        AppHost.upload(other, "text", 3, "t.json", text("Older", 0, 0, 20));
        AppHost.upload(other, "text", 7, "t.json", text("Newer", 0, 0, 20));
        ContainerActivity main = startApp();
        AppHost.waitFor(() -> count(main) == 2 && manager(main).findViewByPosition(1) != null);
        RecyclerView.ViewHolder holder = stack(main).findViewHolderForAdapterPosition(1);
        TextView content = holder.itemView.findViewById(R.id.txt_content);
        AppHost.waitFor(() -> content.getText().toString().equals("Older"));

        // Bound to the newer story, then back to the older one before that answer is handled
        // (the server is gone by then, so only the newer story's answer comes).
        stack(main).getAdapter().bindViewHolder(holder, 0);
        // The sleep gives the newer story's answer time to arrive; stopping the backend next means
        // rebinding to position 1 brings no answer of its own.
        Thread.sleep(1000);
        backend.Backend.stop();
        stack(main).getAdapter().bindViewHolder(holder, 1);
        AppHost.idle();
        // The holder must keep the older story's gradient 3, so the newer story's answer, handled
        // after the rebind, did not repaint it with gradient 7.
        assertEquals(StoryUtils.backgroundGradients[3], resId(holder.itemView.findViewById(R.id.story_background).getBackground()));
    }

    @Test
    public void loaderMadeInCodeSpins() {
        // A CircleLoader built in code, not inflated from a layout, must still find its own child
        // views.
        CircleLoader loader = new CircleLoader(RuntimeEnvironment.getApplication());
        loader.startAnim();
        assertEquals(View.VISIBLE, loader.findViewById(R.id.ball_ninth).getVisibility());
    }
}
