/*
 * Drives WebUtils through its static calls and checks the WebView it builds. Robolectric's
 * ShadowWebView reports what was loaded, evaluated and cleared, and the base class's lua, lastLua
 * and released helpers read what reached Lua. Each UI call is followed by idle() so that work
 * queued on the main looper has run before anything is read. All three tests use the one WebView
 * that WebUtils.getInstance() keeps, so a later show in the same test loads into that same view.
 */
package com.seltedor.webutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebUtilsTest extends GlzpTestBase {
    /**
     * Shows a page with cache mode LOAD_NO_CACHE passed as a string, "ZPGame" (expected later as
     * the user-agent suffix), the given header JSON, Lua callback 5 and true, which leaves the
     * view VISIBLE.
     */
    private WebView show(String url, String header) {
        WebUtils.showWeb(url, String.valueOf(WebSettings.LOAD_NO_CACHE), "", "ZPGame", header, 5, true);
        idle();
        return WebUtils.getInstance().getWebView();
    }

    @Test
    public void pageWithBridgeReachesLua() throws Exception {
        // The header JSON is turned into the extra HTTP headers sent with the load, as a map of
        // "token" to "t1".
        WebView web = show("https://m.example.com/pay", "{\"token\":\"t1\"}");
        ShadowWebView page = shadowOf(web);
        assertEquals("https://m.example.com/pay", page.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("token", "t1"), page.getLastAdditionalHttpHeaders());
        assertTrue(web.getSettings().getUserAgentString().endsWith(";ZPGame"));
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Firing the client callbacks by hand acts as page events; each is expected to reach Lua
        // function 5 as one JSON event, in the order listed below.
        web.getWebViewClient().onPageStarted(web, "https://m.example.com/pay", null);
        web.getWebChromeClient().onReceivedTitle(web, "Pay");
        web.getWebViewClient().onPageFinished(web, "https://m.example.com/pay");
        web.getWebViewClient().onReceivedError(web, -2, "offline", "https://m.example.com/x");
        AndroidToJs bridge = (AndroidToJs) page.getJavascriptInterface("zpjsBridge");
        // The bridge is called from its own thread, as WebView's JavaScript thread would call it.
        // waitFor keeps draining the main looper until all five events are in, for 5 s at most.
        Thread jsThread = new Thread(() -> bridge.callLua("close", "done"));
        jsThread.start();
        jsThread.join();
        assertTrue(waitFor(() -> lua(5).size() == 5));
        assertEquals(Arrays.asList("{\"name\": \"pageStarted\", \"url\":\"https://m.example.com/pay\"}",
                "{\"name\": \"receivedTitle\", \"title\":\"Pay\"}",
                "{\"name\": \"pageFinished\", \"url\":\"https://m.example.com/pay\"}",
                "{\"name\": \"receivedError\", \"errorCode\":-2, \"description\": \"offline\", \"failingUrl\": \"https://m.example.com/x\"}",
                "{\"name\": \"close\", \"params\":\"done\"}"), lua(5));

        // Evaluating with id 6 sends the result to Lua 6 and then releases that id, while callback
        // 5 stays held.
        WebUtils.evalScriptWeb("document.title", 6);
        idle();
        assertEquals("document.title", page.getLastEvaluatedJavascript());
        // The shadow keeps the callback without running it, so the test hands it a JSON-quoted
        // result; Lua gets the string unchanged, quotes included.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Pay\"");
        assertEquals("\"Pay\"", lastLua(6));
        assertTrue(released(6));

        // Destroying releases callback 5, loads about:blank and hides the view.
        WebUtils.destroyWeb();
        idle();
        assertTrue(released(5));
        assertEquals("about:blank", page.getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void historyCacheAndVisibilityCalls() {
        // With no page shown yet, canGoBack still answers Lua 7, with false; this reply has a
        // space before the closing brace that the later true replies lack.
        WebUtils.canGoBack(7);
        assertEquals("{\"value\": false }", lastLua(7));
        WebView web = show("https://m.example.com/2", "");
        ShadowWebView page = shadowOf(web);
        // Two history entries make back and forward both report true to Lua 8 and 9.
        page.pushEntryToHistory("https://m.example.com/1");
        page.pushEntryToHistory("https://m.example.com/2");
        WebUtils.canGoBack(8);
        WebUtils.goBack();
        WebUtils.canGoForward(9);
        WebUtils.goForward();
        WebUtils.goBackOrForward(-1f);
        WebUtils.clearCache(true);
        WebUtils.clearHistory();
        WebUtils.clearFormData();
        WebUtils.invisible();
        idle();
        assertEquals("{\"value\": true}", lastLua(8));
        assertEquals("{\"value\": true}", lastLua(9));
        // goBack() and goBackOrForward(-1f) together account for the two back invocations, so a
        // step of -1 ends up as a goBack on the view.
        assertEquals(2, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals("https://m.example.com/1", web.getUrl());
        assertTrue(page.wasClearCacheCalled() && page.didClearCacheIncludeDiskFiles());
        assertTrue(page.wasClearHistoryCalled() && page.wasClearFormDataCalled());
        assertEquals(View.INVISIBLE, web.getVisibility());
        WebUtils.gone();
        idle();
        assertEquals(View.GONE, web.getVisibility());
        WebUtils.visible();
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void localPathsBadHeaderAndForeignLinks() {
        WebView web = show("assets/rule.html", "not json");
        assertEquals("file:///android_asset/rule.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getAllowFileAccessFromFileURLs());
        show("/data/local/a.html", "");
        assertEquals("file:///data/local/a.html", shadowOf(web).getLastLoadedUrl());
        // A header that fails to parse leaves the extra headers empty, but the page still loads.
        show("https://m.example.com/b", "{bad");
        assertEquals("https://m.example.com/b", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().isEmpty());
        // Passing false for the last argument leaves the reused view GONE.
        WebUtils.showWeb("https://m.example.com/d", "-1", "", "", "", 5, false);
        idle();
        assertEquals(View.GONE, web.getVisibility());

        // An https link stays inside the WebView (false); another scheme is handed to an
        // ACTION_VIEW intent and reported as handled (true).
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://m.example.com/c"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));
        Intent started = shadowOf(glzp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), started.getData());
        shadowOf(glzp.getApplication()).checkActivities(true); // no app takes the link: it is dropped
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
    }
}
