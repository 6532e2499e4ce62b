/*
 * Builds Alipay share requests from JSON strings sent by Lua and hands them to the Alipay SDK.
 * Each static entry point makes sure the singleton and its activity exist, then moves the work
 * onto the Android UI thread, so it returns before anything is shared. On that thread it checks
 * that the Alipay app is installed and parses the JSON. It then builds a text, image or web-page
 * message, stores the caller's Lua function id and calls sendReq. Only one Lua function id is held
 * at a time: each send releases the one before it, and runLuaCallback fires the stored id once and
 * then drops it.
 */
package com.alipay.sdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.tencent.tmgp.glzp.App;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AliShareUtils {
    /**
     * Lazily created by init; every static method reaches the shared state through it.
     */
    private static AliShareUtils instance = null;

    /**
     * -1 means no Lua function is held. Any other value is a Lua function reference that this
     * class must release, either in runLuaCallback or when the next send replaces it.
     */
    private int shareCallback = -1;
    /**
     * Used as the context for the SDK and toasts, and to post work to the UI thread.
     */
    private Cocos2dxActivity gameContext = null;

    public static String APPID = "YOUR_ALIPAY_APP_ID";

    public static AliShareUtils getInstance() {
        AliShareUtils.init();
        return instance;
    }

    /**
     * The context is checked apart from the instance, so if App returned null earlier it is
     * fetched again on the next call.
     */
    private static void init() {
        if (instance == null) {
            instance = new AliShareUtils();
        }

        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
        }
    }

    /**
     * Delivers str to the stored Lua function, releases it and resets the id to -1. A second call
     * with no send in between does nothing. For example, after a send with id 7, the first call
     * runs function 7 and the second call is ignored.
     */
    public void runLuaCallback(String str) {
        if (this.shareCallback != -1) {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(this.shareCallback, str);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(this.shareCallback);
            this.shareCallback = -1;
        }
    }

    /**
     * Reads the keys "wepageUrl", "title", "desc", "thumbUrl" and "scene" from info. Missing keys
     * give empty strings or 0 through optString and optInt, so a partly filled JSON still sends.
     */
    public static void sendWebByUrl(final String info, final int apiFuncId) {
        AliShareUtils.init();
        System.out.println("AliShareUtils sendWebByUrl");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                // Creates an SDK handle for each share. When Alipay is missing the method stops
                // before the callback field is touched, so the callback held from an earlier share
                // stays stored.
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // Malformed JSON throws here and is caught below. Then nothing is sent and
                    // apiFuncId is not stored.
                    JSONObject jsonObj = new JSONObject(info);

                    String webpageUrl = jsonObj.optString("wepageUrl");

                    APWebPageObject webPage = new APWebPageObject();
                    webPage.webpageUrl = webpageUrl;

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = webPage;

                    String title = jsonObj.optString("title");
                    mediaMessage.title = title;

                    String desc = jsonObj.optString("desc");
                    mediaMessage.description = desc;

                    String thumbUrl = jsonObj.optString("thumbUrl");
                    mediaMessage.thumbUrl = thumbUrl;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    // The transaction is "WebShare" followed by the current time in milliseconds,
                    // which gives each request its own tag.
                    req.transaction = "WebShare" + System.currentTimeMillis();

                    // Only 1 passes through. Any other value, including a missing key (0) or 2,
                    // becomes scene 0.
                    int scene = jsonObj.optInt("scene");
                    if (scene == 1) {
                        req.scene = 1;
                    } else {
                        req.scene = 0;
                    }

                    // Releases the previous Lua function before it is overwritten, so its
                    // reference does not leak. If an earlier share has not reported back yet, its
                    // result would go to the newest callback.
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = apiFuncId;

                    // The id is stored before the request goes out, so it is already in place for
                    // runLuaCallback.
                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as sendWebByUrl. The only difference is the thumbnail, which is decoded from the
     * local file named by "thumbFile" instead of passed as a URL.
     */
    public static void sendWebByData(final String info, final int apiFuncId) {
        AliShareUtils.init();
        System.out.println("AliShareUtils sendWebByData");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(info);

                    String webpageUrl = jsonObj.optString("wepageUrl");

                    APWebPageObject webPage = new APWebPageObject();
                    webPage.webpageUrl = webpageUrl;

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = webPage;

                    String title = jsonObj.optString("title");
                    mediaMessage.title = title;

                    String desc = jsonObj.optString("desc");
                    mediaMessage.description = desc;

                    String thumbFile = jsonObj.optString("thumbFile");
                    // BitmapFactory.decodeFile returns null when the path cannot be opened or
                    // decoded. The decode happens at full size on the UI thread.
                    Bitmap bmp = BitmapFactory.decodeFile(thumbFile);
                    mediaMessage.setThumbImage(bmp);

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    req.transaction = "WebShare" + System.currentTimeMillis();

                    int scene = jsonObj.optInt("scene");
                    if (scene == 1) {
                        req.scene = 1;
                    } else {
                        req.scene = 0;
                    }

                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = apiFuncId;

                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shares the plain "text" value. The scene is fixed at 0 and no transaction tag is set.
     */
    public static void sendText(final String info, final int apiFuncId) {
        AliShareUtils.init();
        System.out.println("AliShareUtils sendText");

        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(info);
                    String text = jsonObj.optString("text");

                    // 初始化一个 APTextObject 对象
                    APTextObject textObj = new APTextObject();
                    textObj.text = text;

                    // 用 APTextObject 对象初始化一个 APMediaMessage 对象
                    APMediaMessage message = new APMediaMessage();
                    message.mediaObject = textObj;

                    // 构造一个Req
                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = message;
                    req.scene = 0;

                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }

                    instance.shareCallback = apiFuncId;
                    // 调用api接口发送数据到支付宝
                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shares a local image named by "filepath". The file's existence is checked first so the SDK
     * never gets a path that is missing.
     */
    public static void sendPhotoByData(final String info, final int apiFuncId) {
        AliShareUtils.init();
        System.out.println("AliShareUtils sendPhotoByData");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(info);
                    String imgLocalPath = jsonObj.optString("filepath");

                    File file = new File(imgLocalPath);
                    // A missing file shows a toast and returns before the callback field is
                    // touched. The earlier held callback, if any, stays.
                    if (!file.exists()) {
                        Toast.makeText(instance.gameContext, "图片不存在", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 初始化一个 APImageObject 对象
                    APImageObject imageObject = new APImageObject();
                    // Only the path is handed over; the SDK reads the image itself, not bytes
                    // built here.
                    imageObject.setImagePath(imgLocalPath);

                    // 用 APImageObject 对象初始化一个 APMediaMessage 对象
                    APMediaMessage message = new APMediaMessage();
                    message.mediaObject = imageObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = message;
                    // transaction字段用于唯一标识一个请求
                    req.transaction = "ImageShare" + System.currentTimeMillis();

                    // 调用api接口发送数据到支付宝
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }

                    instance.shareCallback = apiFuncId;
                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shares an image by the "imageUrl" value. The URL is passed to the SDK as is, with no check.
     */
    public static void sendPhotoByUrl(final String info, final int apiFuncId) {
        AliShareUtils.init();
        System.out.println("AliShareUtils sendPhotoByUrl");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(info);
                    String imgUrl = jsonObj.optString("imageUrl");

                    // 初始化一个 APImageObject 对象
                    APImageObject imageObject = new APImageObject();
                    imageObject.imageUrl = imgUrl;

                    // 用 APImageObject 对象初始化一个 APMediaMessage 对象
                    APMediaMessage message = new APMediaMessage();
                    message.mediaObject = imageObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = message;
                    // transaction字段用于唯一标识一个请求
                    req.transaction = "ImageShare" + System.currentTimeMillis();

                    // 调用api接口发送数据到支付宝
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }

                    instance.shareCallback = apiFuncId;
                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
