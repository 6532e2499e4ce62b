/*
 * Receives WeChat payment results, passes them to the game and closes. onCreate creates its own
 * IWXAPI with WeixinUtils.WX_APP_ID and passes the launching intent to it. onNewIntent sends any
 * later intent through the same api. onResp sends the error code to the WeixinUtils pay callback,
 * shows a toast for that code and finishes.
 */
package com.tencent.tmgp.glzp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.seltedor.utils.wx.WeixinUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 支付
		api = WXAPIFactory.createWXAPI(this, WeixinUtils.WX_APP_ID, false);
		api.handleIntent(getIntent(), this);
        }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the newest intent before it is handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
        	PayResp payResp = (PayResp) resp;
    	    Log.i("WXPayEntryActivity", "====>>>> 1");
		// Only a pay response is treated as a payment result. Any other type closes without a callback or
		// toast.
		if (payResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.i("WXPayEntryActivity", "====>>>> 2");
			// The JSON is built by joining strings and holds only the code. For example, errCode
			// -2 gives {"errCode":-2}.
			String result = "{\"errCode\":"+ payResp.errCode+"}";
			// The pay callback runs for every pay result, success or error, before the toast is
			// shown.
			WeixinUtils.getInstance().runPayCallback(result);
			String errorCodeString = "微信："+payResp.errCode+",";
			if(payResp.errCode == BaseResp.ErrCode.ERR_OK){
				Toast.makeText(this,"支付成功", Toast.LENGTH_SHORT).show();
			}else if (payResp.errCode == BaseResp.ErrCode.ERR_COMM) {
				Toast.makeText(this, errorCodeString+"一般错误", Toast.LENGTH_SHORT).show();
			}else if (payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
			}else if (payResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
				Toast.makeText(this, errorCodeString+"支付发送失败", Toast.LENGTH_SHORT).show();
			}else if (payResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
				Toast.makeText(this, errorCodeString+"认证被否决", Toast.LENGTH_SHORT).show();
			}else if (payResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
				Toast.makeText(this, errorCodeString+"不支持错误", Toast.LENGTH_SHORT).show();
			}else {
				// Unlisted codes get a longer toast that shows the raw number in brackets.
				Toast.makeText(this, "微信支付出错，错误代码：["+payResp.errCode+"]", Toast.LENGTH_LONG).show();
			}
		}
		// The activity finishes after each response, so it stays open only while a result is being
		// handled.
		finish();
	}

}
