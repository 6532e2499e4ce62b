// Stand-in for the Cocos2d-x network helper: keeps the activity it is given.
package org.cocos2dx.utils;

import android.app.Activity;

public class PSNetwork {
    private static Activity sActivity = null;

    public static void init(Activity activity) {
        sActivity = activity;
    }
}
