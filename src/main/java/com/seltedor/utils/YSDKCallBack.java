/*
 * Receives YSDK login, wake-up, payment, crash-report and anti-addiction events as one listener
 * object, and forwards the relevant ones to Lua as JSON strings through integer callback handles.
 * Lua registers its handles with the static setters. Each handle field holds -1 until it is set,
 * and a handler with no registered handle skips the Lua call. Login is the exception: its last
 * flag and text are kept in static fields and replayed by setLogCallBack. A successful login also
 * starts anti-addiction timing, and each handled anti-addiction notice is reported back to YSDK
 * after Lua has been offered it. All state is static, so every instance shares it.
 */
package com.seltedor.utils;

import android.app.Activity;
import android.util.Log;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YSDKCallBack implements UserListener, BuglyListener, PayListener, AntiAddictListener, AntiRegisterWindowCloseListener {
    private static final String TAG = "YSDKCallBack";
    /**
     * Created by the first init or getInstance call and reused afterwards.
     */
    private static YSDKCallBack instance = null;

    private static Activity mainActivity;

    /**
     * These are Lua handles, and -1 means none is registered. Each handler that uses a handle
     * checks for -1 before calling Lua.
     */
    public static int s_antiAddictCallBack = -1;
    public static int s_logSuccCallBack = -1;
    public static int s_logFailCallBack = -1;
    public static int s_buglyCallBack = -1;

    /**
     * This is the last login result, kept for setLogCallBack. The flag stays -1 until the first
     * OnLoginNotify, then holds the SDK flag (0 on success). s_loginRet holds the result's
     * toString text.
     */
    private static int s_loginFlag = -1;
    private static String s_loginRet = "";

    /**
     * Calls init first, so it never returns null.
     */
    public static YSDKCallBack getInstance() {
        init();
        return instance;
    }

    public static void init() {
        if (null == instance) {
            instance = new YSDKCallBack();
        }
    }

    /**
     * Stores the handle for later anti-addiction notices, then calls immediateCallBack once with
     * an empty string. The stored handle is later invoked through runLuaFuncNoRemove, while this
     * one goes through runLuaFunc.
     */
    public static void setAntiAddictCallBack(int luaCallBack, int immediateCallBack) {
        s_antiAddictCallBack = luaCallBack;
        ToolUtils.getInstance().runLuaFunc(immediateCallBack, "");

    }

    /**
     * Registers both login handles, then replays the latest login state so a login that finished
     * before registration is still reported. Before any login, immediateCallBack gets
     * {"flag":-1,...}. After a success it gets flag 0 with the result text. Later logins reach
     * succ or fail from OnLoginNotify.
     */
    public static void setLogCallBack(int succ, int fail, int immediateCallBack) {
        s_logSuccCallBack = succ;
        s_logFailCallBack = fail;

        JSONObject data = new JSONObject();
        try {
            data.put("flag", s_loginFlag);
            data.put("ret", s_loginRet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFunc(immediateCallBack, data.toString());
    }

    /**
     * Only stores the handle. Unlike the other setters, it is an instance method and calls nothing
     * back.
     */
    public void setBuglyCallBack(int luaCallBack) {
        s_buglyCallBack = luaCallBack;
    }

    @Override
    public void OnLoginNotify(UserLoginRet userLoginRet) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>>>>UserLoginRet<<<<<<<<<<<<<<<<<<<<" + (userLoginRet.flag == 0));
        Log.d(TAG, "YSDKCallback#OnLoginNotify>>>"
                + userLoginRet.toString());
        // Saved before dispatch so setLogCallBack can replay it, even when no Lua handle is
        // registered yet.
        s_loginRet = userLoginRet.toString();
        s_loginFlag = userLoginRet.flag;

        String reason;
        // Flag 0 is success. Every other value, listed or not, sends {"flag":...,"reason":...} to
        // s_logFailCallBack. For example, flag 1004 sends {"flag":1004,"reason":"手机未安装手Q，请安装后重试"}.
        // Only the reason text differs between the failure cases.
        switch (userLoginRet.flag) {
            case 0:
                //QQ登录成功或者微信登录成功

                // Anti-addiction timing starts on every successful login except login type 2,
                // whether or not Lua has registered yet, and before Lua hears of the success.
                if (userLoginRet.getLoginType() != 2) {
                    YSDKApi.setAntiAddictGameStart();
                }

                // The success payload holds openId, token and kind. kind is "SQ" for the QQ
                // platform and "WX" for WX, and it is absent for any other platform value.
                if(s_logSuccCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("openId", userLoginRet.open_id);
                        data.put("token", userLoginRet.getAccessToken());
                        if(userLoginRet.platform == ePlatform.QQ.val()){
                            data.put("kind", "SQ");
                        }
                        else if(userLoginRet.platform == ePlatform.WX.val()){
                            data.put("kind", "WX");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This call sits outside the try, so if a put fails the fields already added
                    // are still sent.
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_logSuccCallBack, data.toString());
                }
                break;
            // Two flags share one message.
            case 1001:
            case 2002:
                //用户取消授权，请重试
                reason = "用户取消授权，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        // In the failure cases the Lua call sits inside the try, so a JSON error
                        // skips it.
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 1002:
                //QQ登录失败，请重试
                reason = "QQ登录失败，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 1003:
                //QQ登录异常，请重试
                reason = "QQ登录异常，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 1004:
                //手机未安装手Q，请安装后重试
                reason = "手机未安装手Q，请安装后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 1005:
                //手机手Q版本太低，请升级后重试
                reason = "手机手Q版本太低，请升级后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 2000:
                //手机未安装微信，请安装后重试
                reason = "手机未安装微信，请安装后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 2001:
                //手机微信版本太低，请升级后重试
                reason = "手机微信版本太低，请升级后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 2003:
                //用户拒绝了授权，请重试
                reason = "用户拒绝了授权，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 2004:
                //微信登录失败，请重试
                reason = "微信登录失败，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3103:
                //您的账号没有进行实名认证，请完成实名认证后重试
                reason = "您的账号没有进行实名认证，请完成实名认证后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3100:
                //您尚未登录或者之前的登录已过期，请重试
                reason = "您尚未登录或者之前的登录已过期，请重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3101:
                //您的账号没有进行实名认证，请实名认证后重试
                reason = "您的账号没有进行实名认证，请实名认证后重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3104:
                //免登录校验失败，请重启重试
                reason = "免登录校验失败，请重启重试";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3105:
                //您已退出登录，请重新登录
                reason = "您已退出登录，请重新登录";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            // Catches every flag not listed above, so each failure still reaches Lua with a
            // generic reason.
            default:
                reason = "未知错误";
                if(s_logFailCallBack != -1){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("flag", userLoginRet.flag);
                        data.put("reason", reason);
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_logFailCallBack, data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    @Override
    public void OnRelationNotify(UserRelationRet relationRet) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>>>>OnRelationNotify<<<<<<<<<<<<<<<<<<<<");
    }

    @Override
    public void OnWakeupNotify(WakeupRet wakeupRet) {
        // Only logs and calls no Lua handle.
        Log.i(TAG, ">>>>>>>>>>>>>>>>>>>OnWakeupNotify<<<<<<<<<<<<<<<<<<<<" + wakeupRet.flag);

        // The text is picked by flag: 3302, 3303 and 3301 have their own messages, and any other
        // flag gets the unknown-error text.
        Log.i("YSDK", "OnWakeupNotify" + (3302 == wakeupRet.flag ? "YSDK自动登录中,请稍后" :
                (wakeupRet.flag == 3303 ? "账号异常，请选择正确的账号登录" :
                        (wakeupRet.flag == 3301 ? "没有有效的票据，登出游戏重新登录" : "未知错误"))));
    }


    /**
     * Left empty. Purchase results arrive through the listener passed to buyGoods in
     * YSDKUtils.yybBuyGoods.
     */
    @Override
    public void OnPayNotify(PayRet payRet) {
    }

    @Override
    public String OnCrashExtMessageNotify() {
        // 此处游戏补充收集的crash信息(可选)
        Date date = new Date();
        // A new formatter is made per call, using the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The crash text carries the formatting time appended as year-month-day
        // hour:minute:second.
        return "new Upload extra crashing message for bugly on " + sdf.format(date);
    }

    @Override
    public byte[] OnCrashExtDataNotify() {
        // No extra binary data is attached to crash reports.
        return null;
    }

    @Override
    public void onLoginLimitNotify(AntiAddictRet ret) {
        // Only ret 0 is handled. Any other value is ignored entirely, including the report to YSDK
        // below.
        if (0 == ret.ret) {
            JSONObject data = new JSONObject();
            try {
                data.put("type", ret.type);
                data.put("title", ret.title);
                data.put("content", ret.content);
                data.put("url", ret.url);
                data.put("modal", ret.modal);
                data.put("ruleFamily", ret.ruleFamily);
                // This check comes after all puts inside the try, so a JSON failure skips the Lua
                // call but not the report below.
                if(s_antiAddictCallBack != -1){
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_antiAddictCallBack, data.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reported with the current epoch milliseconds, whether or not a Lua handle was
            // registered.
            YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
        }
    }

    /**
     * Left empty, so closing the registration window triggers nothing here.
     */
    @Override
    public void onWindowClose() {
    }

    /**
     * Handled the same way as onLoginLimitNotify, with the same six fields and the same handle.
     * Lua can tell the two notices apart only by their content, such as type.
     */
    @Override
    public void onTimeLimitNotify(AntiAddictRet ret) {
        if (0 == ret.ret) {
            JSONObject data = new JSONObject();
            try {
                data.put("type", ret.type);
                data.put("title", ret.title);
                data.put("content", ret.content);
                data.put("url", ret.url);
                data.put("modal", ret.modal);
                data.put("ruleFamily", ret.ruleFamily);
                if(s_antiAddictCallBack != -1){
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_antiAddictCallBack, data.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
        }
    }
}
