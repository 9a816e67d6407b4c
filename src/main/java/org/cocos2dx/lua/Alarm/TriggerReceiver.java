/*
 * Handles the broadcast fired by a scheduled alarm. It rebuilds the options from the JSON text
 * stored in the intent, decides whether a repeating alarm should show now, and posts the
 * notification through XcyyAlarm.sendNotification, taking its images from local file paths.
 */
package org.cocos2dx.lua.Alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        String optionsString = extras.getString(Options.EXTRA);

        JSONObject opts = null;
        try {
            opts = new JSONObject(optionsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Options options = (new Options(context).parse(opts));

        // 如果是单次推送（repeat false， 直接推送）
        if(isFirstAlarmInFuture(options)) {
            return;
        }

        String title  		= options.getTitle();
        String text 		= options.getText();
        String showType 	= options.getShowType();
        String remoteTexture 	= options.getRemoteTexture();
        String remoteBTexture 	= options.getRemoteBigTexture();
        int channelID 		= options.getNotifyID();

        // decodeFile returns null for a path it cannot decode, an empty one included; both images
        // must decode, otherwise neither is passed and a plain notification is shown.
        Bitmap bitmap  = BitmapFactory.decodeFile(remoteTexture);
        Bitmap bitmapb = BitmapFactory.decodeFile(remoteBTexture);

        if (bitmap == null || bitmapb == null)
            XcyyAlarm.sendNotification(context, title, text, showType, null, null, channelID, options.toString());
        else
            XcyyAlarm.sendNotification(context, title, text, showType, bitmap, bitmapb, channelID, options.toString());
    }

    /**
     * Returns true, meaning skip, only for a repeating alarm whose hour and minute both differ
     * from the current ones; e.g. a 09:30 trigger is skipped at 14:45 but shown at 09:50 or 14:30.
     * getTriggerDate never returns a past time, so a trigger already passed becomes the current
     * time and its hour normally matches.
     */
    private Boolean isFirstAlarmInFuture(Options options) {
        boolean isRepeat = options.getRepeatInterval() > 0;
        if (!isRepeat)
            return false; // 单次推送，可能是将来的，可能是过去的。
        Calendar now = Calendar.getInstance();		// 当前时间
        Calendar alarm = Calendar.getInstance();
        Date date = options.getTriggerDate();		// alarm传入时间
        alarm.setTime(date);
        int alarmHour = alarm.get(Calendar.HOUR_OF_DAY);
        int alarmMinute = alarm.get(Calendar.MINUTE);

        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int nowMinute = now.get(Calendar.MINUTE);

        return !(nowHour == alarmHour || nowMinute == alarmMinute);
    }
}
