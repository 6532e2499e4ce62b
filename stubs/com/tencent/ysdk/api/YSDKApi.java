// Stand-in for YSDK, the sign-in and billing service. It keeps the listeners set on it and answers
// through them from what it is given and the device's state: a QQ or WeChat login needs that app
// installed, a guest login always works; a purchase needs a login and goods, and is never paid
// here unless a test turns payment on. Anti-addiction, notch, permission and report calls are kept.
package com.tencent.ysdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class YSDKApi {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String WX_PACKAGE = "com.tencent.mm";

    // Flags, as YSDKCallBack and YSDKUtils read them.
    private static final int FLAG_SUCCESS = 0;
    private static final int FLAG_QQ_NOT_INSTALLED = 1004;
    private static final int FLAG_WX_NOT_INSTALLED = 2000;
    private static final int FLAG_NOT_LOGGED_IN = 3100;
    private static final int FLAG_PAY_CANCELLED = 4001;
    private static final int FLAG_PAY_PARAM_ERROR = 4002;

    // Login types: 1 for a login the player asked for, 2 for one restored from the record.
    private static final int LOGIN_TYPE_ASKED = 1;
    private static final int LOGIN_TYPE_RESTORED = 2;

    private static boolean sDebug;
    private static UserListener sUserListener;
    private static BuglyListener sBuglyListener;
    private static AntiAddictListener sAntiAddictListener;
    private static AntiRegisterWindowCloseListener sAntiRegisterWindowCloseListener;
    private static boolean sSensitivePermissionSwitch;
    private static boolean sNotchSupport;
    private static boolean sAntiAddictGameRunning;
    private static AntiAddictRet sLastAntiAddictReport;
    private static long sLastAntiAddictReportTime;

    // The last successful login; null when signed out.
    private static UserLoginRet sRecord;

    // Only tests turn this on: no payment can be made on this machine otherwise.
    private static boolean sPaidForTests = false;

    public static void init(boolean debug) {
        sDebug = debug;
    }

    public static void setUserListener(UserListener listener) {
        sUserListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        sBuglyListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        sAntiAddictListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        sAntiRegisterWindowCloseListener = listener;
    }

    public static void setSensitivePermissionSwitchStatus(boolean on) {
        sSensitivePermissionSwitch = on;
    }

    public static void setNotchSupport(boolean support) {
        sNotchSupport = support;
    }

    public static void setAntiAddictGameStart() {
        sAntiAddictGameRunning = true;
    }

    public static void setAntiAddictGameEnd() {
        sAntiAddictGameRunning = false;
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long timeMillis) {
        sLastAntiAddictReport = ret;
        sLastAntiAddictReportTime = timeMillis;
    }

    // This stand-in starts no activity of its own, so no result is for it.
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void login(ePlatform platform) {
        UserLoginRet ret = new UserLoginRet();
        if (platform == ePlatform.QQ && !isInstalled(QQ_PACKAGE)) {
            ret.set(FLAG_QQ_NOT_INSTALLED, "QQ is not installed", platform.val(), "", "", "", LOGIN_TYPE_ASKED);
        } else if (platform == ePlatform.WX && !isInstalled(WX_PACKAGE)) {
            ret.set(FLAG_WX_NOT_INSTALLED, "WeChat is not installed", platform.val(), "", "", "", LOGIN_TYPE_ASKED);
        } else if (platform == null) {
            ret.set(FLAG_NOT_LOGGED_IN, "no platform", 0, "", "", "", LOGIN_TYPE_ASKED);
        } else {
            String payToken = platform == ePlatform.Guest ? "" : newToken();
            ret.set(FLAG_SUCCESS, "", platform.val(), newToken(), newToken(), payToken, LOGIN_TYPE_ASKED);
            sRecord = new UserLoginRet();
            copy(ret, sRecord);
        }
        notifyLogin(ret);
    }

    // Restores the last login, if any, and tells the user listener either way.
    public static void autoLogin() {
        UserLoginRet ret = new UserLoginRet();
        if (sRecord != null) {
            ret.set(FLAG_SUCCESS, "", sRecord.platform, sRecord.open_id, sRecord.getAccessToken(),
                    sRecord.getPayToken(), LOGIN_TYPE_RESTORED);
        } else {
            ret.set(FLAG_NOT_LOGGED_IN, "no login record", 0, "", "", "", LOGIN_TYPE_RESTORED);
        }
        notifyLogin(ret);
    }

    public static void logout() {
        sRecord = null;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (sRecord != null) {
            copy(sRecord, ret);
        } else {
            ret.set(FLAG_NOT_LOGGED_IN, "no login record", 0, "", "", "", 0);
        }
    }

    public static boolean isVisitorState() {
        return sRecord != null && sRecord.platform == ePlatform.Guest.val();
    }

    public static void queryUserInfo(ePlatform platform, UserRelationListener listener) {
        if (listener == null) {
            return;
        }
        if (sRecord != null && platform != null && sRecord.platform == platform.val()) {
            listener.OnRelationNotify(new UserRelationRet(FLAG_SUCCESS, "", sRecord.platform, sRecord.open_id));
        } else {
            int asked = platform == null ? 0 : platform.val();
            listener.OnRelationNotify(new UserRelationRet(FLAG_NOT_LOGGED_IN, "not logged in on this platform", asked, ""));
        }
    }

    public static void buyGoods(String zoneId, String goodsTokenUrl, byte[] appResData,
                                String ysdkExtInfo, PayListener listener) {
        if (listener == null) {
            return;
        }
        PayRet ret;
        if (sRecord == null) {
            ret = new PayRet(1, FLAG_NOT_LOGGED_IN, -1);
        } else if (isEmpty(zoneId) || isEmpty(goodsTokenUrl)) {
            ret = new PayRet(1, FLAG_PAY_PARAM_ERROR, -1);
        } else if (sPaidForTests) {
            ret = new PayRet(0, FLAG_SUCCESS, 0);
        } else {
            ret = new PayRet(1, FLAG_PAY_CANCELLED, 1);
        }
        listener.OnPayNotify(ret);
    }

    // For tests only: with true, a purchase that is otherwise valid answers paid.
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    private static void notifyLogin(UserLoginRet ret) {
        if (sUserListener != null) {
            sUserListener.OnLoginNotify(ret);
        }
    }

    private static boolean isInstalled(String packageName) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void copy(UserLoginRet from, UserLoginRet to) {
        to.set(from.flag, from.msg, from.platform, from.open_id, from.getAccessToken(),
                from.getPayToken(), from.getLoginType());
        to.pf = from.pf;
        to.pf_key = from.pf_key;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
