// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin: keeps whether the user gave consent. */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
