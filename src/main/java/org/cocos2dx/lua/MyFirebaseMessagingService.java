package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raltatec.slots.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Receives FCM messages and shows a notification, with a downloaded image when the message carries
 * one.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Picasso holds a Target only weakly. Keeping it in a field stops it being collected before
     * the image loads, which would leave no notification shown.
     */
    Target target = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Holyshit FCM From: " + remoteMessage.getFrom());
        String notifyData = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Holyshit FCM Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        String title, message;
        Uri pictureUrl = null;
        // JfsPushInfo is read only when a notification payload exists. Data-only messages get the
        // fixed title and text and an empty notifyData.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
            pictureUrl = remoteMessage.getNotification().getImageUrl();
            String tempNotifyData = remoteMessage.getData().get("JfsPushInfo");
            if (tempNotifyData != null){
                notifyData = tempNotifyData;
            }
        }
        else{
            title = "Jackpot Friends";
            message = "Welcome to Jackpot Friends!";
        }


        checkNotification(title, message, pictureUrl,notifyData);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        FCMUtil.saveToken(this, token);
        sendRegistrationToServer(token);
    }

    private void checkNotification(final String messageTitle, final String messageBody, Uri pictureUri, final String notifyData) {
        // Without an image the notification is shown at once.
        if (pictureUri == null){
            sendNotification(messageTitle, messageBody, null,notifyData);
            return;
        }
        final String bigTextureUrl = pictureUri.toString();
        // Both load success and failure end in sendNotification, so a message with an image URL
        // still shows a notification if the download fails.
        target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                sendNotification(messageTitle, messageBody, bitmap,notifyData);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                sendNotification(messageTitle, messageBody, null,notifyData);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso requires into(Target) to be called on the main thread, and this callback is not
        // on it. Each load goes into its own message's target, even if a later message replaced
        // the field.
        final Target messageTarget = target;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.get()
                        .load(bigTextureUrl)
                        .into(messageTarget);
            }
        });


    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     * @param bigTextBg background image for the custom layout, or null for the plain notification.
     * @param notifyData push payload passed on to AppActivity.
     */
    private void sendNotification(String messageTitle,String messageBody, Bitmap bigTextBg, String notifyData) {
        SharedPreferences sp = getSharedPreferences("NotifyID", Context.MODE_PRIVATE);
        // A persisted counter starts at 1 and increases per notification. It serves as both
        // request code and notification id, so notifications stack and each keeps its own tap
        // intent.
        int notifyId = sp.getInt("ID", 0) + 1;
        SharedPreferences.Editor editor = getSharedPreferences("NotifyID", Context.MODE_PRIVATE).edit();
        editor.putInt("ID", notifyId);
        editor.apply();
        Intent intent = new Intent(this, AppActivity.class);
        // CLEAR_TOP reuses an existing AppActivity and closes activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JfsPushInfo", notifyData);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.logo)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        // With an image, the custom layout is used both collapsed and expanded: pushBg holds the
        // image and pushIcon the launcher icon.
        if(bigTextBg!=null)
        {
            RemoteViews expandedView = new RemoteViews(getPackageName(),R.layout.push);
            expandedView.setImageViewBitmap(R.id.pushBg,bigTextBg);
            Bitmap logo = BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher);
            expandedView.setImageViewBitmap(R.id.pushIcon,logo);
            notificationBuilder.setCustomContentView(expandedView);
            notificationBuilder.setCustomBigContentView(expandedView);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    /**
     * Hook for sending the refreshed token to a server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
