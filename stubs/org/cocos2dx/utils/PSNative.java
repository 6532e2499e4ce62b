// Stand-in for the Cocos2d-x native helper: keeps the activity it is given.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNative {
    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
    }
}
