// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for AppLovin: the settings an SDK instance is built with. */
public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();

    public AppLovinSdkSettings(Context context) {
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
