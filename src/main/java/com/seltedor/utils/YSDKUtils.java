/*
 * Exposes static entry points that drive YSDK login, logout, payment, user queries, notch support
 * and anti-addiction timing, taking Lua callback handles as ints. Results of asynchronous calls
 * (buyGoods, queryUserInfo) come back through anonymous listeners, which forward a string to the
 * given handle through ToolUtils.runLuaFunc. Synchronous queries (getLogRecord, isVisitorState)
 * call their handle before returning. getImgStr stands apart as a plain file reader.
 */
package com.seltedor.utils;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class YSDKUtils {
    /**
     * Created lazily. Every method is static, so the instance carries no state.
     */
    private static YSDKUtils instance = null;

    public static YSDKUtils getInstance() {
        init();
        return instance;
    }

    public static void init() {
        if (null == instance) {
            instance = new YSDKUtils();
        }
    }

    /**
     * The buffer is sized from available() and filled by one read call. Returns null if the file
     * cannot be opened, because FileNotFoundException is an IOException. If a later step throws,
     * the allocated array is returned as it stands.
     */
    public static byte[] getImgStr(String imgFile)
    {
        InputStream in=null;
        byte[] data=null;
        try {
            in=new FileInputStream(imgFile);
            data=new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * gameData must be JSON with zoneId, goodsTokenUrl and ysdkExtInfo. If parsing fails or a
     * field is missing, failCallBack gets "支付失败，参数错误".
     */
    public static void yybBuyGoods(String gameData, final int successCallBack, final int failCallBack) {
        try {
            JSONObject jsonObject = new JSONObject(gameData);

            String zoneId = jsonObject.getString("zoneId");
            String goodsTokenUrl = jsonObject.getString("goodsTokenUrl");
            String ysdkExtInfo = jsonObject.getString("ysdkExtInfo");
            // new byte[1] is a one-element array holding 0. A new listener is created per purchase
            // and captures both handles, so each purchase reports to its own pair.
            YSDKApi.buyGoods(zoneId, goodsTokenUrl, new byte[1], ysdkExtInfo, new PayListener(){
                @Override
                public void OnPayNotify(PayRet payRet)
                {
                    // ret 0 means the SDK produced a pay state. Any other ret is classified by
                    // flag instead.
                    if (payRet.ret == 0)
                    {
                        // payState 0 is the only path to successCallBack. Values 1, 2 and -1 go to
                        // failCallBack, and any other value calls neither handle.
                        switch (payRet.payState)
                        {
                            case 0:
                                //支付成功，可到应用侧请求发货，并查询余额，以确保持有数量正确

                                ToolUtils.getInstance().runLuaFunc(successCallBack, "支付成功");
                                break;
                            case 2:
                                //支付异常，建议查询余额，确认是否支付成功
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "支付异常");
                                System.out.println("支付异常"+payRet.toString());
                                break;
                            case 1:
                                // Sends the same text as flag 4001 below, so Lua cannot tell the
                                // two cancel paths apart.
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "用户取消支付");
                                System.out.println("用户取消支付："+payRet.toString());
                                //用户中途取消支付，可提示用户支付失败
                                break;
                            case -1:
                                //用户支付结果未知，建议查询余额，以确定是否购买成功
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "用户支付结果未知，建议查询余额");
                                System.out.println("用户支付结果未知，建议查询余额："+payRet.toString());
                                break;
                        }
                    }
                    else
                    {
                        // default shares the -1 branch, so every non-zero ret reaches failCallBack
                        // exactly once.
                        switch (payRet.flag){
                            case 3100:
                                //您的登陆态已过期，请重新登陆
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "登陆态过期，请重新登陆");
                                System.out.println("登陆态过期，请重新登陆："+payRet.toString());
                                break;
                            case 4002:
                                //支付失败，参数错误
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "支付失败，参数错误");
                                System.out.println("支付失败，参数错误："+payRet.toString());
                                break;
                            case 4001:
                                // 用户取消支付
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "用户取消支付");
                                System.out.println("用户取消支付："+payRet.toString());
                                break;
                            case -1:
                            default:
                                // 用户支付异常
                                ToolUtils.getInstance().runLuaFunc(failCallBack, "支付异常");
                                System.out.println("支付异常："+payRet.toString());
                                break;
                        }
                    }
                }
            });

        } catch (JSONException e) {
            // Only parsing and getString throw here. A missing key, for example {"zoneId":"1"},
            // lands here before buyGoods is called.
            e.printStackTrace();
            ToolUtils.getInstance().runLuaFunc(failCallBack, "支付失败，参数错误");
        }
    }

    /**
     * loginType must be non-null, and matching ignores case. An unrecognised type starts no login,
     * but the permission switch below is still set.
     */
    public static void logIn(String loginType) {
        if( loginType.equalsIgnoreCase("WX") ) {
            //发起微信登录
            YSDKApi.login(ePlatform.WX);
        } else if(loginType.equalsIgnoreCase("QQ")) {
            //发起QQ登录
            YSDKApi.login(ePlatform.QQ);
        } else if(loginType.equalsIgnoreCase("GUEST")) {
            //发起游客登录
            YSDKApi.login(ePlatform.Guest);
        }
        YSDKApi.setSensitivePermissionSwitchStatus(true);//权限申请弹框开关
    }


    public static void autoLogin(){
        YSDKApi.autoLogin();
    }

    public static void logOut() {
        YSDKApi.logout();
    }

    /**
     * Reads the stored login record synchronously into a fresh UserLoginRet. kind is SQ, WX or
     * GUEST, and absent for other platform values. If a put fails, the partial object built so far
     * is still sent.
     */
    public static void getLogRecord(int callback) {
        UserLoginRet ret = new UserLoginRet();
        YSDKApi.getLoginRecord(ret);

        JSONObject data = new JSONObject();
        try {
            data.put("accessToken", ret.getAccessToken());
            data.put("payToken", ret.getPayToken());
            data.put("openid", ret.open_id);
            data.put("flag", ret.flag);
            data.put("msg", ret.msg);
            data.put("pf", ret.pf);
            data.put("pf_key", ret.pf_key);

            if(ret.platform == ePlatform.QQ.val()){//QQ
                data.put("kind", "SQ");
            }
            else if(ret.platform == ePlatform.WX.val()){//WX
                data.put("kind", "WX");
            }
            else if(ret.platform == ePlatform.Guest.val()){//Guest
                data.put("kind", "GUEST");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFunc(callback, data.toString());
    }

    /**
     * An unrecognised loginType leaves platform null, and it is passed to queryUserInfo as is.
     */
    public static void queryUserInfo(String loginType, final int callback) {
        ePlatform platform = null;
        if( loginType.equalsIgnoreCase("WX") ) {
            platform = ePlatform.WX;
        } else if(loginType.equalsIgnoreCase("QQ")) {
            platform = ePlatform.QQ;
        } else if(loginType.equalsIgnoreCase("GUEST")) {
            platform = ePlatform.Guest;
        }
        YSDKApi.queryUserInfo(platform, new UserRelationListener(){
            @Override
            public void OnRelationNotify(UserRelationRet userRelationRet) {
                // Sends the relation result's toString text rather than JSON.
                ToolUtils.getInstance().runLuaFunc(callback, userRelationRet.toString());
            }
        });
    }

    /**
     * The Boolean is unboxed for the call, so passing null throws NullPointerException.
     */
    public static void setNotchSupport(Boolean val) {
        //刘海屏横屏游戏，需要在调用setNotchSupport(true)接口，开发者可根据实际需要传入true/false
        YSDKApi.setNotchSupport(val);
    }

    /**
     * Reports the visitor state as the string "1" or "0", not as JSON.
     */
    public static void isVisitorState(int callback) {
        boolean visitor = YSDKApi.isVisitorState();
        String val = "0";
        if(visitor){
            val = "1";
        }
        ToolUtils.getInstance().runLuaFunc(callback, val);
    }

    /**
     * Thin wrappers. OnLoginNotify already calls setAntiAddictGameStart on success for login types
     * other than 2.
     */
    public static void setAntiAddictGameStart() {
        YSDKApi.setAntiAddictGameStart();
    }

    public static void setAntiAddictGameEnd() {
        YSDKApi.setAntiAddictGameEnd();
    }
}
