/*
 * Drives the push service under Robolectric with hand-built messages and checks both the posted
 * notification and where tapping it leads. Each test builds a message bundle and passes it to
 * receive, which runs the service, asserts exactly one notification with the expected title and
 * text, and returns the last intent of its pending intent. resolve then maps that intent to an
 * activity through the manifest, and some tests start that activity to check the screen it opens.
 * setUp starts the test host and signs in a fresh random account before every test.
 */
package com.calririo.calririo.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.calririo.calririo.AppHost;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.discussion.comment.SingleDiscussionActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the FCM host hands the service a message; the notification shows it and opens the screen its action names. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.start();
        // A new random address for each test keeps accounts from earlier tests out of the way.
        AppHost.signIn(UUID.randomUUID() + "@mail.example", true);
    }

    @Test
    public void dataMessageWithActionMatchOpensTheMatchTab() {
        // A data-only message: title, body and action are plain keys with no notification part, so
        // the service has to build the notification from the data itself.
        Bundle data = new Bundle();
        data.putString("title", "It's a match");
        data.putString("body", "Someone liked you back.");
        data.putString("click_action", "Match");
        data.putString("action_destination", "");
        Intent opens = receive(data, "It's a match", "Someone liked you back.");

        assertEquals(ContainerActivity.class.getName(), resolve(opens));
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class, opens).setup().get();
        // The "Match" action must select page index 2 of the main pager, not just open the main
        // screen.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.app_container)).getCurrentItem());
    }

    @Test
    public void notificationMessageCarriesTheTopicToTheDiscussion() throws Exception {
        Map<String, String> topic = new HashMap<>();
        topic.put("fb_id", UUID.randomUUID().toString());
        topic.put("topic_title", "Weekend plans");
        topic.put("topic_body", "Where do you go?");
        topic.put("user_name", "Ida");
        // The topic is created on the backend first so the discussion screen has real content to
        // load; the new id is read from result.data of the reply.
        String id = new JSONObject(AppHost.post("topic/index.php/createtopic", topic)).getJSONObject("result").getString("data");

        Bundle message = new Bundle();
        // Keys under the gcm.n. prefix form the notification part that RemoteMessage reads, while
        // action_destination stays in the data and carries the topic id.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New comment");
        message.putString("gcm.n.body", "Ida answered your topic.");
        message.putString("gcm.n.click_action", "Discussion");
        message.putString("action_destination", id);
        Intent opens = receive(message, "New comment", "Ida answered your topic.");

        assertEquals(id, opens.getStringExtra("topicid"));
        assertEquals(SingleDiscussionActivity.class.getName(), resolve(opens));
        Activity topicScreen = Robolectric.buildActivity(SingleDiscussionActivity.class, opens).setup().get();
        // The title arrives from the backend asynchronously, so waitFor polls until the view shows
        // the created topic's title.
        AppHost.waitFor(() -> {
            TextView title = topicScreen.findViewById(R.id.txt_title);
            return title != null && title.getText().toString().equals("Weekend plans");
        });
    }

    @Test
    public void notificationMessageWithoutClickActionOrDataStillShows() {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "New stories are waiting.");
        // Only the notification count and text are checked here; the returned intent is ignored
        // because there is no action to route.
        receive(message, "Hello", "New stories are waiting.");
    }

    /** Hands the message to the service as FCM would; checks the posted text and returns the intent it opens. */
    private Intent receive(Bundle message, String title, String body) {
        // setupService runs the service through its creation lifecycle before the message is
        // delivered.
        Robolectric.setupService(CalririoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, so a message that posts twice or not at all fails
        // here.
        assertEquals(1, posted.size());
        assertEquals(title, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent[] stack = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        // The last saved intent is the one that opens; any earlier ones in the array form the back
        // stack beneath it.
        return stack[stack.length - 1];
    }

    /** The activity the system would open for the notification's intent, by the manifest's intent filters. */
    private String resolve(Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // With no matching intent filter resolveActivity returns null, and the test then fails
        // here with a NullPointerException.
        return info.activityInfo.name;
    }
}
