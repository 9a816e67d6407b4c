/*
 * Checks push handling: MyFirebaseMessagingService's notifications, its ids and the push info
 * attached to the tap intent, image pushes loaded by Picasso into a custom layout, and FCM token
 * storage. It also checks FBNotification, which builds its notification from a message's data
 * fields. Notifications are read back from the Robolectric notification manager by id.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.raltatec.slots.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class MyFirebaseMessagingServiceTest extends AppTestCase {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    private Context app;

    @Before
    public void service() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String extra(Notification notification, String key) {
        return notification.extras.getString(key);
    }

    private static String pushInfo(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("JfsPushInfo");
    }

    @Test
    public void notificationPayloadIsShownOnCountingIds() {
        // The id counter is kept in the "NotifyID" preferences. Starting it at 40 makes the next
        // two messages show as 41 and 42.
        app.getSharedPreferences("NotifyID", Context.MODE_PRIVATE).edit().putInt("ID", 40).apply();
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("JfsPushInfo", "{\"bonus\":1}")
                .setNotification("Free coins", "Collect them now", null).build());
        Notification shown = notifications.getNotification(41);
        assertEquals("Free coins", extra(shown, Notification.EXTRA_TITLE));
        assertEquals("Collect them now", extra(shown, Notification.EXTRA_TEXT));
        // The JfsPushInfo data travels on the notification's tap intent, unchanged.
        assertEquals("{\"bonus\":1}", pushInfo(shown));

        // A data-only message still shows a notification, using the default title and text. Its
        // tap intent carries an empty push info, not the data's value.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("JfsPushInfo", "{\"bonus\":2}").build());
        Notification dataOnly = notifications.getNotification(42);
        assertEquals("Jackpot Friends", extra(dataOnly, Notification.EXTRA_TITLE));
        assertEquals("Welcome to Jackpot Friends!", extra(dataOnly, Notification.EXTRA_TEXT));
        assertEquals("", pushInfo(dataOnly));
    }

    @Test
    public void imageLoadsIntoThePushLayoutAndAFailedLoadStillNotifies() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("sender")
                .setNotification("Jackpot", "Look", "file://" + picture("jackpot.png").getPath()).build());
        // The image is fetched by Picasso on background threads, so the test waits with idleUntil.
        idleUntil(() -> notifications.getNotification(1) != null);
        assertNotNull(notifications.getNotification(1).contentView);
        // A loaded image fills both the collapsed and the expanded custom views.
        assertNotNull(notifications.getNotification(1).bigContentView);

        service.onMessageReceived(new RemoteMessage.Builder("sender")
                .setNotification("Jackpot", "Look", "file:///missing.png").build());
        idleUntil(() -> notifications.getNotification(2) != null);
        // A failed image load still shows the notification, using the standard layout.
        assertNull(notifications.getNotification(2).contentView);
    }

    @Test
    public void newTokenCanBeReadBack() {
        // No token is stored until onNewToken saves one, which can then be read back through
        // FCMUtil.
        assertNull(FCMUtil.getFcmToken(app));
        service.onNewToken("token_1");
        assertEquals("token_1", FCMUtil.getFcmToken(app));
    }

    @Test
    public void fbNotificationShowsDataOnlyMessages() {
        FBNotification.getInstance().handlePush(app, new RemoteMessage.Builder("sender")
                .addData("title", "Gift").addData("body", "From Ann").build());
        // FBNotification always posts under id 123, so each push replaces the last one.
        Notification shown = notifications.getNotification(123);
        assertEquals("Gift", extra(shown, Notification.EXTRA_TITLE));
        assertEquals("From Ann", extra(shown, Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.logo, shown.getSmallIcon().getResId());
        // The channel named by the notification has been created with the system, as showing on a
        // channelled Android version requires.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        assertTrue(shown.contentIntent.isImmutable());

        // An empty message falls back to an empty title and "Hello !!!" as text.
        FBNotification.getInstance().handlePush(app, new RemoteMessage.Builder("sender").build());
        assertEquals("", extra(notifications.getNotification(123), Notification.EXTRA_TITLE));
        assertEquals("Hello !!!", extra(notifications.getNotification(123), Notification.EXTRA_TEXT));

        app.getSystemService(NotificationManager.class).cancelAll();
        // A message with only a notification payload and no data posts nothing, which the empty
        // manager shows after cancelAll.
        FBNotification.getInstance().handlePush(app, new RemoteMessage.Builder("sender")
                .setNotification("Gift", "From Ann", null).build());
        assertEquals(0, notifications.size());
    }
}
