/*
 * Turns incoming Firebase Cloud Messaging messages into one system notification and stores each
 * new registration token. onMessageReceived chooses where the title, body and click action come
 * from: the notification payload or the data map. Both paths end in the four-string
 * sendNotification. That method builds an intent from the click action, wraps it in a back stack
 * and shows the notification on the default channel. Nothing is shown while no Firebase user is
 * signed in.
 */
package com.calririo.calririo.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;

import java.util.Map;

public class CalririoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    private FirebaseAuth mAuth;

    private void sendNotification(String title, String messageBody, String click_action,String action_destination) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if(user==null) return;

        // Casting the millisecond clock to int keeps only its low 32 bits, so the value may be
        // negative. Each call still gets a fresh request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier pending intent.
        int requestCode = (int) System.currentTimeMillis();

        PendingIntent pendingIntent;
        Intent notificationIntent;
        Log.d(TAG,"click_action: "+click_action);
        // The click action becomes the intent's action string, so the screen that opens is the one
        // whose intent filter declares that action. A null click action gives an intent with no
        // action.
        notificationIntent =new Intent(click_action);
        Log.d(TAG,"click_action: "+click_action);
        // A "Match" action carries only a marker extra. Every other action, or none, passes
        // action_destination as "topicid" to the opened screen.
        if("Match".equals(click_action))
            notificationIntent.putExtra("action","Match");
        else
            notificationIntent.putExtra("topicid",action_destination);


        Log.d(TAG,"action_destination: "+action_destination);
        // The target's declared parent activities go below it on the stack, so Back from the
        // opened screen goes to a parent instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        pendingIntent = stackBuilder.getPendingIntent(
                requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT
        );


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same channel id is used by the builder and by the channel created below, so the
        // notification lands on that channel on Android O and later.
        String CHANNEL_ID = getApplicationContext().getResources().getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setCategory(click_action)
                        .setAutoCancel(true)
                        .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
                        .setLights(Color.RED, 3000, 3000)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every notification is allowed.
            CharSequence name = getString(R.string.default_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The id is always 0, so each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(0 , notificationBuilder.build());

    }

    /**
     * Reads the four keys from the data map. A missing key gives null and is passed on as null.
     */
    private void sendNotification(Map<String,String> data) {
        Log.d(TAG,data.toString());

        String title = data.get("title");
        String messageBody = data.get("body");
        String click_action = data.get("click_action");
        String action_destination = data.get("action_destination");
        Log.d(TAG,"click_action: "+click_action);
        sendNotification(title,messageBody,click_action,action_destination);
    }
    @SuppressLint("LongLogTag")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG,"onMessageReceived");
        // With fewer than two data entries, for example only "action_destination", the text comes
        // from the notification payload. Two or more entries are treated as a full data message.
        if(remoteMessage.getData().size()<2) {
            String action_destination = remoteMessage.getData().get("action_destination");
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getClickAction(),action_destination);
        }
        else sendNotification(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG,token);
        // Stores the new token under the key "message_token", with "empty" as the first argument.
        KeyValueDbHelper.getInstance(getApplicationContext()).insertKey("empty","message_token",token);
    }

}
