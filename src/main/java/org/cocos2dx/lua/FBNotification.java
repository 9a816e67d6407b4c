/*
 * Turns a Firebase push message into a status-bar notification that reopens AppActivity with the
 * message's data. The lazily created shared instance keeps no state. handlePush copies the data
 * payload into a Bundle. Only when the message has no notification payload does it build a
 * notification itself, from the "title" and "body" data entries. getBitmapRes decodes a drawable
 * resource into a Bitmap.
 */
package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.raltatec.slots.R;

import java.util.Map;
import java.util.Random;

public class FBNotification {

    private static FBNotification instance;

    public static FBNotification getInstance() {
        if (instance == null) {
            instance = new FBNotification();
        }
        return instance;
    }

    public void handlePush(Context context, RemoteMessage remoteMessage) {
        Bundle notify = new Bundle();

        // process extra data first
        for (Map.Entry<String, String> data : remoteMessage.getData().entrySet()) {
            notify.putString(data.getKey(), data.getValue());
        }

        // SINGLE_TOP delivers the extras to an AppActivity already at the top instead of starting
        // a second copy; NEW_TASK is required to start an activity from a non-activity context.
        Intent appIntent = new Intent(context, AppActivity.class).putExtra("NOTIFICATION_OPTIONS", notify);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // When the message carries a notification payload, it is only logged and nothing is posted
        // here.
        if (remoteMessage.getNotification() != null) {
            Log.d("FBNotification", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            String title = notify.getString("title");
            String body = notify.getString("body");
            String channelId = context.getString(R.string.default_notification_channel_id);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, channelId);
            nBuilder.setSmallIcon(R.mipmap.logo);
            nBuilder.setContentTitle(title == null ? "" : title);
            nBuilder.setContentText(body == null ? "Hello !!!" : body);
            nBuilder.setAutoCancel(true);
            nBuilder.setStyle(new NotificationCompat.BigTextStyle());
            nBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // A random request code together with CANCEL_CURRENT gives this push its own
            // PendingIntent, so extras from an older notification are not reused.
            PendingIntent intent = PendingIntent.getActivity(context, new Random().nextInt(), appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nBuilder.setContentIntent(intent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an id that already exists keeps the existing channel, so
                // this can run on every push.
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
            }
            // Because the id is fixed, each new push replaces the notification still on screen.
            int notifyId = 123;
            notificationManager.notify(notifyId, nBuilder.build());
        }
    }

    public Bitmap getBitmapRes(Context cxt, int drawableId) {
        return BitmapFactory.decodeResource(cxt.getResources(), drawableId);
    }
}
