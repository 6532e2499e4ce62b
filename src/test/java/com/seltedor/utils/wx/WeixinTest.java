/*
 * Runs the game's WeChat calls through the real OpenSDK against a WeChat package installed in
 * Robolectric's package manager. installWeChat gives that package the signature the SDK checks,
 * pay metadata, and a content provider that records queries. Outgoing requests are read back from
 * the next started activity with sent() and parsed into the SDK's request types. fromWeChat
 * serializes WeChat's answers to a bundle and sends them through MMessageActV2 into
 * WXEntryActivity or WXPayEntryActivity. Results are checked on Lua callbacks, toasts and the JSON
 * that WeixinUtils holds.
 */
package com.seltedor.utils.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.tmgp.glzp.GlzpTestBase;
import com.tencent.tmgp.glzp.wxapi.WXEntryActivity;
import com.tencent.tmgp.glzp.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** WeChat jobs over the real OpenSDK, with a WeChat app installed that bears WeChat's signature. */
public class WeixinTest extends GlzpTestBase {
    /** WeChat's provider: the OpenSDK asks it for mini programs and subscriptions. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates and the test share one list. It
         * is cleared in installWeChat so each test sees only its own queries. Each entry is the
         * URI's last segment followed by the query args.
         */
        static final List<String> asked = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            asked.add(u.getLastPathSegment() + Arrays.toString(args));
            // No cursor is returned; the tests only need the query recorded.
            return null;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept so weChatMissing can remove the WeChat package installed here.
     */
    private ShadowPackageManager pm;

    @Before
    public void installWeChat() throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // WeChat's public certificate, as the OpenSDK checks it
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // getDeclaredField fails setup if the SDK drops or renames the field, and get(null) reads
        // its static value.
        sig.setAccessible(true);
        wx.signatures = new Signature[] {new Signature((String) sig.get(null))};
        pm = shadowOf(glzp.getPackageManager());
        pm.installPackage(wx);
        // no INTERNET grant: the OpenSDK's share-rule check then makes no HTTP request
        pm.getInternalMutablePackageInfo(glzp.getPackageName()).requestedPermissions = null;
        WeChatProvider.asked.clear();
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        // a missing file decodes to null, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** What the game last sent to WeChat. */
    private Bundle sent() {
        // idle() first lets work queued on the main looper run. getNextStartedActivity also
        // removes the intent, so each call takes exactly one outgoing request, in order.
        idle();
        Intent i = shadowOf(glzp).getNextStartedActivity();
        assertEquals("com.tencent.mm", i.getComponent().getPackageName());
        return i.getExtras();
    }

    private <T extends Activity> T answer(Class<T> entry, BaseResp resp) {
        Bundle b = new Bundle();
        // The response writes its own fields into the bundle, in the form WeChat sends them.
        resp.toBundle(b);
        return fromWeChat(entry, b);
    }

    private void ask(BaseReq req) {
        Bundle b = new Bundle();
        req.toBundle(b);
        fromWeChat(WXEntryActivity.class, b);
    }

    /** Starts entry with WeChat's intent, sent through the OpenSDK's channel as WeChat does. */
    private <T extends Activity> T fromWeChat(Class<T> entry, Bundle b) {
        // The token key and the sendresp content make up the envelope around WeChat's answers.
        // send returns false if it cannot deliver, which fails the test here.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = glzp.getPackageName();
        a.targetClassName = entry.getName();
        a.content = "weixin://sendresp";
        a.bundle = b;
        assertTrue(MMessageActV2.send(glzp, a));
        // send starts an activity from glzp. That intent is taken back and used to build the entry
        // activity, and setup() runs it through create and resume so its handler runs.
        return Robolectric.buildActivity(entry, shadowOf(glzp).getNextStartedActivity()).setup().get();
    }

    private SendMessageToWX.Req shared() {
        return new SendMessageToWX.Req(sent());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginGoesThroughWeChatToLua() {
        WeixinUtils.auth(9);
        // The outgoing bundle parses back into a SendAuth request. Its state is copied into the
        // reply; entryHandlesEachTypeAndCode shows a state of the form {"callback":71}.
        SendAuth.Req req = new SendAuth.Req(sent());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C0DE";
        resp.state = req.state;
        resp.lang = "zh_CN";
        resp.country = "CN";
        assertTrue(answer(WXEntryActivity.class, resp).isFinishing());
        // The entry finishes itself after handling. Lua gets ErrCode with a capital E, plus code,
        // lang and country.
        assertEquals("{\"ErrCode\":0,\"code\":\"C0DE\",\"lang\":\"zh_CN\",\"country\":\"CN\"}", lastLua(9));
        assertEquals("微信验证成功", toast());

        WeixinUtils.authWithAppId(10, "wxOther");
        // Only the app id addressed in the content is checked.
        assertEquals("weixin://sendreq?appid=wxOther", sent().getString("_mmessage_content"));
    }

    @Test
    public void payGoesThroughWeChatToLua() {
        WeixinUtils.pay("{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"noncestr\":\"n\","
                + "\"timestamp\":\"7\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}", 31);
        PayReq req = new PayReq();
        req.fromBundle(sent());
        // Each JSON key lands on its PayReq field. The extData FastPay is added by pay, not taken
        // from the input.
        assertEquals("p1 pre1 n 7 Sign=WXPay s1 FastPay", String.join(" ", req.partnerId, req.prepayId,
                req.nonceStr, req.timeStamp, req.packageValue, req.sign, req.extData));
        PayResp resp = new PayResp();
        answer(WXPayEntryActivity.class, resp);
        assertEquals("{\"errCode\":0}", lastLua(31));
        // A pay callback is released after one answer, so a second payment needs addPayCallback
        // with a fresh id, as below.
        assertTrue(released(31));
        assertEquals("支付成功", toast());

        WeixinUtils.addPayCallback(32);
        resp.errCode = -2;
        answer(WXPayEntryActivity.class, resp);
        assertEquals("{\"errCode\":-2}", lastLua(32));
        assertEquals("支付取消", toast());
    }

    @Test
    public void payErrorCodesToast() {
        // Codes -1, -3, -4 and -5 have their own text. Any other code, such as 7, gets a generic
        // text with the code in brackets. No Lua callback is registered, so only the toast is
        // checked.
        String[][] cases = {{"-1", "微信：-1,一般错误"}, {"-3", "微信：-3,支付发送失败"}, {"-4", "微信：-4,认证被否决"},
                {"-5", "微信：-5,不支持错误"}, {"7", "微信支付出错，错误代码：[7]"}};
        for (String[] c : cases) {
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(c[0]);
            answer(WXPayEntryActivity.class, resp);
            assertEquals(c[1], toast());
        }
    }

    @Test
    public void shareGoesThroughWeChatToLua() throws Exception {
        // no thumbnail file: the share goes on without one
        WeixinUtils.shareWeb("{\"webpageUrl\":\"https://g.example/r\",\"title\":\"T\","
                + "\"thumbFile\":\"/no/such.png\",\"scene\":\"session\"}", 40);
        SendMessageToWX.Req req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("https://g.example/r", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNull(req.message.thumbData);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // The reply copies the transaction, so it is reported back to Lua unchanged.
        resp.transaction = req.transaction;
        answer(WXEntryActivity.class, resp);
        JSONObject got = new JSONObject(lastLua(40));
        assertEquals(0, got.getInt("errCode"));
        assertEquals(req.transaction, got.getString("transaction"));
        assertTrue(released(40));
        assertEquals("分享成功", toast());
    }

    @Test
    public void eachShareKindGoesToItsScene() throws Exception {
        // A real 64 by 64 PNG is written so image data and thumbnails can be decoded and scaled.
        File png = new File(glzp.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Scene names are read in any letter case: timeline, SESSION, favorite and Timeline each
        // map to their scene below.
        WeixinUtils.shareText("{\"text\":\"hi\",\"scene\":\"timeline\"}", 41);
        SendMessageToWX.Req req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hi", ((WXTextObject) req.message.mediaObject).text);
        // The text share stays pending until a reply comes, or until the next share takes its
        // place.
        assertFalse(released(41));

        WeixinUtils.shareImage("{\"filepath\":\"" + png + "\",\"scale\":0.5,\"scene\":\"SESSION\"}", 42);
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // With a scale of 0.5 the image still yields image bytes and a thumbnail.
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        assertTrue(req.message.thumbData.length > 0);
        assertTrue(released(41)); // one reply slot: the unanswered text share is dropped

        WeixinUtils.shareMusic("{\"musicUrl\":\"https://m.example/a.mp3\",\"scene\":\"favorite\"}", 43);
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        assertEquals("https://m.example/a.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);

        WeixinUtils.shareVideo("{\"videoUrl\":\"https://v.example/a.mp4\",\"scene\":\"Timeline\"}", 44);
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://v.example/a.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);

        WeixinUtils.shareMiniProgram("{\"webpageUrl\":\"https://g.example/\",\"userName\":\"gh_1\",\"path\":\"p/i\","
                + "\"miniprogramType\":1,\"thumbFile\":\"" + png + "\",\"scene\":\"timeline\"}", 45);
        req = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        // The test fixes only the start of userName. Type 1 must come out as the SDK's test type.
        assertTrue(mini.userName.startsWith("gh_1"));
        assertEquals(WXMiniProgramObject.MINIPROGRAM_TYPE_TEST, mini.miniprogramType);
    }

    @Test
    public void weChatMissing() {
        // With WeChat removed, auth and pay only show a toast. Toasts are reset in between so the
        // second check cannot pass on the first toast, and no activity may have started.
        pm.removePackage("com.tencent.mm");
        WeixinUtils.auth(47);
        idle();
        assertEquals("请先安装微信！", toast());
        ShadowToast.reset();
        WeixinUtils.pay("{}", 48);
        idle();
        assertEquals("请先安装微信！", toast());
        assertNull(shadowOf(glzp).getNextStartedActivity());
    }

    @Test
    public void miniProgramAndSubscribeAnswersReachLuaOrWait() {
        // Mini programs are launched through the provider query, not an activity, so the check
        // looks in the recorded queries.
        WeixinUtils.launchMiniProgram("{\"userName\":\"gh_1\",\"path\":\"p/i\",\"miniprogramType\":2}", 50);
        idle();
        assertTrue(WeChatProvider.asked.stream().anyMatch(
                q -> q.startsWith("launchWXMiniprogram[") && q.contains("gh_1, p/i, 2")));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "from-mini";
        answer(WXEntryActivity.class, resp);
        assertEquals("{\"errCode\":0,\"extMsg\":\"from-mini\"}", lastLua(50));

        // an answer with no caller waiting is held for pickup
        resp.extMsg = "later";
        answer(WXEntryActivity.class, resp);
        // getLaunchMiniProgramJSON hands out the held answer. After cleaning, the string null is
        // sent rather than nothing.
        WeixinUtils.getLaunchMiniProgramJSON(51);
        assertEquals("{\"errCode\":0,\"extMsg\":\"later\"}", lastLua(51));
        WeixinUtils.cleanLaunchMiniProgramJSON();
        WeixinUtils.getLaunchMiniProgramJSON(52);
        assertEquals("null", lastLua(52));

        WeixinUtils.subscribe("{\"scene\":1000,\"templateId\":\"tpl1\",\"reserved\":\"r1\"}", 53);
        idle();
        // Subscriptions also go through the provider, found by the template id in the query args.
        assertTrue(WeChatProvider.asked.stream().anyMatch(q -> q.contains("tpl1")));
        // WeChat answers a subscription inside a ShowMessageFromWX request
        ShowMessageFromWX.Req sub = new ShowMessageFromWX.Req();
        sub.message = new WXMediaMessage();
        sub.message.messageExt = "weixin://x?wx_internal_resptype=subscribemessage&ret=0&openid=o1"
                + "&template_id=tpl1&scene=1000&action=confirm&reserved=r1";
        ask(sub);
        // The messageExt query becomes the JSON: ret becomes errCode, template_id becomes
        // templateId, scene becomes a number, and openid becomes openId.
        assertEquals("{\"errCode\":0,\"templateId\":\"tpl1\",\"scene\":1000,\"action\":\"confirm\","
                + "\"reserved\":\"r1\",\"openId\":\"o1\"}", lastLua(53));
    }

    @Test
    public void requestFromWeChatIsKeptForLua() {
        LaunchFromWX.Req req = new LaunchFromWX.Req();
        req.messageAction = "open";
        req.messageExt = "room=1";
        req.lang = "zh_CN";
        req.country = "CN";
        ask(req);
        // A request from WeChat is stored, not sent to Lua. getFromWXReqJSON hands it out later
        // with its type name.
        WeixinUtils.getFromWXReqJSON(60);
        assertEquals("{\"type\":\"LaunchFromWXReq\",\"country\":\"CN\",\"lang\":\"zh_CN\",\"messageAction\":\"open\","
                + "\"messageExt\":\"room=1\"}", lastLua(60));
        // an invitation card: no thumbnail, an app-extend object with only extInfo
        ShowMessageFromWX.Req card = new ShowMessageFromWX.Req();
        card.message = new WXMediaMessage(new WXAppExtendObject("room=9002", (byte[]) null));
        ask(card);
        WeixinUtils.getFromWXReqJSON(62);
        // The card replaces the held launch request. The null thumbnail and the missing file data
        // leave no keys.
        assertEquals("{\"type\":\"ShowMessageFromWXReq\",\"message\":{\"mediaObject\":"
                + "{\"mediaType\":\"appextend\",\"extInfo\":\"room=9002\"}}}", lastLua(62));
        WeixinUtils.cleanFromWXReqJSON();
        WeixinUtils.getFromWXReqJSON(61);
        assertEquals("null", lastLua(61));
    }

    @Test
    public void entryHandlesEachTypeAndCode() throws Exception {
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage(new WXWebpageObject("https://g.example/w"));
        show.message.title = "W";
        show.message.thumbData = new byte[] {1, 2};
        ask(show);
        // The held JSON is read straight from the instance field, without a callback.
        JSONObject shown = new JSONObject(WeixinUtils.getInstance().fromWXReqJSON);
        assertEquals("ShowMessageFromWXReq", shown.getString("type"));
        JSONObject msg = shown.getJSONObject("message");
        // Thumbnail bytes are Base64 encoded: 0x01 0x02 becomes AQI=.
        assertEquals("W AQI=", msg.getString("title") + " " + msg.getString("thumbData"));
        JSONObject media = msg.getJSONObject("mediaObject");
        assertEquals("webpage https://g.example/w", media.getString("mediaType") + " " + media.getString("webpageUrl"));

        // a failed share still reaches Lua; a failed login does not
        WeixinUtils.shareText("{\"text\":\"hi\",\"scene\":\"session\"}", 70);
        sent();
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = -2;
        answer(WXEntryActivity.class, share);
        assertEquals(-2, new JSONObject(lastLua(70)).getInt("errCode"));
        // A cancelled share still reaches Lua with errCode -2 and shows a short cancel toast.
        assertEquals("取消", toast());

        // Login failures only show a toast. Here -3 has its own text, unlike pay's -3, and the
        // unknown 9 gets the generic text with the code.
        String[][] cases = {{"-3", "微信：-3,发送失败"}, {"-4", "微信：-4,认证被否决"}, {"9", "微信错误代码：[9]"}};
        for (String[] c : cases) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.errCode = Integer.parseInt(c[0]);
            auth.state = "{\"callback\":71}";
            answer(WXEntryActivity.class, auth);
            assertEquals(c[1], toast());
        }
        // Although each state names callback 71, none of the failed logins reaches it.
        assertEquals(List.of(), lua(71));
    }
}
