/*
 * Reads this app's own process memory use from ActivityManager and returns it as a JSONObject, or
 * null when no figures come back. The context comes from App's instance.
 */
package com.seltedor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.tencent.tmgp.glzp.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Memory figures of this app's own process.
 */
public class ProcessUtils {
    private static final String TAG = "ProcessUtils";

    /**
     * The memory figures that ActivityManager reports for this process's pid, in KB:
     * {"pid","totalPss","totalPrivateDirty","totalSharedDirty","dalvikPss","nativePss","otherPss"}.
     * Returns null when no figures are found for the pid.
     */
    public static JSONObject getAppProcessInfo() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) App.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getProcessMemoryInfo returns one MemoryInfo per pid, in the order asked, so asking for
        // this pid alone puts its figures at index 0.
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        // A null or empty array and a null first entry are all treated as no figures.
        if (infos == null || infos.length == 0 || infos[0] == null) {
            Log.w(TAG, "no memory info for pid " + pid);
            return null;
        }
        Debug.MemoryInfo info = infos[0];
        JSONObject json = new JSONObject();
        try {
            json.put("pid", pid);
            json.put("totalPss", info.getTotalPss());
            json.put("totalPrivateDirty", info.getTotalPrivateDirty());
            json.put("totalSharedDirty", info.getTotalSharedDirty());
            json.put("dalvikPss", info.dalvikPss);
            json.put("nativePss", info.nativePss);
            json.put("otherPss", info.otherPss);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
