// Stand-in for the cocos2d-x engine, which is not part of this project (see README.md).
package org.cocos2dx.lib;

import android.app.Activity;

/** Stand-in for the cocos2d-x engine's helper: keeps the running Cocos2dxActivity. */
public class Cocos2dxHelper {
    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
