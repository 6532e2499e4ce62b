/*
 * Connects the Lua game script to the WeChat OpenSDK for login, payment, sharing of web pages,
 * text, images, music, video and mini programs, launching a mini program and one-time subscribe
 * messages. A single lazily built instance holds the activity context, the IWXAPI handle, the app
 * id that handle was registered with, and integer Lua callback ids. The request methods post to
 * the UI thread, parse a JSON string into an SDK request, may re-register under another app id,
 * store the caller's Lua callback and then call sendReq. runLuaCallback and runPayCallback hand a
 * JSON string to the stored Lua function and reset its id to -1. Login instead carries its
 * callback inside the request state.
 */
package com.seltedor.utils.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.seltedor.utils.ToolUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tmgp.glzp.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinUtils {

    /**
     * Fallback app id. register uses it when given a null or empty id, and init, auth,
     * shareMiniProgram, launchMiniProgram and subscribe register with it directly. It is not
     * final, so init registers whatever value it holds at that moment.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * Created on the first init() call and then reused. Every getInstance() call passes through
     * init().
     */
    private static WeixinUtils instance = null;
    /**
     * Stays null until App yields a context. register() needs it because createWXAPI is given this
     * context, and all UI-thread work is posted through it.
     */
    private Cocos2dxActivity gameContext = null;

    /**
     * register() replaces this each time the app id changes, so a handle read earlier may belong
     * to the previous app id.
     */
    public IWXAPI wxAPI = null;// 微信 api
    /**
     * Both JSON strings go to Lua as they are, null included. They keep their value until the
     * matching clean method sets them to null, because the getters do not clear them.
     */
    public String fromWXReqJSON = null;
    public String launchMiniProgramJSON = null;
    /**
     * One shared slot, with -1 meaning empty, used by every share method and by launchMiniProgram
     * and subscribe. Each new request releases the id held here before storing its own, so only
     * the latest pending request can be answered through runLuaCallback.
     */
    public int shareCallback = -1;

    /**
     * Lua callback for the pending payment, -1 when there is none. setPayCallback releases an old
     * id only when it is above zero.
     */
    private int payCallback = -1; //支付回调

    /**
     * The app id the current wxAPI was created and registered with. register() compares against it
     * so it does not rebuild the handle for the same id.
     */
    private String m_currentAppId = null;

    /**
     * Because init() runs on each call, a context that was missing at first is looked up again
     * here until App returns one. The first success registers WX_APP_ID.
     */
    public static WeixinUtils getInstance() {
        init();

        return instance;
    }

    //初始化
    public static void init() {
        System.out.println("微信sdk初始化");

        if (null == instance) {
            instance = new WeixinUtils();
        }

        // If the context came back null, the next getInstance() tries again, and only then
        // registers: register() needs gameContext because createWXAPI is given it.
        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
            if (instance.gameContext != null) {
                instance.register(WeixinUtils.WX_APP_ID);
            }
        }
    }

    //微信登录
    public static void authWithAppId(final int lua_callback, final String appId) {
        System.out.println("=> authWithAppId:appId = " + appId);

        // Both guards only print. The Lua callback is neither run nor released, so the script gets
        // no answer when the SDK is not ready.
        if (getInstance().gameContext == null) {
            System.out.println("未初始化微信sdk");
        } else if (null == getInstance().wxAPI) {
            System.out.println("未初始化微信sdk");
        } else {

            getInstance().gameContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread. When WeChat is absent, only a Toast is shown and
                    // lua_callback is never invoked.
                    if (!getInstance().wxAPI.isWXAppInstalled()) {
                        Toast.makeText(WeixinUtils.getInstance().gameContext, "请先安装微信！", Toast.LENGTH_LONG).show();
                    } else {
                        // Switches the shared wxAPI to appId when it differs from the current one.
                        // That id stays registered for later calls until register sees another. A
                        // null or empty appId falls back to WX_APP_ID.
                        getInstance().register(appId);
                        try {
                            SendAuth.Req req = new SendAuth.Req();
                            JSONObject jsonRoot = new JSONObject();

                            //将lua回调设置在 state字段中
                            jsonRoot.put("callback", lua_callback);

                            req.scope = "snsapi_userinfo";
                            // The Lua callback id travels in state, which WeChat returns in the
                            // auth response, instead of in a field. For example, a callback id of
                            // 12 is sent as {"callback":12}. This way login does not touch
                            // shareCallback or payCallback.
                            req.state = jsonRoot.toString();
                            System.out.println("调起微信登录");
                            getInstance().wxAPI.sendReq(req);
                        } catch (Exception e) {
                            System.out.println("微信验证异常：" + e.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Login under the default app id. Because authWithAppId registers WX_APP_ID, any app id
     * switched in by an earlier call is replaced here.
     */
    public static void auth(final int lua_callback) {
        authWithAppId(lua_callback,WX_APP_ID);
    }

    //微信支付
    public static void pay(final String json, final int lua_callback) {
        // Same readiness guards as login. When either fails, no pay callback is stored and no
        // callback runs.
        if (getInstance().gameContext == null) {
            System.out.println("未初始化微信sdk");
        } else if (null == getInstance().wxAPI) {
            System.out.println("未初始化微信sdk");
        } else {

            // Stored before the UI-thread work. It stays set even when WeChat is missing. Any
            // earlier positive id is released.
            getInstance().setPayCallback(lua_callback);

            getInstance().gameContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (!getInstance().wxAPI.isWXAppInstalled()) {
                        Toast.makeText(WeixinUtils.getInstance().gameContext, "请先安装微信！", Toast.LENGTH_LONG).show();
                    } else {

                        System.out.println("微信支付json：" + json);
                        try {
                            JSONObject jsonRoot = new JSONObject(json);
                            // newAppId only chooses which app id the SDK handle is registered
                            // with. The app id placed in the request is read from the separate
                            // appid key below.
                            if(jsonRoot.has("newAppId")) {
                                getInstance().register(jsonRoot.getString("newAppId"));
                            }
                            PayReq req = new PayReq();
                            // getString throws if any of these keys is missing. The request is
                            // then not sent, and the pay callback gets {"errCode":-1}.
                            req.appId = jsonRoot.getString("appid");
                            req.partnerId = jsonRoot.getString("partnerid");
                            req.prepayId = jsonRoot.getString("prepayid");
                            req.nonceStr = jsonRoot.getString("noncestr");
                            req.timeStamp = jsonRoot.getString("timestamp");
                            req.packageValue = jsonRoot.getString("package");
                            req.sign = jsonRoot.getString("sign");
                            // A fixed extData value, sent with every pay request regardless of the
                            // JSON.
                            req.extData = "FastPay";
                            getInstance().wxAPI.sendReq(req);
                        } catch (Exception e) {
                            System.out.println("微信支付异常：" + e.toString());
                            // The error goes to whatever payCallback holds at that moment,
                            // normally the id stored just before this work was posted.
                            // runPayCallback then sets the slot to -1.
                            getInstance().runPayCallback("{\"errCode\":" + BaseResp.ErrCode.ERR_COMM + "}");
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the stored pay callback without sending any request. An earlier id above zero is
     * released first.
     */
    public static void addPayCallback(final int lua_callback) {
        getInstance().setPayCallback(lua_callback);
    }

    /**
     * Reads newAppId (optional), webpageUrl, title, description, thumbFile and scene. Missing
     * string keys become empty strings through optString, while a missing scene makes getString
     * throw, so nothing is sent.
     */
    public static void shareWeb(final String json, final int lua_callback) {
        System.out.println("微信网站分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Any exception from parsing onward is only printed. If it happens before the
                    // callback block, the earlier shareCallback stays in place and lua_callback is
                    // neither stored nor released.
                    JSONObject jsonRoot = new JSONObject(json);
                    if(jsonRoot.has("newAppId")) {
                        getInstance().register(jsonRoot.getString("newAppId"));
                    }
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = jsonRoot.optString("webpageUrl");
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = jsonRoot.optString("title");
                    msg.description = jsonRoot.optString("description");

                    // decodeFile returns null when the path is empty or the file cannot be
                    // decoded, as happens when the thumbFile key is missing.
                    Bitmap thumb = BitmapFactory.decodeFile(jsonRoot.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb,true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;

                    // The scene is matched ignoring case. "Timeline" selects the timeline,
                    // "SESSION" selects a chat session, and any other text, for example "fav",
                    // selects favorites.
                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    // Releases the Lua reference of an earlier request that never got its answer,
                    // so overwriting the slot does not leave that reference held.
                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    // The callback is stored before sendReq, so a response handled through
                    // runLuaCallback finds lua_callback already in place.
                    getInstance().wxAPI.sendReq(req);

                } catch (Exception e) {
                    System.out.println("微信网站分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Same path as shareWeb, but reads only newAppId, text and scene.
     */
    public static void shareText(final String json, final int lua_callback) {
        System.out.println("微信文本分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    if(jsonRoot.has("newAppId")) {
                        getInstance().register(jsonRoot.getString("newAppId"));
                    }
                    // 初始化一个 WXTextObject 对象
                    WXTextObject textObj = new WXTextObject();
                    textObj.text = jsonRoot.optString("text");

                    // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.description = textObj.text;

                    // 构造一个 Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("text"); // transaction 字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    // 调用 api 接口发送数据到微信
                    getInstance().wxAPI.sendReq(req);


                } catch (Exception e) {
                    System.out.println("微信文本分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Reads newAppId, filepath, scale and scene. The full image goes into the WXImageObject, and a
     * scaled, recompressed copy becomes the thumbnail.
     */
    public static void shareImage(final String json, final int lua_callback) {
        System.out.println("微信图片分享");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    if(jsonRoot.has("newAppId")) {
                        getInstance().register(jsonRoot.getString("newAppId"));
                    }
                    // 读取图片
                    FileInputStream in = new FileInputStream(jsonRoot.optString("filepath"));
                    // decodeStream returns null for an unreadable image. A null result makes the
                    // bitmap calls below throw, which ends the share in the catch.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();

                    // 初始化 WXImageObject 和 WXMediaMessage 对象
                    WXImageObject imgObj = new WXImageObject(bmp);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    // 设置缩略图
                    double scale = jsonRoot.getDouble("scale");
                    // The thumbnail size is the image size times scale, truncated: a 1080x1920
                    // image at scale 0.1 gives 108x192. A missing scale makes getDouble throw. A
                    // scale small enough to give a zero width or height makes createScaledBitmap
                    // throw. Both cases end in the catch.
                    Bitmap scaledBitmap = compressImage(Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale), (int)(bmp.getHeight()*scale), false));
                    // Recycled only after the scaled copy exists, because createScaledBitmap reads
                    // from it.
                    bmp.recycle();

                    msg.thumbData = Util.bmpToByteArray(scaledBitmap, true);


                    // 构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信图片分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Same flow as shareWeb, with a music object built from musicUrl and the same title,
     * description, thumbFile and scene keys.
     */
    public static void shareMusic(final String json, final int lua_callback) {
        System.out.println("微信音乐分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    if(jsonRoot.has("newAppId")) {
                        getInstance().register(jsonRoot.getString("newAppId"));
                    }

                    // 初始化一个 WXMusicObject，填写url
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = jsonRoot.optString("musicUrl");


                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = music;
                    msg.title = jsonRoot.optString("title");
                    msg.description = jsonRoot.optString("description");

                    Bitmap thumb = BitmapFactory.decodeFile(jsonRoot.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb,true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("music");
                    req.message = msg;

                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);

                } catch (Exception e) {
                    System.out.println("微信音乐分享异常: " + e.toString());
                }
            }
        });

    }

    /**
     * Same flow as shareWeb, with a video object built from videoUrl.
     */
    public static void shareVideo(final String json, final int lua_callback) {
        System.out.println("微信视频分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonRoot = new JSONObject(json);
                    if(jsonRoot.has("newAppId")) {
                        getInstance().register(jsonRoot.getString("newAppId"));
                    }

                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = jsonRoot.optString("videoUrl");

                    WXMediaMessage msg = new WXMediaMessage(video);
                    msg.title = jsonRoot.optString("title");
                    msg.description = jsonRoot.optString("description");

                    Bitmap thumb = BitmapFactory.decodeFile(jsonRoot.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("video");
                    req.message = msg;

                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信视频分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Always registers WX_APP_ID first and ignores newAppId, so a share made after switching to
     * another app id switches the handle back. Only JSONException is caught here. The callback
     * slot is handled as in the other shares.
     */
    public static void shareMiniProgram(final String json, final int lua_callback) {
        System.out.println("微信分享小程序");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().register(WeixinUtils.WX_APP_ID);

                try {
                    JSONObject jsonRoot = new JSONObject(json);

                    WXMiniProgramObject miniProgram = new WXMiniProgramObject();

                    miniProgram.webpageUrl = jsonRoot.optString("webpageUrl"); // 网页链接
                    miniProgram.userName = jsonRoot.optString("userName"); // 小程序原始 id
                    miniProgram.path = jsonRoot.optString("path"); // 小程序页面路径

                    // optInt yields 0 for a missing key, so release is the default. Values other
                    // than 0, 1 and 2 leave miniprogramType as the SDK object sets it.
                    int miniprogramType = jsonRoot.optInt("miniprogramType");
                    switch (miniprogramType) {
                        case 0:
                            miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版
                            break;

                        case 1:
                            miniProgram.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST; // 测试版
                            break;

                        case 2:
                            miniProgram.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW; // 体验版
                            break;

                        default:
                            break;
                    }

                    WXMediaMessage msg = new WXMediaMessage(miniProgram);
                    msg.title = jsonRoot.optString("title");
                    msg.description = jsonRoot.optString("description");

                    // The thumbnail is optional here. Without a thumbFile key, no thumbData is
                    // set.
                    if(jsonRoot.has("thumbFile")) {
                        Bitmap thumb = BitmapFactory.decodeFile(jsonRoot.optString("thumbFile"));
                        msg.thumbData = Util.bmpToByteArray(thumb, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("miniProgram");
                    req.message = msg;

                    String scene = jsonRoot.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if(scene.equalsIgnoreCase("session")){
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);
                } catch (JSONException e) {
                    System.out.println("微信分享小程序异常: " + e.toString());
                }

            }
        });
    }

    /**
     * Registers WX_APP_ID and builds a launch request from userName, path and miniprogramType. It
     * uses the same shareCallback slot, so launching releases and replaces a pending share
     * callback.
     */
    public static void launchMiniProgram(final String json, final int lua_callback) {
        System.out.println("微信拉起小程序");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().register(WeixinUtils.WX_APP_ID);

                try {
                    JSONObject jsonRoot = new JSONObject(json);

                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = jsonRoot.optString("userName"); // 小程序原始 id
                    req.path = jsonRoot.optString("path"); // 小程序页面路径

                    int miniprogramType = jsonRoot.optInt("miniprogramType");
                    switch (miniprogramType) {
                        case 0:
                            req.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版
                            break;

                        case 1:
                            req.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST; // 测试版
                            break;

                        case 2:
                            req.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW; // 体验版
                            break;

                        default:
                            break;
                    }

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信拉起小程序异常: " + e.toString());
                }

            }
        });
    }

    /**
     * Sends a one-time subscribe request. When the keys are absent, scene defaults to 0 and
     * templateId and reserved default to empty strings. It also stores its callback in the shared
     * shareCallback slot.
     */
    public static void subscribe(final String json, final int lua_callback) {
        System.out.println("一次性订阅消息");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().register(WeixinUtils.WX_APP_ID);

                try {
                    JSONObject jsonRoot = new JSONObject(json);

                    SubscribeMessage.Req req = new SubscribeMessage.Req();
                    req.scene = jsonRoot.optInt("scene");
                    req.templateID = jsonRoot.optString("templateId");
                    req.reserved = jsonRoot.optString("reserved");

                    if (getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
                        getInstance().shareCallback = -1;
                    }
                    getInstance().shareCallback = lua_callback;

                    getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信一次性订阅异常: " + e.toString());
                }

            }
        });
    }

    // 获取从微信传回来的json
    public static void getFromWXReqJSON(final int lua_callback) {

        // Passes the stored JSON, possibly null, to Lua without clearing it. Repeated calls return
        // the same value until cleanFromWXReqJSON runs.
        ToolUtils.getInstance().runLuaFunc(lua_callback, WeixinUtils.getInstance().fromWXReqJSON);
    }

    public static void cleanFromWXReqJSON() {
        WeixinUtils.getInstance().fromWXReqJSON = null;
    }

    public static void getLaunchMiniProgramJSON(final int lua_callback) {
        // Same pattern for launchMiniProgramJSON, which only cleanLaunchMiniProgramJSON clears.
        ToolUtils.getInstance().runLuaFunc(lua_callback, WeixinUtils.getInstance().launchMiniProgramJSON);
    }

    public static void cleanLaunchMiniProgramJSON() {
        WeixinUtils.getInstance().launchMiniProgramJSON = null;
    }

    // 微信构建transaction 标识（用于分享时唯一标识）
    private static String buildTransaction(final String type) {
        // The type prefix plus the current time in milliseconds: "img" at 12345 ms gives
        // "img12345". Two requests of the same type within one millisecond get the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 微信分享时压缩图片bitmap
    private static Bitmap compressImage(Bitmap bitmap) {
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality of the first pass. The loop lowers it by 10 on each pass.
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Size is checked in whole kilobytes by integer division, so an output of up to 33791
        // bytes counts as 32 and stops the loop. Quality never goes below 10, so a bitmap still
        // above 32 KB at quality 10 is returned at that size.
        while (baos.toByteArray().length / 1024 > 32 && options > 10) { // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            options -= 10;// 每次都减少10
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
        }

        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // Returns a new Bitmap decoded from the final JPEG bytes, with the same dimensions as the
        // input. The input bitmap is not recycled here.
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    public void setPayCallback(int lua_callback) {
        // Ids of zero or below are not released. The slot is then overwritten with the new id,
        // which may itself be -1.
        if (this.payCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(this.payCallback);
            this.payCallback = -1;
        }
        this.payCallback = lua_callback;
    }

    public int getPayCallback() {
        return this.payCallback;
    }

    /**
     * Passes whatever id is stored, -1 included, to runLuaFunc. It then clears the slot without
     * releasing the Lua function, so a later setPayCallback does not release it again.
     */
    public void runPayCallback(String json) {
        Log.i("WeixinUtils", "payCallback = " + this.payCallback);
        ToolUtils.getInstance().runLuaFunc(this.payCallback, json);
        this.payCallback = -1;
    }

    /**
     * Resolves the id first, then rebuilds wxAPI only when the id differs from m_currentAppId.
     * With "A" current, register("B") creates and registers a new handle, and a second
     * register("B") reuses it. gameContext must already be set, because createWXAPI takes it.
     */
    public void register(String appId) {
        Log.i("WeixinUtils", "=> appId = " + appId);
        if (appId == null || appId.isEmpty()) {
            appId = WeixinUtils.WX_APP_ID;
        }

        boolean needRegister = false;
        if (m_currentAppId == null) {
            m_currentAppId = appId;
            needRegister = true;
        } else {
            if (!m_currentAppId.equals(appId)) {
                m_currentAppId = appId;
                needRegister = true;
            }
        }
        if (needRegister) {
            Log.i("WeixinUtils", "=> register new appId = " + m_currentAppId);
            this.wxAPI = WXAPIFactory.createWXAPI(this.gameContext, m_currentAppId);
            this.wxAPI.registerApp(m_currentAppId);
        } else {
            Log.i("WeixinUtils", "=> use old appId = " + m_currentAppId);
        }
    }

    /**
     * Hands the result JSON to the function in shareCallback. It then sets the slot to -1 without
     * releasing it, so the next request does not release it again.
     */
    public void runLuaCallback(String json) {
        ToolUtils.getInstance().runLuaFunc(this.shareCallback, json);
        this.shareCallback = -1;
    }
}
