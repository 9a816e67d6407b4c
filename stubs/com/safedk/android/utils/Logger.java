// Stand-in for SafeDK (see README.md).
package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's logger: it only logs. */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
