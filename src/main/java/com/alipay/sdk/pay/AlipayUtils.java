/*
 * Connects Lua script calls to the Alipay payment and share SDKs through one lazily created
 * singleton that holds the Cocos2dx activity. pay and payV2 store a Lua function id in a static
 * field and run PayTask.payV2 on a new worker thread. That thread posts the result map to
 * mHandler, which calls the Lua function with a one-field JSON and shows a toast chosen by
 * resultStatus. The send* methods parse a JSON string on the UI thread, build a SendMessageToZFB
 * request and keep the Lua function id in shareCallback until runLuaCallback invokes and releases
 * it.
 */
package com.alipay.sdk.pay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.seltedor.utils.ToolUtils;
import com.tencent.tmgp.glzp.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayUtils {
	
	private static AlipayUtils instance = null;
	
	private Cocos2dxActivity gameContext = null;
	
	/**
	 * Static so the worker threads and the handler read the same value; -1 means no payment is
	 * pending, and each pay or payV2 call overwrites it.
	 */
	private static int payFuncId = -1;
	
	/**
	 * Lua function id of the pending share, -1 when none; each send* call releases the previous id
	 * before storing the new one, and runLuaCallback uses it once.
	 */
	private int shareCallback = -1;
	
	/**
	 * App id passed to APAPIFactory.createZFBApi by every send* method.
	 */
	public static String APPID = "YOUR_ALIPAY_APP_ID";
	
	/**
	 * Calls init on every access, so a gameContext that was still null is looked up again each
	 * time.
	 */
	public static AlipayUtils getInstance()
	{
		init();
		return instance;
	}
	
	public static void init()
	{
		if (instance == null)
		{
			instance = new AlipayUtils();
		}
		// Checked separately from creating the instance so that a context unavailable on an
		// earlier call is picked up on a later one.
		if(instance.gameContext == null)
		{
			instance.gameContext = App.getInstance().getContext();
		}
		
	}
	
	//支付结果消息标识
	private static final int SDK_PAY_FLAG = 1;
	

	/**
	 * Bound to the main looper, whichever thread first calls getInstance() (pay()'s worker thread
	 * has none). Pay results from the worker threads are handled there.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				// 支付宝返回此次支付结果及加签
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				//回调Lua函数,只传递resultStatus值
				ToolUtils.getInstance().runLuaFunc(payFuncId, "{\"resultStatus\":\""+resultStatus+"\"}");
				// Reset right after the call so each stored id is used for one result only.
				payFuncId = -1;
				
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// instance is non-null here because the worker thread called getInstance
					// before posting this message.
					Toast.makeText(instance.gameContext, "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					// Prefix such as "支付宝：4000," used by the 8000, 4000, 6002 and 6004 branches;
					// 6001 and the fallback build their own text.
					String msgStr = "支付宝：" + resultStatus + ",";
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(instance.gameContext, msgStr+"支付结果确认中", Toast.LENGTH_SHORT)
								.show();

					} else if (TextUtils.equals(resultStatus, "4000")) {
						Toast.makeText(instance.gameContext, msgStr+"订单支付失败", Toast.LENGTH_SHORT)
								.show();

					} else if (TextUtils.equals(resultStatus, "6001")) {
						Toast.makeText(instance.gameContext, "支付取消", Toast.LENGTH_SHORT)
								.show();

					} else if (TextUtils.equals(resultStatus, "6002")) {
						Toast.makeText(instance.gameContext, msgStr+"网络连接出错", Toast.LENGTH_SHORT)
								.show();

					} else if (TextUtils.equals(resultStatus, "6004")) {
						// 支付结果未知（有可能已经支付成功）
						Toast.makeText(instance.gameContext, msgStr+"支付结果未知，如已付款但未收到金币，请联系客服查询", Toast.LENGTH_LONG)
						.show();
					} else {
					    // 其他值就可以判断为支付失败
						Toast.makeText(instance.gameContext, "支付宝支付出错，错误代码：["+resultStatus+"]，请联系支付宝查询", Toast.LENGTH_LONG)
								.show();
					}
				}
				

				break;
			}
			

			default:
				break;
			}
		};
	};
	
	/**
	 * 发起支付
	 * @param orderInfo 订单信息
	 * @param sign 签名
	 * @param funcID Lua回调函数
	 */
	public static void pay(final String orderInfo, String sign, int funcID)
	{
		
		try {
			// URL-encoded so characters such as + or & in the signature survive inside the order
			// string; if encoding throws, the raw sign is appended instead.
			sign = URLEncoder.encode(sign,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		//回调函数
		payFuncId = funcID;
	
		//加签
		final String payInfo= orderInfo + "&sign=\"" + sign
		+ "\"&sign_type=\"" + "RSA" + "\"";			
		
		// For orderInfo a="1" and sign ab+c, payInfo becomes a="1"&sign="ab%2Bc"&sign_type="RSA".
		// PayTask.payV2 blocks until the payment flow ends, so it runs on a new thread rather than
		// the caller's.
		Runnable payRunnable = new Runnable() {
	
			@Override
			public void run() {
				// getInstance here also makes sure the static instance and its context exist
				// before the handler uses them.
				PayTask alipay = new PayTask(getInstance().gameContext);
				Map<String, String> result = alipay.payV2(payInfo, true);
	
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// mHandler posts to the main looper, so the Lua callback and the toasts run on the
				// main thread.
				getInstance().mHandler.sendMessage(msg);
			}
		};
	
		// 在子线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Unlike pay, the order string is expected to be signed already and is passed to PayTask
	 * unchanged.
	 */
	public static void payV2(final String orderInfo, int funcID)
	{
		//回调函数
		payFuncId = funcID;
		
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(getInstance().gameContext);
				Map<String, String> result = alipay.payV2(orderInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				getInstance().mHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	/**
	 * Does nothing when no share is pending; otherwise it calls the stored function once, releases
	 * it and clears the id so later results are ignored.
	 */
	public void runLuaCallback(String jsonStr)
	{
		if (shareCallback != -1)
		{
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shareCallback, jsonStr);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(shareCallback);
			shareCallback = -1;
		}
	}
	
	public static void sendWebByUrl( final String info, int funcID)
	{
		System.out.println("alipayUtils sendWebByUrl");
		// The request is built and sent on the activity's UI thread, so the toasts and SDK calls
		// below run there.
		getInstance().gameContext.runOnUiThread( new Runnable() 
		{
			
			@Override
			public void run()
			{
				// instance is set because getInstance ran before runOnUiThread.
				IAPApi apiZFB = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
				// Returning here leaves shareCallback untouched, so funcID is neither stored nor
				// released.
				if(!apiZFB.isZFBAppInstalled()){
		        	Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
					return;
				}
				// 发送信息给目标组件
				try {
					JSONObject json = new JSONObject(info);
					APWebPageObject webpage = new APWebPageObject();
					// optString returns an empty string for any missing key, so absent fields
					// become "" rather than failing.
					webpage.webpageUrl = json.optString("wepageUrl");
					//分享的媒体内容
					APMediaMessage mediaMessage = new APMediaMessage();
					mediaMessage.mediaObject = webpage;
					mediaMessage.title = json.optString("title");
					mediaMessage.description = json.optString("desc");
					mediaMessage.thumbUrl = json.optString("thumbUrl");
					//request
					SendMessageToZFB.Req req = new SendMessageToZFB.Req();
					req.message = mediaMessage;
					req.transaction =  "WebShare" + System.currentTimeMillis();
					// optInt gives 0 for a missing or non-numeric scene, so any value other than 1
					// sends scene 0.
					if (json.optInt("scene") == 1)
					{
						req.scene = 1;
					}
					else
					{
						req.scene = 0;
					}
					//luaCallback
					if (getInstance().shareCallback != -1)
					{
						// The earlier function is released before being replaced, so only one
						// share callback is held at a time.
						Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
						getInstance().shareCallback = -1;
					}
					getInstance().shareCallback= funcID;
					//发送
					apiZFB.sendReq(req);
				} catch (JSONException e) {
					// On malformed JSON nothing is sent and funcID is not stored.
					e.printStackTrace();
				}
				
				
			}
		});
		
	}
	
	public static void sendWebByData( final String info, int funcID)
	{
		System.out.println("alipayUtils sendWebByData");
		getInstance().gameContext.runOnUiThread( new Runnable() 
		{
			
			@Override
			public void run()
			{
				IAPApi apiZFB = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
				if(!apiZFB.isZFBAppInstalled()){
		        	Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
					return;
				}
				// 发送信息给目标组件
				try {
					JSONObject json = new JSONObject(info);
					APWebPageObject webpage = new APWebPageObject();
					// Same fields as sendWebByUrl, except that the thumbnail comes from a local
					// file instead of a URL.
					webpage.webpageUrl = json.optString("wepageUrl");
					//分享的媒体内容
					APMediaMessage mediaMessage = new APMediaMessage();
					mediaMessage.mediaObject = webpage;
					mediaMessage.title = json.optString("title");
					mediaMessage.description = json.optString("desc");
					
					// decodeFile returns null when the path is missing or not a decodable image,
					// and that null is passed on to setThumbImage.
					Bitmap iconBitmap = BitmapFactory.decodeFile(json.optString("thumbFile"));
					mediaMessage.setThumbImage(iconBitmap);
					
					//request
					SendMessageToZFB.Req req = new SendMessageToZFB.Req();
					req.message = mediaMessage;
					req.transaction =  "WebShare" + System.currentTimeMillis();
					if (json.optInt("scene") == 1)
					{
						req.scene = 1;
					}
					else
					{
						req.scene = 0;
					}
					//luaCallback
					if (getInstance().shareCallback != -1)
					{
						Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
						getInstance().shareCallback = -1;
					}
					getInstance().shareCallback= funcID;
					//发送
					apiZFB.sendReq(req);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
	}
     
	public static void sendText( final String info, int funcID)
	{
		System.out.println("alipayUtils sendText");
		getInstance().gameContext.runOnUiThread( new Runnable() 
		{
			
			@Override
			public void run()
			{
				IAPApi apiZFB = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
				if(!apiZFB.isZFBAppInstalled()){
		        	Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
					return;
				}
				// 发送信息给目标组件
				try {
					JSONObject json = new JSONObject(info);
					APTextObject textObject = new APTextObject();
					textObject.text = json.optString("text");
					//分享的媒体内容
					APMediaMessage mediaMessage = new APMediaMessage();
					mediaMessage.mediaObject = textObject;
					//request
					SendMessageToZFB.Req req = new SendMessageToZFB.Req();
					req.message = mediaMessage;
					// The scene is fixed at 0, and the only JSON field read is text.
					req.scene = 0;
					//luaCallback
					if (getInstance().shareCallback != -1)
					{
						Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
						getInstance().shareCallback = -1;
					}
					getInstance().shareCallback= funcID;
					//发送
					apiZFB.sendReq(req);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void sendPhotoByData( final String info, int funcID)
	{
		System.out.println("alipayUtils sendPhotoByData");
		getInstance().gameContext.runOnUiThread( new Runnable() 
		{
			
			@Override
			public void run()
			{
				IAPApi apiZFB = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
				if(!apiZFB.isZFBAppInstalled()){
		        	Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
					return;
				}
				// 发送信息给目标组件
				try {
					JSONObject json = new JSONObject(info);
			        //filePath 为可访问的图片路径
			        String filePath = json.optString("filepath");
			        File file = new File(filePath);
			        // A missing file shows a toast and returns before shareCallback is changed, so
			        // any earlier pending callback stays in place.
			        if (!file.exists())
			        {
		            	Toast.makeText(instance.gameContext, "图片不存在", Toast.LENGTH_LONG).show();
		            	return;
					}
			        APImageObject imageObject = new APImageObject();
			        imageObject.setImagePath(filePath);
			        
			        // 初始化一个APMediaMessage数据对象
			        APMediaMessage mediaMessage = new APMediaMessage();
			        mediaMessage.mediaObject = imageObject;
			        
			        //创建发送请求Req
			        SendMessageToZFB.Req req = new SendMessageToZFB.Req();
			        req.message = mediaMessage;
			        req.transaction = "ImageShare" + System.currentTimeMillis(); 
				
					//luaCallback
					if (getInstance().shareCallback != -1)
					{
						Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
						getInstance().shareCallback = -1;
					}
					getInstance().shareCallback= funcID;
			        apiZFB.sendReq(req);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public static void sendPhotoByUrl( final String info, int funcID)
	{
		System.out.println("alipayUtils sendPhotoByUrl");
		getInstance().gameContext.runOnUiThread( new Runnable() 
		{
			
			@Override
			public void run()
			{
				IAPApi apiZFB = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
				if(!apiZFB.isZFBAppInstalled()){
		        	Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
					return;
				}
				// 发送信息给目标组件
				try {
					JSONObject json = new JSONObject(info);
					String  imageUrl = json.optString("imageUrl");
					//图片消息对象
			        APImageObject imageObject = new APImageObject();
			        // The image is referenced by URL rather than by a local path, and no existence
			        // check or scene is applied.
			        imageObject.imageUrl = imageUrl;
			        // 初始化一个APMediaMessage数据对象
			        APMediaMessage mediaMessage = new APMediaMessage();
			        mediaMessage.mediaObject = imageObject;
			        //创建发送请求Req
			        SendMessageToZFB.Req req = new SendMessageToZFB.Req();
			        req.message = mediaMessage;
			        req.transaction = "ImageShare" + System.currentTimeMillis(); 
					//luaCallback
					if (getInstance().shareCallback != -1)
					{
						Cocos2dxLuaJavaBridge.releaseLuaFunction(getInstance().shareCallback);
						getInstance().shareCallback = -1;
					}
					getInstance().shareCallback= funcID;
			        apiZFB.sendReq(req);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
}
