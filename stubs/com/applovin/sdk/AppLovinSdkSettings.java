// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin: the settings an SDK instance is built with. */
public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }

    /** The ad network is not here, so no extra parameter changes anything. */
    public void setExtraParameter(String key, String value) {
    }
}
