package org.cocos2dx.lua;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

public class FCMUtil {

    /**
     * Key in the default shared preferences. getFcmToken returns null until a token has been saved
     * (MyFirebaseMessagingService.onNewToken saves each new one).
     */
    private static final String FCM_TOKEN = "fcm_token";

    public static void saveToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FCM_TOKEN, token).apply();
    }

    public static String getFcmToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(FCM_TOKEN, null);
    }

    public static void subscribeToTopic() {
        // This device then receives messages sent to the "classic" topic.
        FirebaseMessaging.getInstance().subscribeToTopic("classic");
    }
}
