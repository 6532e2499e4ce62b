/*
 * Checks the web view ToolUtils lays over the game. displayWebView's x, y, width and height become
 * the view's left and top margins and its size, updateURL loads into it, and removeWebView
 * detaches and destroys it. Calls made in any order leave at most one view, inside one reused
 * layout. Each check runs idle() first so work queued on the main looper has finished.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tencent.tmgp.glzp.GlzpTestBase;

import org.junit.Test;

/** Job 13: a web view placed over the game, loaded and removed again. */
public class WebViewTest extends GlzpTestBase {
    /** The layout ToolUtils adds over the game. */
    private RelativeLayout layout() {
        ViewGroup content = glzp.findViewById(android.R.id.content);
        // This relies on the overlay layout being the content view's last child; anything added
        // above it later breaks the cast.
        return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void webViewIsPlacedLoadedAndRemoved() {
        ToolUtils.displayWebView(10, 20, 300, 400);
        ToolUtils.updateURL("https://example.com/notice");
        idle();
        RelativeLayout layout = layout();
        WebView web = (WebView) layout.getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(400, lp.height);
        assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        // Returning false from the client means links open inside the same view.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));

        ToolUtils.removeWebView();
        idle();
        assertEquals(0, layout.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /** A URL or a removal before any web view does nothing; a view is moved, not doubled; the layout is reused. */
    @Test
    public void callsOutOfOrderAreHarmless() {
        ToolUtils.updateURL("https://example.com/early");
        ToolUtils.removeWebView();
        ToolUtils.displayWebView(0, 0, 100, 100);
        ToolUtils.displayWebView(5, 6, 50, 60);
        idle();
        RelativeLayout layout = layout();
        assertEquals(1, layout.getChildCount());
        WebView web = (WebView) layout.getChildAt(0);
        assertEquals(6, ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);
        // A null last URL shows that the early updateURL was dropped, not kept for the view made
        // later.
        assertNull(shadowOf(web).getLastLoadedUrl());

        ToolUtils.removeWebView();
        ToolUtils.displayWebView(1, 2, 3, 4);
        idle();
        // After a removal the layout stays in place, and the next display puts a new WebView into
        // it.
        assertSame(layout, layout());
        assertNotSame(web, layout.getChildAt(0));
    }
}
