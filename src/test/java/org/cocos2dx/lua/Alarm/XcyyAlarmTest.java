/*
 * Drives XcyyAlarm through its JSON entry point and reads the results from the Robolectric
 * notification and alarm managers. An immediate push is shown at once. Any other push is
 * scheduled, and fire replays its saved intent into TriggerReceiver to stand in for the alarm
 * going off, which is when that notification appears. Other tests cover how Options parses repeat
 * units and trigger times, how pushes are cleared by an id list, how emoji are detected and
 * stripped when JSON fails to parse, and pictures loaded by Picasso on background threads, which
 * the tests wait for with idleUntil.
 */
package org.cocos2dx.lua.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class XcyyAlarmTest extends AppTestCase {
    private static final long HOUR = 60 * 60 * 1000L;
    private Context app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void services() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * toPush posts its work to the main looper, so the idle is needed before the notification or
     * alarm exists.
     */
    private void push(JSONObject options) {
        XcyyAlarm.toPush(options.toString());
        idle();
    }

    /** The alarm goes off: its TriggerReceiver gets the intent it was scheduled with. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the Intent it was built with, so the receiver sees
        // exactly the extras XcyyAlarm scheduled.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new TriggerReceiver().onReceive(app, intent);
    }

    @Test
    public void immediatePushNotifiesNowOnFreshOrGivenIds() throws Exception {
        // With no channelID the push takes the next id from a counter that starts at 101. An
        // immediate push never registers an alarm.
        push(new JSONObject().put("immediatePush", 1).put("title", "Daily bonus").put("text", "Spin now"));
        Notification first = notifications.getNotification(101);
        assertEquals("Daily bonus", title(first));
        assertEquals("Spin now", text(first));
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A push with no title is shown with the default title, and the counter has moved on to
        // 102.
        push(new JSONObject().put("immediatePush", 1).put("text", "Again"));
        assertEquals("Jackpot Friends", title(notifications.getNotification(102)));

        // A given channelID is used as the notification id, so the second push replaces the first.
        // That leaves three notifications: 101, 102 and 5.
        push(new JSONObject().put("immediatePush", 1).put("channelID", 5).put("text", "One"));
        push(new JSONObject().put("immediatePush", 1).put("channelID", 5).put("text", "Two"));
        assertEquals("Two", text(notifications.getNotification(5)));
        assertEquals(3, notifications.size());
    }

    @Test
    public void scheduledPushFiresItsNotification() throws Exception {
        long at = System.currentTimeMillis() + 2 * HOUR;
        push(new JSONObject().put("alarmID", 7).put("at", at).put("title", "Tournament").put("text", "Starts now"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm keeps the exact "at" time, and an interval of 0 makes it a one-shot alarm.
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        assertEquals(0, notifications.size());

        fire(alarm);
        Notification shown = notifications.getNotification(101);
        assertEquals("Tournament", title(shown));
        assertEquals("Starts now", text(shown));
        // Without a showType the notification uses the standard layout and sets no custom content
        // view.
        assertNull(shown.contentView);
    }

    @Test
    public void firedAlarmShowsLocalPicturesWhenBothDecode() throws Exception {
        // Both picture keys take local file paths here, which are decoded at fire time rather than
        // fetched.
        JSONObject options = new JSONObject().put("alarmID", 8).put("showType", "Custom").put("text", "Big win")
                .put("remoteTexture", picture("small.png").getPath()).put("remoteBTexture", picture("big.png").getPath());
        push(options);
        fire(alarms.getNextScheduledAlarm());
        Notification custom = notifications.getNotification(101);
        assertNotNull(custom.contentView);
        assertNotNull(custom.bigContentView);

        // put changes the same options object, so only alarmID and the big picture differ. One
        // picture failing to decode is enough to fall back to the standard layout.
        push(options.put("alarmID", 9).put("remoteBTexture", "/missing.png"));
        fire(alarms.getNextScheduledAlarm());
        assertNull(notifications.getNotification(102).contentView);
    }

    @Test
    public void repeatingPushUsesItsIntervalAndIsShownOnlyOnItsHourOrMinute() throws Exception {
        push(new JSONObject().put("alarmID", 3).put("every", "day").put("text", "Come back"));
        ShadowAlarmManager.ScheduledAlarm now = alarms.getNextScheduledAlarm();
        // Intervals are in milliseconds, so "day" is 24 × 3,600,000 = 86,400,000.
        assertEquals(24 * HOUR, now.interval);
        // This push has no "at", so firing it now matches its own time and the notification is
        // shown.
        fire(now);
        assertEquals(1, notifications.size());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        later.add(Calendar.MINUTE, 7);
        // The hourly alarm is due 2 h 7 min from now. Firing it at the current time therefore
        // misses its minute by 7, and it is not shown.
        push(new JSONObject().put("alarmID", 4).put("every", "hour").put("at", later.getTimeInMillis()));
        fire(alarms.getNextScheduledAlarm());
        assertEquals(1, notifications.size());
    }

    @Test
    public void everyIsReadAsAUnitOrMinutes() throws Exception {
        // Units are matched without regard to case, as "Second" shows. A bare number means minutes
        // ("5" gives 300,000 ms). An empty string or an unknown word gives 0, meaning no repeat.
        String[] every = {"", "Second", "minute", "hour", "day", "week", "month", "year", "5", "often"};
        // "month" is counted as a fixed 31 days and "year" as a fixed 365 days.
        long[] interval = {0, 1000, 60000, HOUR, 24 * HOUR, 7 * 24 * HOUR, 31 * 24 * HOUR, 365 * 24 * HOUR, 300000, 0};
        for (int i = 0; i < every.length; i++) {
            Options options = new Options(app).parse(new JSONObject().put("every", every[i]));
            assertEquals(every[i], interval[i], options.getRepeatInterval());
        }
        // An "at" of 1 ms past the epoch lies in the past, and the parsed trigger time comes back
        // no earlier than a second before now.
        assertTrue(new Options(app).parse(new JSONObject().put("at", 1)).getTriggerTime() >= System.currentTimeMillis() - 1000);
    }

    @Test
    public void clearCancelsEachIdPastABadEntry() throws Exception {
        push(new JSONObject().put("alarmID", 7).put("at", System.currentTimeMillis() + HOUR));
        push(new JSONObject().put("alarmID", 8).put("at", System.currentTimeMillis() + HOUR));
        push(new JSONObject().put("alarmID", 9).put("at", System.currentTimeMillis() + HOUR));
        // Ids are accepted as strings or numbers. The unparseable entry is skipped without
        // stopping the loop, so 7 and 8 are cancelled and only 9 is left.
        XcyyAlarm.clearLocalPushByIdList("[\"7\",\"not a number\",8]");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Input that is not a JSON array cancels nothing and throws nothing.
        XcyyAlarm.clearLocalPushByIdList("not a list");
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void jsonThatFailsIsRetriedWithoutEmoji() {
        // The emoji after the string value makes the JSON invalid. The first parse fails, and the
        // retry with emoji removed parses and shows the push.
        XcyyAlarm.toPush("{\"immediatePush\":1,\"text\":\"Win\"\uD83D\uDE00}");
        idle();
        assertEquals("Win", text(notifications.getNotification(101)));
        // Truncated JSON still fails after the retry, so no notification is added and the count
        // stays at 1.
        XcyyAlarm.toPush("{\"immediatePush\":");
        idle();
        assertEquals(1, notifications.size());
    }

    @Test
    public void emojiRanges() {
        assertTrue(XcyyAlarm.containsEmoji("Big win \uD83D\uDE00"));
        assertTrue(XcyyAlarm.containsEmoji("\u2600"));
        assertTrue(XcyyAlarm.containsEmoji("\u00a9"));
        assertTrue(XcyyAlarm.containsEmoji("1\u20e3"));
        // containsEmoji does not report this symbol, while the sun symbol above counts.
        assertFalse(XcyyAlarm.containsEmoji("\u263b"));
        assertFalse(XcyyAlarm.containsEmoji("Plain text"));

        assertEquals("Big win !", XcyyAlarm.filterEmoji("Big win \uD83D\uDE00!"));
        // filterEmoji keeps the sun symbol even though containsEmoji reports it, so the two do not
        // check the same ranges.
        assertEquals("Sun \u2600", XcyyAlarm.filterEmoji("Sun \u2600"));
        String onlyEmoji = "\uD83D\uDE00";
        // When stripping would leave nothing, filterEmoji returns the original String instance
        // unchanged.
        assertSame(onlyEmoji, XcyyAlarm.filterEmoji(onlyEmoji));
    }

    @Test
    public void picturePushesFetchTheirPictureWithPicasso() throws Exception {
        String url = "file://" + picture("bonus.png").getPath();
        push(new JSONObject().put("immediatePush", 1).put("showType", "All").put("remoteTexture", url).put("text", "All"));
        // Picasso decodes on its own threads, so the notification only appears after waiting with
        // idleUntil.
        idleUntil(() -> notifications.getNotification(101) != null);
        // The "All" show type puts the fetched bitmap into the big-picture extra.
        assertNotNull(notifications.getNotification(101).extras.get(Notification.EXTRA_PICTURE));

        push(new JSONObject().put("immediatePush", 1).put("showType", "Custom").put("remoteTexture", url));
        idleUntil(() -> notifications.getNotification(102) != null);
        assertNotNull(notifications.getNotification(102).contentView);

        // A failed fetch still posts the notification, but without a picture.
        push(new JSONObject().put("immediatePush", 1).put("showType", "All").put("remoteTexture", "file:///missing.png"));
        idleUntil(() -> notifications.getNotification(103) != null);
        assertNull(notifications.getNotification(103).extras.get(Notification.EXTRA_PICTURE));
    }
}
