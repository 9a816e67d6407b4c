// Stand-in for the cocos2d-x engine, which is not part of this project (see README.md).
package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x Lua bridge. The Lua scripts are not part of this project, so each
 * call to a Lua global function is logged on one line under the tag "LuaBridge".
 */
public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "LuaBridge";

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + " " + value);
        return 0;
    }
}
