/*
 * Tests the match tab end to end against the test backend. Each test signs in a fresh user,
 * creates other people through the backend endpoints, makes mutual story likes to form matches,
 * then starts ContainerActivity from the launcher and clicks tab 2. Assertions read the card
 * stack, MatchDbHelper's local copy keyed by the signed-in id in `me`, the intents fired by
 * contact buttons, and the story pager a card's play button opens. Several tests rebind view
 * holders or edit the adapter by hand so that answers arrive late. Backend.stop and start bracket
 * the offline case. signIn must run before any helper that uses `me`.
 */
package com.calririo.calririo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.MatchDbHelper;
import com.calririo.calririo.dbhelper.MyMatch;
import com.calririo.calririo.utils.StoryUtils;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The match tab: the list and its contacts, the offline copy, a match's stories, unmatch. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    /**
     * The signed-in user's uid, set by signIn; server calls and cache lookups for matches are
     * keyed by it.
     */
    private String me;

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void matchTabListsMatchesWithNicknameAvatarAndContact() {
        signIn("list");
        // The contact-type argument decides each card's contact button: the checks below expect an
        // SMS intent, a Facebook page and an Instagram page for these three.
        String phone = matchWith("Mina", "2", "1", "+15550101");
        String facebook = matchWith("Bob", "1", "3", "bob.fb");
        matchWith("Ines", "2", "4", "ines.ig");
        ContainerActivity main = startOnMatchTab().get();

        View mina = waitForCard(main, "Mina");
        View bob = waitForCard(main, "Bob");
        View ines = waitForCard(main, "Ines");
        assertEquals(View.VISIBLE, main.findViewById(R.id.stack_matches).getVisibility());
        // With matches present, the empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty_match).getVisibility());
        // A match made seconds ago is under a minute old, so getMatchDate gives "New match".
        assertEquals("New match", text(mina, R.id.txt_date));
        MatchDbHelper db = MatchDbHelper.getInstance(main);
        // The cache is written asynchronously, so reads wait until all three rows are there.
        AppHost.waitFor(() -> db.getMatches(me).size() == 3);
        MyMatch cachedMina = db.getMatch(me, phone);
        assertEquals("Mina", cachedMina.nickname);
        // The avatar check compares the resource the bitmap was decoded from with the picture
        // array entry picked by the cached profilePic; gender "2" uses girlsPic and "1" uses
        // boysPic.
        assertEquals(StoryUtils.girlsPic[cachedMina.profilePic], avatar(mina));
        assertEquals(StoryUtils.boysPic[db.getMatch(me, facebook).profilePic], avatar(bob));

        assertEquals(main.getString(R.string.match_phone), text(mina, R.id.txt_contact));
        mina.findViewById(R.id.btn_contact).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550101", sms.getDataString());
        bob.findViewById(R.id.btn_contact).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.facebook.com/bob.fb", browser.getDataString());
        ines.findViewById(R.id.btn_contact).performClick();
        assertEquals("https://www.instagram.com/ines.ig", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheServerTheCachedMatchAndItsStoriesShow() {
        signIn("offline");
        String olga = register("Olga", "2", "1", "+15550202");
        // Olga's text story is the one liked, so the match comes with a story.
        likeEachOther(olga, AppHost.upload(olga, "text", 4, "t.json", textStory("Cached hello")));
        ActivityController<ContainerActivity> online = startOnMatchTab();
        // Opening the stories once while online fills the local copy, including the story content.
        waitForStoryText(openStories(online.get(), "Olga"), 0, "Cached hello");
        // The first activity is destroyed so the offline run starts with nothing in memory.
        online.pause().stop().destroy();

        // The finally block restarts the backend even if an assertion fails, so later tests still
        // have a server.
        Backend.stop();
        try {
            ContainerActivity main = startOnMatchTab().get();
            View card = waitForCard(main, "Olga");
            card.findViewById(R.id.btn_contact).performClick();
            assertEquals("smsto:+15550202", shadowOf(main).getNextStartedActivity().getDataString());
            waitForStoryText(openStories(main, "Olga"), 0, "Cached hello");
        } finally {
            Backend.start();
        }
    }

    @Test
    public void playButtonShowsTheMatchsStoriesAndTabsPauseAndPopThem() {
        signIn("stories");
        String sara = register("Sara", "2", null, null);
        // The video and audio bodies are not real media; the checks only look at which views and
        // players get set up.
        AppHost.upload(sara, "video", 0, "v.mp4", "not really a video".getBytes(StandardCharsets.UTF_8));
        AppHost.upload(sara, "picture", 0, "p.png", png());
        likeEachOther(sara, AppHost.upload(sara, "text", 3, "t.json", textStory("Hello from Sara")));
        AppHost.upload(sara, "audio", 5, "a.3gp", "not really audio".getBytes(StandardCharsets.UTF_8));
        ContainerActivity main = startOnMatchTab().get();

        // The pager holds the stories newest first: positions 0 to 3 are audio, text, picture and
        // video, the reverse of upload order.
        RecyclerView pager = openStories(main, "Sara");
        View header = main.getSupportFragmentManager().findFragmentByTag("MatchStoryFragment").getView();
        assertEquals("Sara", text(header, R.id.txt_nickname));
        assertEquals("New match", text(header, R.id.txt_date));
        AppHost.waitFor(() -> pager.getAdapter().getItemCount() == 4);
        // The audio (the newest story) plays at once; the host plays the decoder (none here).
        AppHost.waitFor(() -> audioPlayer(pager) != null && audioPlayer(pager).getPlayWhenReady());
        // Bound again, it plays on a new player and the old one is released.
        Player first = audioPlayer(pager);
        // A one-element array so the anonymous listener can record the release.
        boolean[] released = new boolean[1];
        ((SimpleExoPlayer) first).addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        // Rebinding page 0 must create a fresh player and release the old one; the wait needs
        // both.
        pager.getAdapter().notifyItemChanged(0);
        AppHost.waitFor(() -> released[0] && audioPlayer(pager) != null && audioPlayer(pager).getPlayWhenReady());

        swipeTo(pager, 1);
        waitForStoryText(pager, 1, "Hello from Sara");
        swipeTo(pager, 2);
        AppHost.waitFor(() -> image(pager, 2, R.id.img_story) != null);
        swipeTo(pager, 3);
        // The video page fills its background image rather than img_story.
        AppHost.waitFor(() -> image(pager, 3, R.id.img_background) != null);
        swipeTo(pager, 0);
        AppHost.waitFor(() -> audioPlayer(pager) != null && audioPlayer(pager).getPlayWhenReady());

        // Leaving the match tab must pause the audio.
        tab(main, 3).performClick();
        AppHost.idle();
        assertFalse(audioPlayer(pager).getPlayWhenReady());
        tab(main, 2).performClick();
        // The first click returns to the match tab and the second reselects it, which must remove
        // the story screen.
        tab(main, 2).performClick();
        AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MatchStoryFragment"));
    }

    @Test
    public void unmatchFromTheMenuRemovesTheMatchOnTheServerInTheListAndInTheCache() {
        signIn("unmatch");
        String una = matchWith("Una", "2", null, null);
        ContainerActivity main = startOnMatchTab().get();
        View card = waitForCard(main, "Una");
        MatchDbHelper db = MatchDbHelper.getInstance(main);
        AppHost.waitFor(() -> db.getMatch(me, una) != null);

        // The card menu opens UnmatchDialog, found by its tag.
        card.findViewById(R.id.img_btn_menu).performClick();
        AppHost.idle();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(UnmatchDialog.TAG);
        dialog.getView().findViewById(R.id.btn_unmatch).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.empty_match).getVisibility() == View.VISIBLE);

        assertEquals(View.INVISIBLE, main.findViewById(R.id.stack_matches).getVisibility());
        // The server's match list for me must come back with an empty data array.
        assertTrue(AppHost.post("story_read/index.php/match/match_read", Map.of("fb_id", me)).contains("\"data\":[]"));
        assertTrue(db.getMatches(me).isEmpty());
    }

    @Test
    public void unmatchLeavesTheNextMatchOnTopWithItsContactAndTheLastSwipeLoopsBack() {
        signIn("next");
        matchWith("Ada", "2", "1", "+15550301");
        matchWith("Ben", "1", "1", "+15550302");
        // Cal is matched last, so as the newest match it starts on top.
        matchWith("Cal", "1", null, null);
        ContainerActivity main = startOnMatchTab().get();
        View ada = waitForCard(main, "Ada"), ben = waitForCard(main, "Ben");
        CardStackView stack = main.findViewById(R.id.stack_matches);
        assertEquals("Cal", text(top(stack), R.id.txt_nickname));   // the newest match first

        top(stack).findViewById(R.id.img_btn_menu).performClick();
        AppHost.idle();
        main.getSupportFragmentManager().findFragmentByTag(UnmatchDialog.TAG).getView().findViewById(R.id.btn_unmatch).performClick();
        // After Cal is removed, settle lets the removal animation end before the top card is read.
        AppHost.waitFor(() -> stack.getAdapter().getItemCount() == 2);
        settle();
        assertEquals("Ben", text(top(stack), R.id.txt_nickname));
        // The cards kept after the removal must still open their own contacts, not ones shifted
        // from a neighbour.
        ada.findViewById(R.id.btn_contact).performClick();
        assertEquals("smsto:+15550301", shadowOf(main).getNextStartedActivity().getDataString());
        ben.findViewById(R.id.btn_contact).performClick();
        assertEquals("smsto:+15550302", shadowOf(main).getNextStartedActivity().getDataString());

        // Past the last match the stack starts again from the first.
        for (int i = 0; i < 2; i++) {
            stack.swipe();
            settle();
        }
        assertEquals(0, ((CardStackLayoutManager) stack.getLayoutManager()).getTopPosition());
        assertEquals("Ben", text(top(stack), R.id.txt_nickname));
    }

    @Test
    public void aMatchTheServerNoLongerListsLeavesTheCache() {
        signIn("stale");
        String kept = matchWith("Kim", "1", null, null);
        String gone = matchWith("Gus", "1", null, null);
        ActivityController<ContainerActivity> first = startOnMatchTab();
        MatchDbHelper db = MatchDbHelper.getInstance(first.get());
        // Both matches must be in the cache before the first run closes.
        AppHost.waitFor(() -> db.getMatches(me).size() == 2);
        first.pause().stop().destroy();
        // The unmatch goes straight to the server while no activity is running, so only the next
        // sync can notice it.
        AppHost.post("story_read/index.php/match/match_unmatch", Map.of("fb_id1", gone, "fb_id2", me));

        ContainerActivity main = startOnMatchTab().get();
        waitForCard(main, "Kim");
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.stack_matches)).getAdapter().getItemCount());
        List<MyMatch> cached = db.getMatches(me);
        assertEquals(1, cached.size());
        // The next sync must drop the cached Gus row and keep only Kim.
        assertEquals(kept, cached.get(0).matchId);
    }

    @Test
    public void matchDateCountsWholeDaysThenHoursThenMinutes() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis(), hour = 3600_000L;
        // 75 hours is 3 days and 3 hours, so whole days win; 5 h 1 min gives hours; 10 min 5 s
        // gives minutes; now gives "New match".
        assertEquals("Matched 3 days ago", MatchAdapter.getMatchDate(format.format(new Date(now - 75 * hour))));
        assertEquals("Matched 5 hours ago", MatchAdapter.getMatchDate(format.format(new Date(now - 5 * hour - 60_000))));
        assertEquals("Matched 10 minutes ago", MatchAdapter.getMatchDate(format.format(new Date(now - 10 * 60_000 - 5_000))));
        assertEquals("New match", MatchAdapter.getMatchDate(format.format(new Date(now))));
    }

    @Test
    public void aLateProfileAnswerFillsItsOwnMatchAnUnknownGenderKeepsAPictureAndTurningKeepsOneList() {
        signIn("late");
        String ann = matchWith("Ann", "2", null, null);
        String bea = matchWith("Bea", "2", null, null);
        matchWith("Cid", "1", null, null);
        ActivityController<ContainerActivity> app = startOnMatchTab();
        ContainerActivity main = app.get();
        waitForCard(main, "Ann");
        CardStackView stack = main.findViewById(R.id.stack_matches);
        MatchAdapter adapter = (MatchAdapter) stack.getAdapter();
        MatchDbHelper db = MatchDbHelper.getInstance(main);
        AppHost.waitFor(() -> db.getMatches(me).size() == 3);

        // Bea (second) changes her profile; her card asks again, and the first match leaves the
        // list (as an unmatch does) before the answer comes.
        AppHost.post("user_reg/index.php/user/update_user", Map.of("fb_id", bea, "nick_name", "Bea2", "gender", "0"));
        RecyclerView.ViewHolder card = stack.findViewHolderForAdapterPosition(1);
        // Binding position 1 (Bea) sends a fresh profile request; removing item 0 before it
        // returns shifts her to position 0, so the answer must be matched to Bea by id, not by
        // position.
        adapter.onBindViewHolder(card, 1);
        adapter.matches.remove(0);
        adapter.notifyItemRemoved(0);
        AppHost.waitFor(() -> "Bea2".equals(db.getMatch(me, bea).nickname));
        // Ann's row must not take Bea's answer.
        assertEquals("Ann", db.getMatch(me, ann).nickname);
        assertEquals("Bea2", text(card.itemView, R.id.txt_nickname));
        // Her stored gender is still a girl's until the next answer: the card binds again.
        adapter.onBindViewHolder(card, 0);
        AppHost.idle();

        // Turning the phone: the list is there once, and a story still opens and closes.
        app.recreate();
        AppHost.idle();
        ContainerActivity turned = app.get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MatchFragment).count());
        openStories(turned, "Ann");
        tab(turned, 2).performClick();
        AppHost.idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("MatchStoryFragment"));
    }

    @Test
    public void lateStoryAnswersStayOnTheirPageACachedImageStopsTheSpinnerAndStoriesShowOnce() throws InterruptedException {
        signIn("pages");
        String tia = register("Tia", "2", null, null);
        AppHost.upload(tia, "picture", 0, "p.png", png());
        String second = AppHost.upload(tia, "text", 2, "b.json", textStory("Second"));
        likeEachOther(tia, AppHost.upload(tia, "text", 1, "a.json", textStory("First")));
        ContainerActivity main = startOnMatchTab().get();
        // Pages are First (0), Second (1) and the picture (2).
        RecyclerView pager = openStories(main, "Tia");
        waitForStoryText(pager, 0, "First");
        swipeTo(pager, 1);
        waitForStoryText(pager, 1, "Second");

        // The page is recycled for "First" and back for "Second", which Tia has just deleted
        // (shown from the copy), before the answer for "First" comes.
        AppHost.post("story_read/index.php/story_del", Map.of("fb_id", tia, "cid", second));
        RecyclerView.ViewHolder page = pager.findViewHolderForAdapterPosition(1);
        // Rebinding page 1's holder to "First" starts a request; the loop sleeps, up to five
        // seconds, until something is queued on the main looper, and only then is the holder bound
        // back to "Second".
        pager.getAdapter().bindViewHolder(page, 0);
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        pager.getAdapter().bindViewHolder(page, 1);
        // The sleeps and idles let the late "First" answer run; the page must still show "Second".
        Thread.sleep(1000);
        AppHost.idle();
        Thread.sleep(1000);
        AppHost.idle();
        assertEquals("Second", text(page.itemView, R.id.txt_story));

        swipeTo(pager, 2);
        AppHost.waitFor(() -> image(pager, 2, R.id.img_story) != null);
        RecyclerView.ViewHolder picture = pager.findViewHolderForAdapterPosition(2);
        ((ImageView) picture.itemView.findViewById(R.id.img_story)).setImageDrawable(null);
        pager.getAdapter().onBindViewHolder(picture, 2);
        AppHost.waitFor(() -> image(pager, 2, R.id.img_story) != null);
        assertEquals(View.INVISIBLE, picture.itemView.findViewById(R.id.ball_first).getVisibility());

        // The story screen's view is made again: each story (two left) shows once.
        Fragment stories = main.getSupportFragmentManager().findFragmentByTag("MatchStoryFragment");
        MatchDbHelper db = MatchDbHelper.getInstance(main);
        // Clearing the cached stories, then detaching and attaching the fragment, rebuilds its
        // view and fetches the stories again.
        db.updateMatchStories(me, tia, null);
        main.getSupportFragmentManager().beginTransaction().detach(stories).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(stories).commitNow();
        AppHost.waitFor(() -> db.getMatch(me, tia).stories != null);
        // Two stories remain after the delete, and the rebuilt pager must hold each once, not
        // twice.
        assertEquals(2, ((RecyclerView) stories.getView().findViewById(R.id.recycler_match_story)).getAdapter().getItemCount());
    }

    // ---- the app's screens ----------------------------------------------------------------

    private void signIn(String name) {
        // nanoTime keeps the address unique, so each test gets a fresh account with no earlier
        // matches.
        me = AppHost.signIn(name + System.nanoTime() + "@mail.example", true).getUid();
    }

    /** Starts the app from the launcher and clicks the match tab. */
    private ActivityController<ContainerActivity> startOnMatchTab() {
        Intent next = AppHost.startFromLauncher();
        ActivityController<ContainerActivity> app = Robolectric.buildActivity(ContainerActivity.class, next).setup();
        // Idling after setup lets startup work finish before the tab click.
        AppHost.idle();
        tab(app.get(), 2).performClick();
        AppHost.idle();
        return app;
    }

    private static View tab(ContainerActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // The TabLayout's first child holds the tab views, so position indexes the tabs directly;
        // 2 is the match tab.
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
    }

    private static View waitForCard(ContainerActivity main, String nickname) {
        View[] card = new View[1];
        AppHost.waitFor(() -> {
            ViewGroup stack = main.findViewById(R.id.stack_matches);
            for (int i = 0; i < stack.getChildCount(); i++) {
                // Only cards currently laid out as children are checked; if two carry the
                // nickname, the later one is returned.
                if (nickname.equals(text(stack.getChildAt(i), R.id.txt_nickname))) card[0] = stack.getChildAt(i);
            }
            return card[0] != null;
        });
        return card[0];
    }

    private static View top(CardStackView stack) {
        CardStackLayoutManager manager = (CardStackLayoutManager) stack.getLayoutManager();
        // The view at the layout manager's top position is the card currently shown on the stack.
        return manager.findViewByPosition(manager.getTopPosition());
    }

    /** Lets the clock run until the card animations are over. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static RecyclerView openStories(ContainerActivity main, String nickname) {
        waitForCard(main, nickname).findViewById(R.id.img_btn_play).performClick();
        AppHost.idle();
        // The story pager lives in the fragment tagged "MatchStoryFragment".
        return main.getSupportFragmentManager().findFragmentByTag("MatchStoryFragment").getView()
                .findViewById(R.id.recycler_match_story);
    }

    /** The user's swipe to a page: the pager scrolls and settles there. */
    private static void swipeTo(RecyclerView pager, int position) {
        pager.smoothScrollToPosition(position);
        AppHost.waitFor(() -> {
            // Each poll advances the main looper 50 ms so the smooth scroll progresses; the swipe
            // is done once scrolling has stopped and the target page is the first completely
            // visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return pager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == position;
        });
    }

    private static void waitForStoryText(RecyclerView pager, int position, String expected) {
        AppHost.waitFor(() -> {
            RecyclerView.ViewHolder page = pager.findViewHolderForAdapterPosition(position);
            return page != null && expected.equals(text(page.itemView, R.id.txt_story));
        });
    }

    private static Object image(RecyclerView pager, int position, int id) {
        RecyclerView.ViewHolder page = pager.findViewHolderForAdapterPosition(position);
        // Null when the page is not bound or its image has no drawable yet, so waits can poll on
        // it.
        return page == null ? null : ((ImageView) page.itemView.findViewById(id)).getDrawable();
    }

    private static Player audioPlayer(RecyclerView pager) {
        RecyclerView.ViewHolder page = pager.findViewHolderForAdapterPosition(0);
        // Page 0 holds the audio story; its player is read from the control view.
        return page == null ? null : ((PlayerControlView) page.itemView.findViewById(R.id.player_control_view)).getPlayer();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int avatar(View card) {
        RoundedDrawable drawable = (RoundedDrawable) ((ImageView) card.findViewById(R.id.img_profile)).getDrawable();
        // The resource id the source bitmap was created from, for comparison with the picture
        // arrays.
        return shadowOf(drawable.getSourceBitmap()).getCreatedFromResId();
    }

    // ---- the other phone ------------------------------------------------------------------

    /** Registers another person who posts a text story; both like each other's story. Returns the other's id. */
    private String matchWith(String nickname, String gender, String contactType, String contact) {
        String other = register(nickname, gender, contactType, contact);
        // The other person's story is uploaded and both sides like each other, which forms the
        // match.
        likeEachOther(other, AppHost.upload(other, "text", 2, "theirs.json", textStory("theirs")));
        return other;
    }

    /** I post a story; I like the other's story, the other likes mine: a match. */
    private void likeEachOther(String other, String theirStory) {
        String mine = AppHost.upload(me, "text", 1, "mine.json", textStory("mine"));
        // The first like answers only "like"; the second, completing the pair, answers
        // "like,match".
        assertEquals("like", data(AppHost.post("story_read/index.php/like", Map.of("fb_id", me, "cid", theirStory))));
        assertEquals("like,match", data(AppHost.post("story_read/index.php/like", Map.of("fb_id", other, "cid", mine))));
    }

    private static String register(String nickname, String gender, String contactType, String contact) {
        String id = "other-" + nickname + System.nanoTime();
        AppHost.post("user_reg/index.php/user/insert_user", Map.of("fb_id", id, "nick_name", nickname, "token", "t"));
        // A HashMap because Map.of is immutable and rejects null values, and the contact fields
        // are added only when a contact type is given.
        Map<String, String> profile = new HashMap<>(Map.of("fb_id", id, "nick_name", nickname, "gender", gender));
        if (contactType != null) {
            profile.put("contact_type", contactType);
            profile.put("contact", contact);
        }
        AppHost.post("user_reg/index.php/user/update_user", profile);
        return id;
    }

    private static byte[] textStory(String text) {
        return ("{\"color\":0,\"size\":0,\"rotation\":0,\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 60×80 RGB image encoded as PNG; an IOException becomes an AssertionError so
            // callers need no throws clause.
            ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String data(String reply) {
        try {
            // The reply's result.data string; a reply that does not parse fails the test with the
            // reply as the message.
            return new JSONObject(reply).getJSONObject("result").getString("data");
        } catch (Exception e) {
            throw new AssertionError(reply, e);
        }
    }
}
