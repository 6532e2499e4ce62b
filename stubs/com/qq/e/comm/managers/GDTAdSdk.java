// Stand-in for the GDT ad SDK's start call: keeps the context and app id it is given.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static Context sContext = null;
    private static String sAppId = null;

    public static void init(Context context, String appId) {
        sContext = context;
        sAppId = appId;
    }
}
