package com.seltedor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tencent.tmgp.glzp.BuildConfig;

/**
 * Guards a release build against a manifest edited to android:debuggable="true".
 */
public class DebuggerUtils {
    private static final String TAG = "DebuggerUtils";

    /**
     * In a release build (BuildConfig.DEBUG false), an app whose ApplicationInfo is flagged
     * debuggable ends its own process. A debug build is left alone.
     */
    public static void checkDebuggableInNotDebugModel(Context context) {
        if (BuildConfig.DEBUG) {
            return;
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.e(TAG, "release build is debuggable, ending the process");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
