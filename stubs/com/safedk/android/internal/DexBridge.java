// Stand-in for SafeDK (see README.md).
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

/** Stand-in for SafeDK's start-up hook: it only logs. */
public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getClass().getName());
    }
}
