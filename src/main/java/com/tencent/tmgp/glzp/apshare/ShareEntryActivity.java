/*
 * Receives the result of an Alipay share, reports it to the game and closes. onCreate loads the
 * app id from the "share_config" preferences into the static AliShareUtils.APPID before it creates
 * the SDK API. The SDK then hands the launching intent to onResp, which builds a JSON result,
 * shows a toast, passes the JSON to the Lua callbacks and finishes. onNewIntent sends any later
 * intent through the same api.
 */
package com.tencent.tmgp.glzp.apshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.share.AliShareUtils;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import com.alipay.share.sdk.openapi.IAPApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEntryActivity extends Activity implements IAPAPIEventHandler {
    private IAPApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before createZFBApi reads APPID. A stored "appId" replaces the static
        // value; if none is stored, the current value is kept.
        initAppId();

        api = APAPIFactory.createZFBApi(this, AliShareUtils.APPID, false);
        Intent intent = getIntent();
        api.handleIntent(intent, this);
    }

    // ---------------初始化项目APPID
    private void initAppId() {
        SharedPreferences settings = getSharedPreferences("share_config", Context.MODE_PRIVATE);
        AliShareUtils.APPID = settings.getString("appId", AliShareUtils.APPID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, not the one that created
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    // ---------------分享回调结果

    @Override
    public void onResp(BaseResp baseResp) {
        System.out.println("baseResp.errCode = " + baseResp.errCode);


        // For example, code 0 shows the success toast and -2 shows the cancel toast. Codes -4 and
        // -3 and any other value all show the same failure toast.
        int code = baseResp.errCode;

        JSONObject json = new JSONObject();
        try {
            json.put("errCode", baseResp.errCode);
            json.put("errStr", baseResp.errStr);
            json.put("transaction", baseResp.transaction);
            switch (code) {
                case 0:
                    Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                    break;
                case -4:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
                    break;
                case -2:
                    Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
                    break;
                case -3:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
            }

            // 调用lua回调， 传递分享结果给回调函数
            AliShareUtils.getInstance().runLuaCallback(json.toString());
            // The same JSON string is passed to both utility singletons, one after the other.
            AlipayUtils.getInstance().runLuaCallback(json.toString());
        } catch (JSONException e) {
            // On a JSONException neither Lua callback runs, but the activity still finishes below.
            e.printStackTrace();
        }

        // The activity finishes after every response, so it stays open only while a result is
        // being handled.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

}
