// Stand-in for the QQ connect SDK's entry point: keeps the permission-granted switch. It starts no
// QQ activity, so no activity result is ever its own.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {
    private static boolean sPermissionGranted = false;

    public static void setIsPermissionGranted(boolean granted) {
        sPermissionGranted = granted;
    }

    // Returns whether the result was for QQ: never here, so the listener is not called.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }
}
