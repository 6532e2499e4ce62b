package com.seltedor.webutils;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that WebUtils.show places over the game.
 */
public class ZPWebView extends WebView {

    public ZPWebView(Context context) {
        super(context);
    }
}
