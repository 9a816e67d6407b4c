/*
 * Schedules, cancels and posts local notifications. A JSON request enters through toPush, becomes
 * Options, and is either shown at once or registered with AlarmManager as a broadcast to
 * TriggerReceiver, which later calls sendNotification. The singleton holds the application Context
 * set by init, which must run before scheduling or cancelling because those paths read it from the
 * instance. Remote images for immediate pushes are fetched with Picasso, and sendNotification
 * picks a plain, big-picture or custom layout from the show type.
 */
package org.cocos2dx.lua.Alarm;

import android.app.AlarmManager;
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

import com.raltatec.slots.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XcyyAlarm {
    private static XcyyAlarm instance;
    /**
     * Application context, null until init runs; scheduling, checkNotification and cancelByID all
     * read it.
     */
    Context context = null;
    ArrayList<Target> targetList = new ArrayList<>();

    public static XcyyAlarm getInstance() {
        if(null == instance)
            instance = new XcyyAlarm();
        return  instance;
    }

    public void init() {
        context = Cocos2dxHelper.getActivity().getApplicationContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app is currently showing, each time init is called.
        notificationManager.cancelAll();
    }

    public void startLocalPushSchedule(JSONObject jsonObject) {
        final Options options = (new Options(context)).parse(jsonObject);

        // A positive "immediatePush" value bypasses AlarmManager entirely, so "at" and "every" are
        // ignored.
        if (options.getImmediatelyMask() > 0) { // mask>0 时立即推送
            immediatePush(options);

            Log.e("HolyShit", ":立即推送");

            return;
        }

        Integer id = options.getId();
        String id_string = id.toString();
        boolean isRepeat = options.getRepeatInterval() > 0;
        long triggerTime = options.getTriggerTime();

        // Using the id string as action and the same id as request code makes intents for
        // different alarm ids distinct; scheduling an id again replaces its previous PendingIntent
        // because of FLAG_CANCEL_CURRENT. The flags are separate bits, so adding them equals
        // OR-ing them.
        Intent intent = new Intent(context, TriggerReceiver.class)
                .setAction(id_string)
                .putExtra(Options.EXTRA, options.toString());

        PendingIntent pending
                = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT
                        + PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Options clamps the trigger time to now, so a past "at" starts the alarm right away; e.g.
        // every "day" then repeats each 86,400,000 ms from that start.
        if (isRepeat) {
            try {
                alarmManager.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        options.getRepeatInterval(),
                        pending
                );
            } catch (Exception e) {
                Log.e("HolyShit", "alarmManager.setRepeating catch Exception == " +  e.toString());
            }
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pending
                    );
                } catch (Exception e) {
                    Log.e("HolyShit", "alarmManager.set catch Exception == " +  e.toString());
                }
            } else {
                try {
                    alarmManager.set(
                            AlarmManager.RTC_WAKEUP,
                            triggerTime,
                            pending
                    );
                } catch (Exception e) {
                    Log.e("HolyShit", "alarmManager.set catch Exception == " +  e.toString());
                }
            }
        }
    }

    /**
     * Parses the request and schedules it on the Cocos2dx activity's UI thread. Text that is not
     * valid JSON is retried once after filterEmoji strips supplementary characters; if that also
     * fails the error is printed and nothing is scheduled.
     */
    public static void toPush(String someJson) {
        try {
            final JSONObject jsonObject = new JSONObject(someJson);
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getInstance().startLocalPushSchedule(jsonObject);
                }
            });
        } catch (JSONException ignore) {
            try {
                String filteredEmojiStr = filterEmoji(someJson);
                final JSONObject jsonObject = new JSONObject(filteredEmojiStr);
                Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().startLocalPushSchedule(jsonObject);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void immediatePush(Options options) {
        String title 	= options.getTitle();
        String text 	= options.getText();
        String showType = options.getShowType();
        String remoteTexture = options.getRemoteTexture();
        int channelID 	= options.getNotifyID();

        // Only the small remote image is passed on; the big one is never fetched here, so a
        // "Custom" push sent this way gets no expanded layout.
        checkNotification(title, text, showType, remoteTexture, channelID, options.toString());
    }

    public void checkNotification(final String messageTitle, final String messageBody, final String showType, final String url, final int channelID,
                                  final String notifyData) {
        // A null or empty URL posts a text-only notification at once.
        if (url == null || url.equals("")) {
            sendNotification(this.context, messageTitle, messageBody, showType, null, null, channelID, notifyData);
        }  else {
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    getInstance().targetList.remove(this);
                    sendNotification(context, messageTitle, messageBody, showType, bitmap, null, channelID, notifyData);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    getInstance().targetList.remove(this);
                    sendNotification(context, messageTitle, messageBody, showType, null, null, channelID, notifyData);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // keep a strong reference until it loads or fails, so Picasso's weakly held target is
            // not collected
            getInstance().targetList.add(target);
            // The Picasso load is started from the main looper; whichever callback runs removes
            // the target from targetList before posting.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(url).into(target);
                }
            });
        }
    }

    public static void sendNotification(Context context, String title, String text,
                                        String showType,
                                        Bitmap icon,
                                        Bitmap iconb,
                                        int id,
                                        String notifyData
    ) {

        // An id of 0 takes the next number from the "NotifyID" preferences, 101 on first use, then
        // 102 and so on, so such notifications never replace one another; a non-zero id replaces
        // any notification already shown with that id.
        if (id == 0) {

            id = context.getSharedPreferences("NotifyID", Context.MODE_PRIVATE).getInt("ID", 100) + 1;

            SharedPreferences.Editor editor = context.getSharedPreferences("NotifyID", Context.MODE_PRIVATE).edit();
            editor.putInt("ID", id);
            editor.apply();
        }


        Intent intent = new Intent(context, AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The options JSON reaches AppActivity under "JfsPushInfo"; CLEAR_TOP closes activities
        // above an existing AppActivity instead of stacking a new one.
        intent.putExtra("JfsPushInfo", notifyData);

        // The notification id as request code keeps each notification's PendingIntent separate, so
        // a later notification does not overwrite this one's extra; FLAG_ONE_SHOT lets it fire
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT + PendingIntent.FLAG_IMMUTABLE);

        String channelId = context.getString(R.string.default_notification_channel_id);
        String channelName = context.getString(R.string.default_notification_channel_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.logo)
                        .setLargeIcon(logo)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Without a bitmap, or with a show type other than "All" or "Custom", the notification
        // stays plain text. "All" shows the image as an expanded big picture; "Custom" puts it in
        // the collapsed custom layout and adds the expanded layout only when iconb is also
        // present.
        if (icon != null) {
            if (showType.equals("All")) {
                Bitmap logo1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

                notificationBuilder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .setBigContentTitle(title)
                                .setSummaryText(text)
                                .bigPicture(icon)
                                .bigLargeIcon(logo1)

                );
            } else if (showType.equals("Custom")) {

                RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.push);
                customView.setImageViewBitmap(R.id.pushBg, icon);
                notificationBuilder.setCustomContentView(customView);

                if (iconb != null) {
                    RemoteViews customViewb = new RemoteViews(context.getPackageName(), R.layout.pushbig);
                    customViewb.setImageViewBitmap(R.id.pushbigBg, iconb);
                    Bitmap logo1 = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    customViewb.setImageViewBitmap(R.id.pushbigIcon, logo1);
                    notificationBuilder.setCustomBigContentView(customViewb);
                }

            }
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; re-creating an existing channel leaves its
        // importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        notificationManager.notify(id /* ID of notification */, notificationBuilder.build());
    }
    public static boolean containsEmoji(String source) {
        int len = source.length();

        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);

            if (codePoint >= 0xD800 && codePoint <= 0xDBFF){
                if(i < source.length() - 1){
                    int codePointTest = ((codePoint-0xD800)*0x400)+(source.charAt(i+1)-0xDC00)+0x10000;
                    if(codePointTest>=0x1D000 && codePointTest<=0x1F9FF){
                        return  true;
                    }
                }
            } else if (codePoint >= 0x2100 && codePoint <= 0x27ff && codePoint != 0x263b) {
                return  true;
            } else if (codePoint >= 0x2B05 && codePoint <= 0x2b07) {
                return  true;
            } else if (codePoint >= 0x2934 && codePoint <= 0x2935) {
                return  true;
            } else if (codePoint >= 0x3297 && codePoint <= 0x3299) {
                return  true;
            } else if (codePoint == 0xa9 || codePoint == 0xae || codePoint == 0x303d || codePoint == 0x3030
                    || codePoint == 0x2b55 || codePoint == 0x2b1c || codePoint == 0x2b1b
                    || codePoint == 0x2b50|| codePoint==0x231a ) {
                return  true;
            } else if (source.length() > 1) {
                if (i < source.length() -1) {
                    char next = source.charAt(i+1);
                    if (next == 0x20e3 ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Keeps only units accepted by isKeptCharacter. Surrogates fall outside its ranges, so every
     * supplementary character, emoji included, is removed, while BMP symbols stay. If nothing is
     * removed, or nothing is accepted at all, the original string is returned.
     */
    public static String filterEmoji(String str) {
        if(str==null || str.equals("")) return str;
        int len = str.length();
        StringBuilder buf = null;
        for (int i = 0; i < len; i++) {
            char codePoint = str.charAt(i);
            if (isKeptCharacter(codePoint)) {
                if (buf == null) {
                    buf = new StringBuilder(str.length());
                }
                buf.append(codePoint);
            }
        }
        if (buf == null) {
            return str;
        } else {
            if (buf.length() == len) {
                return str;
            } else {
                return buf.toString();
            }
        }

    }

    /**
     * Expects a JSON array of alarm ids. An id that is not an integer fails only its own entry,
     * because cancelByID catches its errors, while text that is not a JSON array cancels nothing.
     */
    public static void clearLocalPushByIdList(String jsonStr) {
        try {
            JSONArray array= new JSONArray(jsonStr);
            for(int i=0;i<array.length();i++)
            {
                cancelByID(array.getString(i),false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private static void cancelByID(String ID,boolean isRepeat){
        try{
            // Rebuilds the intent with the same target, action and request code used by
            // startLocalPushSchedule; AlarmManager.cancel removes alarms whose intent matches by
            // filterEquals. If init has not run, instance or context is null, the exception is
            // caught and printed, and nothing is cancelled.
            Intent intent = new Intent(XcyyAlarm.instance.context,TriggerReceiver.class).setAction(ID);

            int id = Integer.parseInt(ID);

            PendingIntent pending = PendingIntent.getBroadcast(
                    XcyyAlarm.instance.context, id, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                            + PendingIntent.FLAG_IMMUTABLE);

            getAlarmMgr().cancel(pending);

        }catch(Exception e) {
            e.printStackTrace();

        }
    }

    private static AlarmManager getAlarmMgr() {
        // Reads the context from the singleton, so init must have run first.
        return (AlarmManager) XcyyAlarm.instance.context.getSystemService(Context.ALARM_SERVICE);

    }
    // Returns true for characters allowed to remain in the filtered string
    private static boolean isKeptCharacter(char codePoint) {
        // Keeps NUL, tab, line feed and carriage return plus 0x20–0xD7FF and 0xE000–0xFFFD; the
        // surrogate block 0xD800–0xDFFF, the other control codes, 0xFFFE and 0xFFFF are dropped.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
