package com.seltedor.webutils;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The object a page sees as window.zpjsBridge (WebUtils.addJavaScriptInterface). A page calls
 * zpjsBridge.callLua(name, msg), and the page's Lua callback gets {"name": name, "params": msg}.
 */
public class AndroidToJs {
    private static final String TAG = "AndroidToJs";

    private Activity m_activity = null;

    public AndroidToJs(Activity activity) {
        m_activity = activity;
    }

    /**
     * Called by the page on the WebView's own thread; handed on from the UI thread, where
     * WebUtils keeps the page's Lua callback.
     */
    @JavascriptInterface
    public void callLua(final String name, final String msg) {
        Log.i(TAG, "==>> callLua, name = " + name + ", msg = " + msg);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebUtils.getInstance().runLuaFunc(name, msg);
            }
        });
    }
}
