package com.calririo.calririo.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calririo.calririo.R;

/**
 * Fired by the reminder alarms that ContainerActivity schedules; posts the Notification carried
 * in the NOTIFICATION extra under the id in the NOTIFICATION_ID extra.
 */
public class CalririoNotificationReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // 0 is used when the extra is missing. A later notification with the same id replaces the
        // earlier one.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        // Since android Oreo a notification without a channel is not shown. The reminder is built
        // without one, so it is rebuilt on the app's default channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists only updates its name, so this can run on
            // every alarm.
            notificationManager.createNotificationChannel(channel);
            // recoverBuilder keeps the reminder's content and only adds the channel.
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setChannelId(channelId)
                    .build();
        }

        notificationManager.notify(id, notification);
    }
}
