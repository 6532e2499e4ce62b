/*
 * Stores string values by key through Hawk, building Hawk with the App context on the first put or
 * get; a null default makes get use Hawk's one-argument lookup instead.
 */
package com.seltedor.utils.permission;

import com.orhanobut.hawk.Hawk;
import com.tencent.tmgp.glzp.App;

public final class SimpleStorage {

    private static boolean s_isInit;

    public static void put(String key, String value) {
        init();
        Hawk.put(key, value);
    }

    public static String get(String key, String defaultValue) {
        init();
        return defaultValue != null ? Hawk.get(key, defaultValue) : Hawk.get(key);
    }

    private static void init() {
        if (!s_isInit) {
            s_isInit = true;
            Hawk.init(App.getInstance().getContext()).build();
        }
    }

}
