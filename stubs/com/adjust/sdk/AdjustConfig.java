// Stand-in for the Adjust SDK, whose servers can't be reached here (see README.md).
package com.adjust.sdk;

import android.content.Context;

/** Stand-in for the Adjust SDK: what Adjust is started with. */
public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;
    String fbAppId;
    OnAttributionChangedListener onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }
}
