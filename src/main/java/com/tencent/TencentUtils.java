package com.tencent;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * The QQ SDK's listener for results handed back through Tencent.onActivityResultData (Glzp); it
 * logs each result.
 */
public class TencentUtils implements IUiListener {
    private static final String TAG = "TencentUtils";

    private static TencentUtils s_instance;

    public static TencentUtils getInstance() {
        if (s_instance == null) {
            s_instance = new TencentUtils();
        }
        return s_instance;
    }

    /**
     * Tells the QQ SDK that the player has agreed to its permissions.
     */
    public static void setIsPermissionGranted() {
        Tencent.setIsPermissionGranted(true);
    }

    @Override
    public void onComplete(Object response) {
        Log.i(TAG, "==>> QQ onComplete: " + response);
    }

    @Override
    public void onError(UiError error) {
        Log.e(TAG, "==>> QQ onError: code = " + error.errorCode + ", message = " + error.errorMessage
                + ", detail = " + error.errorDetail);
    }

    @Override
    public void onCancel() {
        Log.i(TAG, "==>> QQ onCancel");
    }

    @Override
    public void onWarning(int code) {
        Log.w(TAG, "==>> QQ onWarning: " + code);
    }
}
