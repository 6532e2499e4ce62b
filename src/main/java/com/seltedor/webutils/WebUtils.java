/*
 * Runs one embedded WebView over the game's Activity on behalf of Lua code. Static entry points
 * fetch the lazily built singleton and post their work to the UI thread, where the first show
 * creates, configures and attaches the view, and later shows reuse it. Page, progress and error
 * events go out as small JSON strings to a single Lua callback id held in m_luaFuncId, which each
 * show replaces and destroy releases on the GL thread. One-off queries such as canGoBack and
 * evalScript reply to a callback id passed with that call instead.
 */
package com.seltedor.webutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.seltedor.utils.ToolUtils;
import com.tencent.tmgp.glzp.App;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtils {
    /**
     * Created by the first show and kept afterwards; destroy blanks and hides it but does not
     * remove it, so later shows reuse the same view, clients and bridge.
     */
    private WebView m_webView = null;
    private Activity m_mainActivity = null;
    /**
     * Exposed to page scripts under the name zpjsBridge; built in init together with the activity
     * reference.
     */
    private AndroidToJs m_bridge = null;
    /**
     * Lua callback for page events; -1 means none is registered. Written by each show, read by
     * every WebViewClient and WebChromeClient handler, and reset by destroy after releasing it.
     */
    private int m_luaFuncId = -1;

    private static WebUtils s_instance;
    /**
     * Folder under the app cache directory used when show receives a blank cacheDir.
     */
    private static String APP_CACHE_DIRNAME = "web_cache";

    /**
     * Calls init every time, so a null activity reference is filled in once App can supply it,
     * even if earlier calls found none.
     */
    public static WebUtils getInstance()
    {
        init();
        return s_instance;
    }

    /**
     * strHeader must be JSON object text; each value is read with getString, so {"X-Id":7} becomes
     * the header X-Id: 7. An empty string skips parsing, and a JSONException is only logged,
     * leaving the map with whatever entries were added before it.
     */
    public static void showWeb(String url, String cacheType, String cacheDir, String UA, String strHeader, int funcId, boolean isVisible){
        Log.i("WebUtils", "==>> strHeader = " + strHeader);

        HashMap<String, String> header = new HashMap<String, String>();
        if (!strHeader.isEmpty()) {
            try {
                JSONObject object = new JSONObject(strHeader);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = object.getString(key);
                    header.put(key, value);
                    Log.i("WebUtils", "==>> key = " + key + ", value = " + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The headers only reach http and https loads; show loads local files without them.
        getInstance().show(url, cacheType, cacheDir, UA, header, funcId, isVisible);
    }

    public static void destroyWeb(){
        getInstance().destroy();
    }

    public static void evalScriptWeb(String name, int funcId){
        getInstance().evalScript(name, funcId);
    }

    /**
     * This and the following navigation and visibility helpers read m_webView inside the posted
     * Runnable, not when posting, so a view created by a show queued earlier on the UI thread is
     * already seen.
     */
    public static void goBack(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.goBack();
                }
            }
        });
    }

    public static void goForward(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.goForward();
                }
            }
        });
    }

    /**
     * The callback gets {"value": true} or {"value": false}; it also gets false when no view
     * exists yet, so it is called in both cases.
     */
    public static void canGoBack(final int callback){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    boolean ret = getInstance().m_webView.canGoBack();
                    ToolUtils.getInstance().runLuaFunc(callback, "{\"value\": " + ret + "}");
                }else {
                    ToolUtils.getInstance().runLuaFunc(callback, "{\"value\": false }");
                }
            }
        });
    }

    public static void canGoForward(final int callback){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    boolean ret = getInstance().m_webView.canGoForward();
                    ToolUtils.getInstance().runLuaFunc(callback, "{\"value\": " + ret + "}");
                }else {
                    ToolUtils.getInstance().runLuaFunc(callback, "{\"value\": false }");
                }

            }
        });
    }

    /**
     * The float is cast to int, which truncates toward zero: 2.7 moves two entries forward and
     * -1.5 moves one back.
     */
    public static void goBackOrForward(final float steps){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.goBackOrForward((int)steps);
                }
            }
        });
    }

    /**
     * The WebView cache is shared by the whole application, so when no view exists a throwaway
     * WebView on the application context is built only to clear it and is then destroyed.
     */
    public static void clearCache(final boolean includeDiskFiles){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.clearCache(includeDiskFiles);
                }else{
                    WebView webView = new WebView(getInstance().m_mainActivity.getApplicationContext());
                    webView.clearCache(includeDiskFiles);
                    webView.destroy();
                }
            }
        });
    }

    public static void clearHistory(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.clearHistory();
                }
            }
        });
    }

    public static void clearFormData(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.clearFormData();
                }
            }
        });
    }

    public static void visible(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public static void invisible(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public static void gone(){
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getInstance().m_webView != null) {
                    getInstance().m_webView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The two checks are separate so that a missing activity is retried on each call; the bridge
     * is rebuilt only when the activity reference was null, so it always wraps the current
     * activity.
     */
    public static void init() {
        if (s_instance == null) {
            s_instance = new WebUtils();
        }
        if (s_instance.m_mainActivity == null) {
            s_instance.m_mainActivity = App.getInstance().getContext();
            s_instance.m_bridge = new AndroidToJs(s_instance.m_mainActivity);
        }
    }



    /**
     * Must run after init has found an activity, since it posts straight to m_mainActivity; all
     * view work happens inside the UI-thread Runnable.
     */
    public void show(final String url, final String cacheType, final String cacheDir, final String UA, final HashMap<String, String> header, final int funcId, final boolean isVisible) {
        Log.i("WebUtils", "==>> show, url = " + url + ", cacheType = " + cacheType + ", cacheDir = " + cacheDir + ", funcId = " + funcId);
        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean isLocalFile = (!url.startsWith("http://")) && (!url.startsWith("https://"));
                // The previous callback id is overwritten here without being released.
                m_luaFuncId = funcId;

                // Only the first call attaches the view full-size to the activity content and
                // installs the clients and bridge. The user-agent suffix is applied only here, so
                // a UA passed to later shows is not used; with UA "game" the string becomes the
                // default agent followed by ";game".
                if (m_webView == null) {
                    LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);
                    m_webView = new ZPWebView(m_mainActivity.getApplicationContext());
                    m_mainActivity.addContentView(m_webView, webParams);

                    setWebViewClient();
                    setWebChromeClient();
                    addJavaScriptInterface();

                    WebSettings webSettings = m_webView.getSettings();
                    if (!"".equals(UA)) {
                        String userAgent = webSettings.getUserAgentString();
                        webSettings.setUserAgentString(userAgent + ";" + UA);
                    }
                }

                {
                    //WebSettings
                    WebSettings webSettings = m_webView.getSettings();
                    // These two flags are only ever turned on, so after one local page they stay
                    // on for every later page in this view.
                    if (isLocalFile) {
                        webSettings.setAllowFileAccessFromFileURLs(true);
                        webSettings.setAllowUniversalAccessFromFileURLs(true);
                    }

                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                    webSettings.setPluginState(WebSettings.PluginState.ON);

                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setSupportZoom(true); // 支持缩放
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    // cache
                    webSettings.setCacheMode(Integer.parseInt(cacheType));
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setDatabaseEnabled(true);
                    webSettings.setAppCacheEnabled(true);

                    // The trim is only used for the blank test: "" or "  " gives
                    // <cache>/web_cache, while "pages" gives <cache>/pages and a non-blank value
                    // is appended untrimmed.
                    String cacheDirPath = m_mainActivity.getCacheDir().getAbsolutePath() + "/" + ("".equals(cacheDir.trim())? APP_CACHE_DIRNAME : cacheDir);
                    webSettings.setAppCachePath(cacheDirPath);
                    Log.i("WebUtils", "==>> cacheDirPath = " + cacheDirPath);

                    webSettings.setAllowFileAccess(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setLoadsImagesAutomatically(true);
                    webSettings.setDefaultTextEncodingName("utf-8");

                    // Software layering is forced only on API 19 exactly, not on newer releases.
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        Log.i("WebUtils", "==>> run View.LAYER_TYPE_SOFTWARE");
                        m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE , null);
                    }

                    // setMixedContentMode exists only from API 21, hence the version guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }
                }

                //loadUrl
                if (isLocalFile) {
                    String newURL;
                    if (url.startsWith("assets/")) {
                        newURL = url.replaceFirst("assets/", "file:///android_asset/");
                    } else if (url.startsWith("/")) {
                        newURL = "file://" + url;
                    } else {
                        newURL = "file:///" + url;
                    }
                    Log.i("WebUtils", "==>> newURL: " + newURL);
                    m_webView.loadUrl(newURL);
                } else {
                    m_webView.loadUrl(url, header);
                }

                // a true flag shows the view
                if (isVisible)
                {
                    // Visibility is applied after loadUrl, so a page loaded while GONE still loads
                    // and still sends its events to Lua.
                    m_webView.setVisibility(View.VISIBLE);
                }else{
                    m_webView.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Requires the activity to be a Cocos2dxActivity, since the cast throws otherwise. The Lua
     * release runs on the GL thread and the blanking on the UI thread, with no ordering between
     * the two posts.
     */
    public void destroy() {
        Activity activity = getInstance().m_mainActivity;
        Cocos2dxActivity ca = (Cocos2dxActivity)activity;

        ca.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (m_luaFuncId != -1) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(m_luaFuncId);
                    m_luaFuncId = -1;
                }
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.loadUrl("about:blank");
                    m_webView.clearHistory();
                    m_webView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Both shouldOverrideUrlLoading overloads apply the same rule: the String form serves older
     * platforms and the WebResourceRequest form is called from API 24.
     */
    public void setWebViewClient(){
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("WebUtils","==>> shouldOverrideUrlLoading: url = " + url);
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // no app for the scheme: the link is dropped
                    try {
                        m_mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.i("WebUtils","==>> shouldOverrideUrlLoading: url = " + url);

                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///")) {
                    return super.shouldOverrideUrlLoading(view, request);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // no app for the scheme: the link is dropped
                    try {
                        m_mainActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"pageStarted\", \"url\":\""+url+"\"}");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"pageFinished\", \"url\":\""+url+"\"}");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"loadResource\", \"url\":\""+url+"\"}");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Unlike the SSL case below, this error message carries a numeric errorCode
                // alongside the description and failing URL.
                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"receivedError\", \"errorCode\":" + errorCode + ", \"description\": \""+ description + "\", \"failingUrl\": \"" + failingUrl + "\"}");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                // The load is cancelled and Lua gets the same receivedError name, but with only a
                // description built from SslError.toString() and no errorCode field.
                handler.cancel();
                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"receivedError\", \"description\": \""+ error.toString() + "\"}");
            }
        });
    }

    public void setWebChromeClient(){
        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Progress runs from 0 to 100 and is sent as a quoted string, for example
                // "progress":"45".
                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"progressChanged\", \"progress\":\""+ newProgress +"\"}");
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"receivedTitle\", \"title\":\""+title+"\"}");
            }

            // The alert, confirm and prompt overrides only defer to WebChromeClient's default
            // handling.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    public void addJavaScriptInterface(){
        // Pages reach m_bridge as the global zpjsBridge; from API 17 only its methods marked
        // @JavascriptInterface can be called from script.
        m_webView.addJavascriptInterface(m_bridge, "zpjsBridge");
    }

    /**
     * The result reaches funcId as evaluateJavascript's JSON-encoded value, for example "2" for
     * the script "1+1" or "\"hi\"" for a string. If no view exists, funcId is never called.
     */
    public void evalScript(final String script, final int funcId) {
        Activity activity = getInstance().m_mainActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.evaluateJavascript(script, new ValueCallback<String> ()
                    {
                        @Override
                        public void onReceiveValue(String value)
                        {
                            ToolUtils.getInstance().runLuaFunc(funcId, value);
                        }
                    });
                }
            }
        });
    }

    /**
     * With jsBridge "login" and msg "ok" the Lua callback receives {"name": "login",
     * "params":"ok"}; msg is always wrapped as a string value.
     */
    public void runLuaFunc(String jsBridge, String msg) {
        // forwards a JS bridge call to the registered Lua callback
        ToolUtils.getInstance().runLuaFuncNoRemove(m_luaFuncId, "{\"name\": \"" + jsBridge + "\", \"params\":\"" + msg + "\"}");

    }

    /**
     * Null until the first show has run on the UI thread.
     */
    public WebView getWebView()
    {
        return m_webView;
    }
}
