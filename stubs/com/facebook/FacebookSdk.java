// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK: initialization. */
public final class FacebookSdk {
    private static boolean initialized;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
