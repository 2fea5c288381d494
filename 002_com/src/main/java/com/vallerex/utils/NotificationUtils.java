/*
 * Builds NotificationCompat builders for two channels on top of a wrapped Context. On Android 8
 * and later, getNotificationBuild creates the matching high-importance channel, with no sound or
 * vibration, just before returning a builder bound to it. Earlier versions get a builder without a
 * channel. The NotificationManager is looked up once and cached. The builders set only title, text
 * and cancel behaviour, so the caller adds an icon and posts the notification.
 */
package com.vallerex.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {
    public NotificationManager manager;
    public static final String PRIMARY_CHANNEL = "channel_1";
    public static final String PRIMARY_NAME = "解码SDK运行";
    public static final String SECONDARY_CHANNEL = "chanel_2";
    public static final String SECONDARY_NAME = "消息通知";

    public NotificationUtils(Context base) {
        super(base);
    }


    private NotificationManager getManager() {
        if (manager == null) {
            // Looked up lazily on first use and reused by every later channel creation.
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createPrimaryNotificationChannel() {
        // Creating a channel whose id already exists with the same settings changes nothing, so
        // this can run before every primary builder.
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        // A null sound, together with disabled vibration, leaves lights as the channel's only
        // alert.
        notificationChannel.setSound(null,null);
        getManager().createNotificationChannel(notificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createSecondaryNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(SECONDARY_CHANNEL, SECONDARY_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setSound(null,null);
        getManager().createNotificationChannel(notificationChannel);

    }



    /**
     * 正在运行Channel
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationCompat.Builder getSDKRunningNotification(String title, String content) {
        // Auto-cancel is off, so the running notification stays after a tap; onlyAlertOnce is
        // false, so each update can alert again.
        return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false)
                .setChannelId(PRIMARY_CHANNEL)
                .setOnlyAlertOnce(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationCompat.Builder getSecondaryNotification(String title, String content) {
        // Secondary messages are dismissed when tapped.
        return new NotificationCompat.Builder(getApplicationContext(), SECONDARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);

    }


    private NotificationCompat.Builder getNotification25(String title, String content) {
        // The constructor without a channel id is used only below Android 8, where channels do not
        // exist.
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
    }


    public NotificationCompat.Builder getNotificationBuild(String title, String content, String channelId) {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The match ignores case; any other id, null included, goes to the secondary channel.
            if (PRIMARY_CHANNEL.equalsIgnoreCase(channelId)) {
                createPrimaryNotificationChannel();
                builder = getSDKRunningNotification(title, content);
            } else {
                createSecondaryNotificationChannel();
                builder = getSecondaryNotification(title, content);
            }
            return builder;
        } else {
            return getNotification25(title, content);
        }
    }

}
