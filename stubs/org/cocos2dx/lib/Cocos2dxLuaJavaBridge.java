// Stand-in for the Cocos2d-x Lua bridge: no Lua VM runs here, so each call is written to the log
// (tag "Cocos2dxLuaJavaBridge") with its function id and value, where the start and tests read it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    // Returns 0: no Lua function ran, so none answered.
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "releaseLuaFunction " + luaFunctionId);
        return 0;
    }
}
