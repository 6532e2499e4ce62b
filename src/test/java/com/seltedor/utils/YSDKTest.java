/*
 * Drives YSDKUtils and YSDKCallBack against YSDKApi: QQ and guest login, replay and restore of a
 * session, login error texts, anti-addiction notices and purchases, each answered through Lua
 * callback ids. YSDKApi keeps its state in static fields. So each test starts with initSdk and a
 * logout and ends unpaid, and the tests read that state back by reflection through ysdk().
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.tmgp.glzp.App;
import com.tencent.tmgp.glzp.GlzpTestBase;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class YSDKTest extends GlzpTestBase {
    /**
     * Holds the three keys yybBuyGoods is given. purchaseFailures shows that an empty
     * goodsTokenUrl or a missing ysdkExtInfo makes it fail with a parameter error.
     */
    private static final String GOODS = "{\"zoneId\":1,\"goodsTokenUrl\":\"https://pay.example/t\",\"ysdkExtInfo\":\"x\"}";

    @Before
    public void startSdks() {
        App.initSdk();
        YSDKApi.logout(); // the stand-in's record outlives a test
    }

    @After
    public void unpaid() {
        // Purchases succeed only while this flag is set, so clearing it keeps a paid state from
        // reaching the next test.
        YSDKApi.setPaidForTests(false);
    }

    /** What the YSDK stand-in was handed (its own static state). */
    private static Object ysdk(String field) throws Exception {
        // The name must match YSDKApi's field exactly, or getDeclaredField throws. get(null) works
        // because the fields read are static.
        Field f = YSDKApi.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void loginReachesLua() throws Exception {
        // Callbacks 1 and 2 take login success and failure. With no earlier login to replay, the
        // third is released at once.
        YSDKCallBack.setLogCallBack(1, 2, 3);
        assertTrue(released(3));
        YSDKUtils.logIn("QQ");
        assertEquals("{\"flag\":1004,\"reason\":\"手机未安装手Q，请安装后重试\"}", lastLua(2));

        shadowOf(glzp.getPackageManager()).addPackage("com.tencent.mobileqq");
        // The platform name matches in any letter case. The success callback stays registered for
        // later logins, unlike the replay one.
        YSDKUtils.logIn("qq");
        JSONObject ok = new JSONObject(lastLua(1));
        assertEquals("SQ", ok.getString("kind"));
        assertFalse(released(1));
        assertEquals(true, ysdk("sAntiAddictGameRunning"));

        // The record uses the key openid where the login result uses openId.
        YSDKUtils.getLogRecord(4);
        JSONObject record = new JSONObject(lastLua(4));
        assertEquals(ok.getString("openId"), record.getString("openid"));
        assertEquals("SQ 0", record.getString("kind") + " " + record.getInt("flag"));
        YSDKUtils.queryUserInfo("QQ", 5);
        // Query results reach Lua in that text form, not as JSON.
        assertTrue(lastLua(5).startsWith("UserRelationRet{flag=0,"));
        YSDKUtils.isVisitorState(6);
        assertEquals("0", lastLua(6));
        YSDKCallBack.setLogCallBack(1, 2, 7); // replays the last login
        JSONObject replay = new JSONObject(lastLua(7));
        assertEquals(0, replay.getInt("flag"));
        assertTrue(replay.getString("ret").contains("open_id=" + ok.getString("openId")));

        // restored from the record: no new anti-addiction start
        YSDKUtils.setAntiAddictGameEnd();
        YSDKUtils.autoLogin();
        assertEquals(ok.getString("openId"), new JSONObject(lastLua(1)).getString("openId"));
        assertEquals(false, ysdk("sAntiAddictGameRunning"));

        // After logOut, autoLogin has nothing to restore and reports flag 3100 on the failure
        // callback.
        YSDKUtils.logOut();
        YSDKUtils.autoLogin();
        assertEquals("{\"flag\":3100,\"reason\":\"您尚未登录或者之前的登录已过期，请重试\"}", lastLua(2));
        YSDKUtils.logIn("Guest");
        assertFalse(new JSONObject(lastLua(1)).has("kind"));
        YSDKUtils.isVisitorState(8);
        assertEquals("1", lastLua(8));
        YSDKUtils.setNotchSupport(true);
        assertEquals(true, ysdk("sNotchSupport"));
    }

    @Test
    public void loginFlagsMapToReasons() {
        YSDKCallBack.setLogCallBack(1, 2, 3);
        Object[][] cases = {{1001, "用户取消授权，请重试"}, {2002, "用户取消授权，请重试"}, {1002, "QQ登录失败，请重试"},
                {1003, "QQ登录异常，请重试"}, {1005, "手机手Q版本太低，请升级后重试"}, {2000, "手机未安装微信，请安装后重试"},
                {2001, "手机微信版本太低，请升级后重试"}, {2003, "用户拒绝了授权，请重试"}, {2004, "微信登录失败，请重试"},
                {3101, "您的账号没有进行实名认证，请实名认证后重试"}, {3103, "您的账号没有进行实名认证，请完成实名认证后重试"},
                {3104, "免登录校验失败，请重启重试"}, {3105, "您已退出登录，请重新登录"}, {42, "未知错误"}};
        // Flags are fed straight to the listener. Each one, including the unknown 42, ends on
        // callback 2 as a flag plus reason text, and 1001 and 2002 share one text.
        UserListener listener = YSDKCallBack.getInstance();
        for (Object[] c : cases) {
            UserLoginRet ret = new UserLoginRet();
            ret.flag = (Integer) c[0];
            listener.OnLoginNotify(ret);
            assertEquals("{\"flag\":" + c[0] + ",\"reason\":\"" + c[1] + "\"}", lastLua(2));
        }
        assertEquals(List.of(), lua(1));

        WakeupRet wake = new WakeupRet();
        wake.flag = 3302;
        listener.OnWakeupNotify(wake);
        // A wakeup is only logged, under tag YSDK, with its text prefixed by the method name.
        assertEquals("OnWakeupNotifyYSDK自动登录中,请稍后", ShadowLog.getLogsForTag("YSDK").get(0).msg);
    }

    @Test
    public void antiAddictionNoticeReachesLua() throws Exception {
        YSDKCallBack.setAntiAddictCallBack(11, 12);
        // Registering answers callback 12 at once with an empty string.
        assertEquals("", lastLua(12));
        AntiAddictListener listener = (AntiAddictListener) ysdk("sAntiAddictListener");
        AntiAddictRet ret = new AntiAddictRet();
        ret.type = "1";
        ret.title = "健康游戏";
        ret.content = "今日时长已满";
        ret.url = "u";
        ret.modal = 1;
        ret.ruleFamily = "f";
        listener.onTimeLimitNotify(ret);
        String notice = "{\"type\":\"1\",\"title\":\"健康游戏\",\"content\":\"今日时长已满\",\"url\":\"u\",\"modal\":1,\"ruleFamily\":\"f\"}";
        assertEquals(notice, lastLua(11));
        assertSame(ret, ysdk("sLastAntiAddictReport"));
        AntiAddictRet login = new AntiAddictRet();
        login.type = "2";
        listener.onLoginLimitNotify(login);
        // Null string fields are left out of the notice, while modal, an int, is still written at
        // its default of 0.
        assertEquals("{\"type\":\"2\",\"modal\":0}", lastLua(11));
        assertSame(login, ysdk("sLastAntiAddictReport"));

        // a notice that failed (ret != 0) is neither shown nor reported
        AntiAddictRet failed = new AntiAddictRet();
        failed.ret = 1;
        listener.onLoginLimitNotify(failed);
        listener.onTimeLimitNotify(failed);
        assertEquals(2, lua(11).size());
        assertSame(login, ysdk("sLastAntiAddictReport"));

        YSDKUtils.setAntiAddictGameStart();
        assertEquals(true, ysdk("sAntiAddictGameRunning"));
    }

    @Test
    public void purchaseReachesLua() {
        YSDKUtils.logIn("GUEST");
        YSDKUtils.yybBuyGoods(GOODS, 21, 22);
        // Unpaid, the purchase ends on the failure callback with a cancel text, and that callback
        // is released.
        assertEquals("用户取消支付", lastLua(22));
        assertTrue(released(22));
        YSDKApi.setPaidForTests(true);
        YSDKUtils.yybBuyGoods(GOODS, 23, 24);
        assertEquals("支付成功", lastLua(23));
        assertNull(lastLua(24));
    }

    @Test
    public void purchaseFailures() {
        YSDKUtils.yybBuyGoods(GOODS, 25, 26);
        // Without a login the buy fails with a login-expired text even though GOODS is valid.
        assertEquals("登陆态过期，请重新登陆", lastLua(26));
        YSDKUtils.logIn("GUEST");
        YSDKUtils.yybBuyGoods("{\"zoneId\":1,\"goodsTokenUrl\":\"\",\"ysdkExtInfo\":\"x\"}", 27, 28);
        assertEquals("支付失败，参数错误", lastLua(28));
        // gameData without ysdkExtInfo: nothing is bought and the fail callback says why
        YSDKApi.setPaidForTests(true);
        YSDKUtils.yybBuyGoods("{\"zoneId\":1,\"goodsTokenUrl\":\"https://pay.example/t\"}", 29, 30);
        assertEquals(List.of(), lua(29));
        assertEquals(List.of("支付失败，参数错误"), lua(30));
    }

    @Test
    public void loginBeforeLuaRegistersStartsAntiAddiction() throws Exception {
        // Setting the success callback to -1 models a login made before Lua has registered one.
        // Anti-addiction is ended first, so the check below passes only if the guest login starts
        // it again.
        YSDKCallBack.s_logSuccCallBack = -1;
        YSDKUtils.setAntiAddictGameEnd();
        YSDKUtils.logIn("GUEST");
        assertEquals(true, ysdk("sAntiAddictGameRunning"));
    }
}
