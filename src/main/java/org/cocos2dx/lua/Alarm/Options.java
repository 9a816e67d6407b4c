/*
 * Holds one notification request as a JSON object and reads each setting from it with a default.
 * parse stores the object and converts its "every" value into a repeat interval in milliseconds,
 * so parse must run before getRepeatInterval is used. The other getters read the stored object
 * again on every call.
 */
package org.cocos2dx.lua.Alarm;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings({"SameReturnValue", "RedundantSuppression", "unused", "BooleanMethodIsAlwaysInverted"})
public class Options {
    // Intent extra key under which the JSON text of these options is carried from scheduling to
    // TriggerReceiver.
    static final String EXTRA = "NOTIFICATION_OPTIONS";
    private final Context context;

    private JSONObject options = new JSONObject();
    // Repeat period in milliseconds, set only by parseInterval; 0 means a one-shot alarm.
    private long interval = 0;

    public Options(Context context){
        this.context = context;
    }

    public Options parse(JSONObject opts){
        options = opts;
        parseInterval();
        return this;
    }

    private void parseInterval(){
        String every = options.optString("every").toLowerCase();
        if (every.isEmpty()) {
            interval = 0;
        } else if (every.equals("second")) {
            interval = 1000;
        } else if (every.equals("minute")) {
            interval = 1000 * 60;
        } else if (every.equals("hour")) {
            interval = 1000 * 60 * 60;
        } else if (every.equals("day")) {
            interval = 1000 * 60 * 60 * 24;
        } else if (every.equals("week")) {
            interval = 1000 * 60 * 60 * 24 * 7;
        } else if (every.equals("month")) {
            // From here the product exceeds int range, so the 1000L literal keeps it in long: 31
            // days is 2,678,400,000 ms and 365 days is 31,536,000,000 ms, while a week,
            // 604,800,000 ms, still fits in int.
            interval = 1000L * 60 * 60 * 24 * 31;
        } else if (every.equals("year")) {
            interval = 1000L * 60 * 60 * 24 * 365;
        } else {
            try {
                // Any other value is read as a number of minutes, e.g. "15" gives 900,000 ms; text
                // that is not an integer leaves interval as it was, 0 for a new Options.
                interval = Integer.parseInt(every) * 60000L;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public Context getContext() {
        return context;
    }

    JSONObject getDict() {
        return options;
    }

    public long getRepeatInterval() {
        return interval;
    }

    public int getImmediatelyMask() {
        return options.optInt("immediatePush", 0);
    }
    public Integer getId() {
        return options.optInt("alarmID", 0);
    }

    public int getNotifyID(){
        return options.optInt("channelID", 0);
    }

    public Date getTriggerDate() {
        return new Date(getTriggerTime());
    }

    public long getTriggerTime() {
        long triggerTime = options.optLong("at", 0);
        // Never earlier than now: a missing or past "at" returns the current time.
        return Math.max(System.currentTimeMillis(), triggerTime);
    }

    public String getTitle() {
        String title = options.optString("title", "");
        if (title.isEmpty()) {
            title = context.getApplicationInfo()
                            .loadLabel(context.getPackageManager())
                            .toString();
        }
        return title;
    }

    public String getText() {
        return options.optString("text", "");
    }

    public String getRemoteTexture() {
        return options.optString("remoteTexture", "");
    }

    public String getRemoteBigTexture() {
        return options.optString("remoteBTexture", "");
    }

    public String getShowType() {
        return options.optString("showType", "Text");
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString(){
        return options.toString();
    }
}
