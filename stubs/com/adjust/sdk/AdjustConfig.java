// Stand-in for the Adjust SDK, whose servers can't be reached here (see README.md).
package com.adjust.sdk;

import android.content.Context;

/** Stand-in for the Adjust SDK: what Adjust is started with. */
public class AdjustConfig {
    OnAttributionChangedListener onAttributionChangedListener;

    /** Adjust's servers are not here, so the token and environment are not sent anywhere. */
    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setFbAppId(String fbAppId) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }
}
