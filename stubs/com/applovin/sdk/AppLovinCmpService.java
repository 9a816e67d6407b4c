// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AppLovin: the consent flow. No consent form can be shown here: the flow completes
 * without error, and the consent stays as AppLovinPrivacySettings holds it.
 */
public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    AppLovinCmpService() {
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }
}
