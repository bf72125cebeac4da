/*
 * Runs the discussion tab end to end against the host's backend. Helpers post topic and comment
 * actions the way another phone would. Each test signs in, starts the app, opens tab 3 and reads
 * what the lists and the topic screen show, checking the backend's stored state where that
 * matters. Replies arrive asynchronously, so each wait goes through until, which steps the main
 * looper 100 ms and rechecks its condition inside AppHost.waitFor. rest instead gives a request
 * that shouldn't happen time to show. Screens the app starts are caught with started and rebuilt
 * from their intents, and their results go back through returnTo.
 */
package com.calririo.calririo.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.discussion.comment.SingleDiscussionActivity;
import com.calririo.calririo.settings.GeneralSettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The discussion tab: public topics, a topic with its comments, own topics, reports. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
    /**
     * Owner of topics and comments made "from another phone". System.nanoTime makes it different
     * in each test.
     */
    private String other;

    @Before
    public void setUp() {
        AppHost.start();
        other = "other" + System.nanoTime();
    }

    @Test
    public void publicTopicsSortRefreshPageAndOpen() throws Exception {
        List<String> ids = new ArrayList<>();
        // Twelve topics, Topic 1 created first. With newest first, the first page of ten runs from
        // Topic 12 down to Topic 3.
        for (int i = 1; i <= 12; i++) ids.add(createTopic(other, "Topic " + i));
        // Two reads of Topic 3 and a comment on Topic 5 give the other two sort orders a distinct
        // leader: sort 1 puts Topic 3 first, and sort 2 puts Topic 5 first.
        topic("readonetopic", "fb_id", other, "topic_id", ids.get(2));
        topic("readonetopic", "fb_id", other, "topic_id", ids.get(2));
        comment(ids.get(4), "First!");
        ContainerActivity main = openDiscussionTab(signInWithProfile("Noa"));
        main.findViewById(R.id.btn_public).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_public_discussion);
        until(() -> "Topic 12".equals(title(list, 0)));
        // Only the first page of ten is loaded.
        assertEquals(10, list.getAdapter().getItemCount());

        createTopic(other, "Topic 13");
        page(main, DiscussionPublicFragment.class).onRefresh();   // the pull-down gesture
        // Hits the end of the list while the refresh is still in flight. The list must still end
        // up headed by the new Topic 13.
        list.scrollBy(0, 100000);   // before the reply comes
        until(() -> "Topic 13".equals(title(list, 0)));

        Spinner sort = main.findViewById(R.id.sort_spinner);
        // The two-argument form selects as the spinner itself does, on its next layout; Robolectric's
        // setSelection(int) also calls the listener at once, which would load the first page twice.
        sort.setSelection(1, false);
        until(() -> "Topic 3".equals(title(list, 0)));
        // Gives any extra load time to arrive before the sort changes again.
        rest();
        sort.setSelection(2, false);
        until(() -> "Topic 5".equals(title(list, 0)));
        // Still ten items after two sort changes, so each change replaced the page rather than
        // adding to it.
        assertEquals(10, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = started(main, SingleDiscussionActivity.class);
        SingleDiscussionActivity single = Robolectric.buildActivity(SingleDiscussionActivity.class, open).setup().get();
        until(() -> single.findViewById(R.id.txt_title) != null);
        assertEquals("Topic 5", text(single, R.id.txt_title));
        assertEquals("Body 5", text(single, R.id.txt_body));
        // The comment posted before sign-in shows in the opened Topic 5.
        until(() -> comments(single).contains("First!"));

        list.scrollBy(0, 100000);
        // Scrolling to the end now loads the next page: 13 topics in all, 10 plus 3.
        until(() -> list.getAdapter().getItemCount() == 13);
    }

    @Test
    public void commentShowsAtOnceWithTheNickname() throws Exception {
        String id = createTopic(other, "Trip");
        SingleDiscussionActivity single = openPublicTopic("Trip");

        single.findViewById(R.id.btn_send_comment).performClick();
        // Sending with an empty box shows the write_comment toast. The backend check below finds
        // only one comment.
        assertEquals(single.getString(R.string.write_comment), ShadowToast.getTextOfLatestToast());

        TextView box = single.findViewById(R.id.edit_comment);
        box.setText("Nice trip");
        single.findViewById(R.id.btn_send_comment).performClick();
        settle();
        // The comment must show after the click and a single settle, without waiting on the
        // backend, and the box must be cleared.
        assertEquals(List.of("Nice trip"), comments(single));
        assertEquals("", box.getText().toString());
        // The backend must then hold exactly that one comment, carrying the nickname from
        // signInWithProfile.
        until(() -> readComments(id).length() == 1);
        JSONObject sent = readComments(id).getJSONObject(0);
        assertEquals("Nice trip", sent.getString("comment"));
        assertEquals("Noa", sent.getString("user_name"));
    }

    @Test
    public void newTopicAfterSettingsCarriesTheNicknameAndJoinsBothLists() throws Exception {
        // Signs up without a server profile, so the nickname has to come from saving the settings
        // screen.
        FirebaseUser me = AppHost.signIn(freshEmail(), true);
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, AppHost.startFromLauncher()).setup().get();
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class,
                started(main, GeneralSettingsActivity.class)).setup().get();
        KeyValueDbHelper values = KeyValueDbHelper.getInstance(main);
        // Waits until the settings screen's load has written STATUS to the local store before
        // filling the form.
        until(() -> values.getValue(me.getUid(), "STATUS") != null);
        ((TextView) settings.findViewById(R.id.edit_username)).setText("Noa");
        ((TextView) settings.findViewById(R.id.edit_age)).setText("25");
        settings.findViewById(R.id.radio_me_female).performClick();
        settings.findViewById(R.id.radio_target_male).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        // Saving must also set the display name on the auth user.
        until(() -> "Noa".equals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName()));

        // Tab index 3 is the discussion tab, as in openDiscussionTab.
        clickTab(main, 3);
        main.findViewById(R.id.btn_new_discussion).performClick();
        Intent request = started(main, NewDiscussionActivity.class);
        NewDiscussionActivity write = Robolectric.buildActivity(NewDiscussionActivity.class, request).setup().get();
        ((TextView) write.findViewById(R.id.edit_title)).setText("Best cafe?");
        write.findViewById(R.id.btn_post_topic).performClick();
        // A title without a body is refused with a toast.
        assertEquals(write.getString(R.string.write_something), ShadowToast.getTextOfLatestToast());
        ((TextView) write.findViewById(R.id.edit_body)).setText("Looking for a quiet one.");
        write.findViewById(R.id.btn_post_topic).performClick();
        until(write::isFinishing);
        // The write screen finished with a result. Delivering it to main must make the new topic
        // appear in the own list.
        returnTo(main, request, write);

        RecyclerView mine = main.findViewById(R.id.recycler_private_discussion);
        until(() -> "Best cafe?".equals(title(mine, 0)));
        assertEquals("Noa", ((TextView) mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_nickname)).getText().toString());
        main.findViewById(R.id.btn_public).performClick();
        RecyclerView all = main.findViewById(R.id.recycler_public_discussion);
        until(() -> "Best cafe?".equals(title(all, 0)));
        // Page 0 read as the other user shows that the stored row has the nickname and this
        // author's uid.
        JSONObject stored = topic("readtopic", "fb_id", other, "page_num", "0").getJSONArray("data").getJSONObject(0);
        assertEquals("Noa", stored.getString("user_name"));
        assertEquals(me.getUid(), stored.getString("user_id"));
    }

    @Test
    public void ownTopicMenuViewsEditsAndDeletes() throws Exception {
        FirebaseUser me = signInWithProfile("Noa");
        createTopic(me.getUid(), "Mine A");
        String b = createTopic(me.getUid(), "Mine B");
        ContainerActivity main = openDiscussionTab(me);
        RecyclerView mine = main.findViewById(R.id.recycler_private_discussion);
        // The own list shows newest first, so B comes before A.
        until(() -> "Mine B".equals(title(mine, 0)) && "Mine A".equals(title(mine, 1)));

        // menu opens the row's dialog. "View more" must start the topic screen with that topic's
        // id under "topicid".
        menu(mine, 0).findViewById(R.id.btn_view_more).performClick();
        Intent open = started(main, SingleDiscussionActivity.class);
        assertEquals(b, open.getStringExtra("topicid"));
        SingleDiscussionActivity single = Robolectric.buildActivity(SingleDiscussionActivity.class, open).setup().get();
        until(() -> single.findViewById(R.id.txt_title) != null);
        assertEquals("Mine B", text(single, R.id.txt_title));

        menu(mine, 0).findViewById(R.id.btn_edit).performClick();
        Intent request = started(main, NewDiscussionActivity.class);
        NewDiscussionActivity edit = Robolectric.buildActivity(NewDiscussionActivity.class, request).setup().get();
        // Editing reuses NewDiscussionActivity with the edit heading and the fields prefilled.
        assertEquals(edit.getString(R.string.edit_discussion), text(edit, R.id.txt_top_title));
        TextView title = edit.findViewById(R.id.edit_title);
        assertEquals("Mine B", title.getText().toString());
        title.setText("Mine B, edited");
        edit.findViewById(R.id.btn_post_topic).performClick();
        until(edit::isFinishing);
        returnTo(main, request, edit);
        until(() -> "Mine B, edited".equals(title(mine, 0)));
        assertEquals("Mine B, edited", myTopics(me).getJSONObject(0).getString("topic_title"));

        // Row 1 is "Mine A". Deleting it must leave only the edited B, both on screen and on the
        // server.
        menu(mine, 1).findViewById(R.id.btn_delete).performClick();
        until(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals("Mine B, edited", title(mine, 0));
        assertEquals(1, myTopics(me).length());
    }

    @Test
    public void authorDeletesFromInsideTheTopic() throws Exception {
        FirebaseUser me = signInWithProfile("Noa");
        createTopic(me.getUid(), "Mine");
        ContainerActivity main = openDiscussionTab(me);
        RecyclerView mine = main.findViewById(R.id.recycler_private_discussion);
        until(() -> "Mine".equals(title(mine, 0)));
        mine.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent request = started(main, SingleDiscussionActivity.class);
        SingleDiscussionActivity single = Robolectric.buildActivity(SingleDiscussionActivity.class, request).setup().get();
        until(() -> single.findViewById(R.id.btn_report) != null);

        single.findViewById(R.id.btn_report).performClick();
        settle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Inside the topic, the author's menu hides "view more" but still offers delete.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_view_more).getVisibility());
        menu.findViewById(R.id.btn_delete).performClick();
        // Delete finishes the topic screen at once. Its result, passed back to main, must empty
        // the own list.
        assertTrue(single.isFinishing());
        returnTo(main, request, single);
        until(() -> mine.getAdapter().getItemCount() == 0);
        assertEquals(0, myTopics(me).length());
    }

    @Test
    public void othersReportATopicAndSeeTheServersRefusal() throws Exception {
        String id = createTopic(other, "Spam");
        SingleDiscussionActivity single = openPublicTopic("Spam");

        single.findViewById(R.id.btn_report).performClick();
        settle();
        Dialog report = ShadowDialog.getLatestDialog();
        // radio_3 picks a reason. A report the server accepts closes the dialog.
        report.findViewById(R.id.radio_3).performClick();
        report.findViewById(R.id.btn_report).performClick();
        until(() -> !report.isShowing());

        // With the topic deleted on the server, a second report must get the server's refusal
        // toast while the dialog stays open.
        topic("deletetopic", "fb_id", other, "topic_id", id);
        single.findViewById(R.id.btn_report).performClick();
        settle();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_report).performClick();
        until(() -> "Not have topic data".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isShowing());
    }

    @Test
    public void aShortPageEndsPagingOfOwnTopicsAndComments() throws Exception {
        FirebaseUser me = signInWithProfile("Noa");
        // Twelve own topics, and twelve comments on the first one.
        String first = createTopic(me.getUid(), "Mine 1");
        for (int i = 2; i <= 12; i++) createTopic(me.getUid(), "Mine " + i);
        for (int i = 1; i <= 12; i++) comment(first, "Comment " + i);
        ContainerActivity main = openDiscussionTab(me);
        RecyclerView mine = main.findViewById(R.id.recycler_private_discussion);
        until(() -> "Mine 12".equals(title(mine, 0)));
        // A refresh, then a scroll to the end before its reply arrives. The list must still be
        // headed by Mine 12.
        page(main, DiscussionPrivateFragment.class).onRefresh();
        mine.scrollBy(0, 100000);   // before the reply comes
        until(() -> "Mine 12".equals(title(mine, 0)));
        mine.scrollBy(0, 100000);
        // The second page holds the remaining two, 12 in all. Being shorter than ten, it ends
        // paging.
        until(() -> mine.getAdapter().getItemCount() == 12);
        // Nine more topics on the server would fill another page. After the short page, scrolling
        // back up and down again must load nothing, so the count stays 12.
        for (int i = 13; i <= 21; i++) createTopic(me.getUid(), "Mine " + i);
        mine.scrollBy(0, -100000);
        mine.scrollBy(0, 100000);
        rest();
        assertEquals(12, mine.getAdapter().getItemCount());

        // Position 11 is the oldest row, Mine 1, the topic that has the comments.
        mine.findViewHolderForAdapterPosition(11).itemView.performClick();
        SingleDiscussionActivity single = Robolectric.buildActivity(SingleDiscussionActivity.class,
                started(main, SingleDiscussionActivity.class)).setup().get();
        ListView list = single.findViewById(R.id.list_comments);
        // 11 and 13 are the list's row counts after the first and second comment pages.
        until(() -> list.getCount() == 11);
        // Selecting row 10 reaches the end of the first page and loads the next one.
        list.setSelection(10);
        until(() -> list.getCount() == 13);
        // Nine more comments on the server, but after the short page, going to the top and back
        // down must load nothing: the count stays 13.
        for (int i = 13; i <= 21; i++) comment(first, "Comment " + i);
        list.setSelection(0);
        settle();
        list.setSelection(12);
        rest();
        assertEquals(13, list.getCount());
        // A refresh, then a finger drags the list down before the reply arrives. The list must
        // return to its first page of 11 rows.
        single.onRefresh();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 150; y <= 650; y += 100)   // a finger drags the list down before the reply comes
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 650, 0));
        until(() -> list.getCount() == 11);
    }

    @Test
    public void aTopicGoneFromTheServerIsToldAndNothingBreaks() throws Exception {
        String id = createTopic(other, "Gone");
        SingleDiscussionActivity single = openPublicTopic("Gone");
        topic("deletetopic", "fb_id", other, "topic_id", id);
        // A second screen for the same topic, built after the delete, so even its first load finds
        // nothing.
        SingleDiscussionActivity gone = Robolectric.buildActivity(SingleDiscussionActivity.class, single.getIntent()).setup().get();
        // Refreshing and sending on this screen must not throw. Nothing else is asserted about
        // them.
        gone.onRefresh();   // the pull-down, whether or not the topic's reply came
        until(() -> "Not have topic data".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) gone.findViewById(R.id.edit_comment)).setText("Hi");
        gone.findViewById(R.id.btn_send_comment).performClick();
        gone.onRefresh();

        // Clears toasts, so the wait below can only pass on the first screen's own send.
        ShadowToast.reset();
        TextView box = single.findViewById(R.id.edit_comment);
        box.setText("Nice");
        single.findViewById(R.id.btn_send_comment).performClick();
        // The screen opened before the delete must get the refusal toast, show no comment and keep
        // the typed text.
        until(() -> "Not have topic data".equals(ShadowToast.getTextOfLatestToast()) && comments(single).isEmpty());
        assertEquals("Nice", box.getText().toString());
    }

    // ---- the app's screens ----------------------------------------------------------------

    private static String freshEmail() {
        // nanoTime makes each address new, so each sign-in creates a fresh account.
        return "talk" + System.nanoTime() + "@mail.example";
    }

    /** A person who signed up before and whose profile (with this nickname) is on the server. */
    private static FirebaseUser signInWithProfile(String nickname) {
        FirebaseUser user = AppHost.signIn(freshEmail(), true);
        // The profile goes straight to the backend, so the app finds the nickname on its first
        // load.
        post("user_reg/index.php/user/update_user", "fb_id", user.getUid(), "nick_name", nickname,
                "age", "25", "gender", "1", "search_gender", "2");
        return user;
    }

    /** Starts the app from its launcher and opens the discussion tab (the mine page shows). */
    private static ContainerActivity openDiscussionTab(FirebaseUser user) {
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, AppHost.startFromLauncher()).setup().get();
        // Waiting for NICKNAME in the local store means the profile has arrived before the tab
        // opens.
        until(() -> KeyValueDbHelper.getInstance(main).getValue(user.getUid(), "NICKNAME") != null);
        clickTab(main, 3);
        return main;
    }

    /**
     * The tab strip's first child holds one view per tab. Clicking the view at position selects
     * that tab as a tap would.
     */
    private static void clickTab(ContainerActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        settle();
    }

    /**
     * Searches the discussion container's child fragments. The tab must already be open so those
     * fragments exist; otherwise this throws an AssertionError.
     */
    private static <T extends Fragment> T page(ContainerActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DiscussionContainerFragment)
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row menu of an own topic (UpdateDiscussionDialog). */
    /** Signs in with a profile, opens the public list and taps its newest topic, the one with this title. */
    private static SingleDiscussionActivity openPublicTopic(String title) {
        ContainerActivity main = openDiscussionTab(signInWithProfile("Noa"));
        main.findViewById(R.id.btn_public).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_public_discussion);
        // Waits until the given title heads the public list, that is, until it is the newest
        // topic.
        until(() -> title.equals(title(list, 0)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SingleDiscussionActivity single = Robolectric.buildActivity(SingleDiscussionActivity.class,
                started(main, SingleDiscussionActivity.class)).setup().get();
        until(() -> single.findViewById(R.id.txt_title) != null);
        return single;
    }

    private static Dialog menu(RecyclerView mine, int position) {
        // Taps the row's menu button. After a settle, the dialog it showed is the latest dialog.
        mine.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_btn_menu).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The next screen the app started of this type (others started meanwhile are skipped). */
    private static Intent started(Activity from, Class<?> type) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        until(() -> {
            // Each getNextStartedActivity call removes the intent it returns, so screens of other
            // types are dropped for good.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Hands the finished screen's result back to the one that asked for it, as the system does. */
    private static void returnTo(Activity main, Intent request, Activity finished) {
        // Passes on the result code and intent the finished screen set.
        shadowOf(main).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    private static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Null when the row isn't laid out, for example when it is scrolled off. A wait then keeps
        // polling instead of failing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.txt_title)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The comment texts the topic screen shows. */
    private static List<String> comments(SingleDiscussionActivity single) {
        ListView list = single.findViewById(R.id.list_comments);
        List<String> shown = new ArrayList<>();
        // Only laid-out child rows are read, so comments off screen are left out. Rows without a
        // txt_comment view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView comment = list.getChildAt(i).findViewById(R.id.txt_comment);
            if (comment != null) shown.add(comment.getText().toString());
        }
        return shown;
    }

    // ---- the looper and the backend ---------------------------------------------------------

    /** Runs the main looper with the clock moving, so posted work and layout passes happen. */
    private static void settle() {
        // Moves the looper clock forward 100 ms, running posted work and delayed callbacks that
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void until(BooleanSupplier condition) {
        // Each check settles first, so layout passes and posted callbacks catch up before the
        // condition is read.
        AppHost.waitFor(() -> {
            settle();
            return condition.getAsBoolean();
        });
    }

    /** Gives a request the app should not make time to arrive and be shown. */
    private static void rest() {
        // Thirty rounds of a 100 ms looper step and a 20 ms real sleep. That is 3 s of looper time
        // and about 0.6 s of wall time.
        for (int i = 0; i < 30; i++) {
            settle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the checked interrupt into an assertion failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static String post(String path, String... pairs) {
        Map<String, String> params = new HashMap<>();
        // Pairs alternate key and value. A repeated key keeps its last value, and an odd count
        // throws at the final key.
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return AppHost.post(path, params);
    }

    /** A topic action as another phone makes it; returns the reply's result. */
    private static JSONObject topic(String action, String... pairs) throws Exception {
        // A reply without a "result" object throws JSONException.
        return new JSONObject(post("topic/index.php/" + action, pairs)).getJSONObject("result");
    }

    private static String createTopic(String owner, String title) throws Exception {
        // The body is the title with "Topic" replaced by "Body", so "Topic 5" gets "Body 5"; other
        // titles are used unchanged as the body. Every topic is posted under the name "Mira".
        return topic("createtopic", "fb_id", owner, "topic_title", title, "topic_body",
                title.replace("Topic", "Body"), "user_name", "Mira").getString("data");
    }

    private void comment(String topicId, String text) throws Exception {
        // Each comment is posted by other under the name "Mira".
        topic("writecomment", "fb_id", other, "user_id", other, "user_name", "Mira", "comment", text, "topic_id", topicId);
    }

    private JSONArray readComments(String topicId) {
        try {
            // Reads only page 0.
            return topic("readcomment", "fb_id", other, "topic_id", topicId, "page_num", "0").getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray myTopics(FirebaseUser me) throws Exception {
        return topic("readmytopic", "fb_id", me.getUid(), "page_num", "0").getJSONArray("data");
    }
}
