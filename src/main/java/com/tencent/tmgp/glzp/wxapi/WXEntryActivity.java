/*
 * Handles what the WeChat SDK delivers to this app for sharing, login, mini program launch and
 * subscribe messages. onCreate registers through the WeixinUtils singleton and passes the
 * launching intent to its wxAPI, which then calls onReq or onResp. onReq turns incoming requests
 * into JSON and stores it in WeixinUtils.fromWXReqJSON. onResp turns each known response type into
 * JSON and either runs a Lua callback with it or stores it. It then shows a toast for the error
 * code and finishes. The private *2JSONObject helpers build the nested message JSON for
 * show-message requests, and tag each media object with a "mediaType".
 */
package com.tencent.tmgp.glzp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.seltedor.utils.ToolUtils;
import com.seltedor.utils.wx.WeixinUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXLocationObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration runs first on each creation, and wxAPI is then read from the same
		// singleton.
		WeixinUtils.getInstance().register(null);
		// This class does not override onNewIntent, so only the intent that created this instance
		// is handled here.
		WeixinUtils.getInstance().wxAPI.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		try {
			JSONObject json = new JSONObject();
			// Only get-message, show-message and launch requests are read, using the request class
			// each is cast to. Any other type leaves json empty, so fromWXReqJSON becomes "{}".
			switch (baseReq.getType()){
				case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
					GetMessageFromWX.Req getReq = (GetMessageFromWX.Req)baseReq;
					json.put("type", "GetMessageFromWXReq");
					json.put("username", getReq.username);
					json.put("lang", getReq.lang);
					json.put("country", getReq.country);
					break;
				case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
					ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req)baseReq;
					json.put("type", "ShowMessageFromWXReq");
					json.put("country", showReq.country);
					json.put("lang", showReq.lang);
					// The whole media message is nested under "message". If it is null,
					// message2JSONObject throws NullPointerException, which is caught below and
					// leaves fromWXReqJSON null.
					json.put("message", message2JSONObject(showReq.message));
					break;
				case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
					LaunchFromWX.Req launchReq = (LaunchFromWX.Req)baseReq;
					json.put("type", "LaunchFromWXReq");
					json.put("country", launchReq.country);
					json.put("lang", launchReq.lang);
					json.put("messageAction", launchReq.messageAction);
					json.put("messageExt", launchReq.messageExt);
					break;
			}
			// Each request overwrites the previous value in the shared singleton field.
			WeixinUtils.getInstance().fromWXReqJSON = json.toString();
		} catch (Exception e) {
			// This also catches a failed cast. fromWXReqJSON is then cleared, so no earlier request
			// is read as this one.
			System.out.println("==>> onReq："+e.toString());
			WeixinUtils.getInstance().fromWXReqJSON = null;
		}
	}
	
	@Override
	public void onResp(BaseResp baseResp) {
		// The prefix puts the raw code in front of the error toasts below. For example, errCode -5
		// gives "微信：-5," followed by the message text.
		String errorCodeString = "微信："+baseResp.errCode+",";
		
		// Share responses are cast to SendMessageToWX.Resp. The Lua callback gets every result,
		// not just success, and only ERR_OK adds the success toast.
		if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp) baseResp;
			
			JSONObject json = new JSONObject();
			try {
				json.put("errCode", sendResp.errCode);
				json.put("errStr", sendResp.errStr);
				json.put("openId", sendResp.openId);
				json.put("transaction", sendResp.transaction);
				
				// The Lua callback runs before the toast. If a put fails, both are skipped and the
				// exception toast is shown.
				WeixinUtils.getInstance().runLuaCallback(json.toString());
				
				if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(this, "分享异常", Toast.LENGTH_SHORT).show();
			}
		}else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			// A failed login sends nothing to Lua; only the shared error toast below reports it.
			if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
				Toast.makeText(this, "微信验证成功", Toast.LENGTH_SHORT).show();
				SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
				try {
					// The state string must be JSON with an integer "callback", which is the Lua
					// function id given to runLuaFunc. For example, state {"callback":12} calls
					// runLuaFunc(12, json). A missing or non-JSON state is caught and logged, and
					// no callback runs.
					JSONObject stateJSON = new JSONObject(authResp.state);
					int callback = stateJSON.getInt("callback");
					
					JSONObject json = new JSONObject();
					// The key is spelled "ErrCode" here, unlike "errCode" in the other results, so
					// the Lua side must read it this way.
					json.put("ErrCode", authResp.errCode);
					json.put("code", authResp.code);
					json.put("lang", authResp.lang);
					json.put("country", authResp.country);
					
					ToolUtils.getInstance().runLuaFunc(callback, json.toString());
				} catch (Exception e) {
					System.out.println("微信验证异常："+e.toString());
				}
			}
		}else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
			try {
				JSONObject json = new JSONObject();
				json.put("errCode", launchMiniProgramResp.errCode);
				
				if (launchMiniProgramResp.errStr != null) {
					json.put("errStr", launchMiniProgramResp.errStr);
				}
				
				if (launchMiniProgramResp.extMsg != null) {
					json.put("extMsg", launchMiniProgramResp.extMsg);
				}

				// With a positive shareCallback the result goes to Lua at once. Otherwise, for
				// example when shareCallback is 0, it is kept in launchMiniProgramJSON for other
				// code to read later.
				if (WeixinUtils.getInstance().shareCallback > 0) {
					WeixinUtils.getInstance().runLuaCallback(json.toString());
				}else {
					WeixinUtils.getInstance().launchMiniProgramJSON = json.toString();
				}
			} catch (Exception e) {
				System.out.println("微信拉起小程序异常："+e.toString());
			}
		}else if (baseResp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			SubscribeMessage.Resp subscribeMessageResp = (SubscribeMessage.Resp) baseResp;
			try {
				JSONObject json = new JSONObject();
				json.put("errCode", subscribeMessageResp.errCode);
				
				if (subscribeMessageResp.errStr != null) {
					json.put("errStr", subscribeMessageResp.errStr);
				}
				
				if (subscribeMessageResp.templateID != null) {
					json.put("templateId", subscribeMessageResp.templateID);
				}
				
				// scene is always written. The optional string fields are added only when
				// non-null, so an absent key means null.
				json.put("scene", subscribeMessageResp.scene);
				
				if (subscribeMessageResp.action != null) {
					json.put("action", subscribeMessageResp.action);
				}
				
				if (subscribeMessageResp.reserved != null) {
					json.put("reserved", subscribeMessageResp.reserved);
				}
				
				if (subscribeMessageResp.openId != null) {
					json.put("openId", subscribeMessageResp.openId);
				}

				WeixinUtils.getInstance().runLuaCallback(json.toString());
			} catch (Exception e) {
				System.out.println("微信拉起小程序异常："+e.toString());
			}
		}
		
		// This switch runs for every response type after the type-specific branch above. A
		// cancelled share, for example, both calls Lua and shows the cancel toast. ERR_OK shows
		// nothing here; the success toasts come from the branches above.
		int code = baseResp.errCode;
		switch (code) {
		case BaseResp.ErrCode.ERR_OK:
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			Toast.makeText(this, errorCodeString+"不支持错误", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, errorCodeString+"认证被否决", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Toast.makeText(this, errorCodeString+"发送失败", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_COMM:
			Toast.makeText(this, errorCodeString+"一般错误", Toast.LENGTH_SHORT).show();
			break;
		default:
			if (code != BaseResp.ErrCode.ERR_OK) {
				Toast.makeText(this, "微信错误代码：["+baseResp.errCode+"]", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
		// The activity finishes on every path, including response types that no branch above
		// handles.
		finish();
	}

	/**
	 * 创建一个object
	 * @param mediaType
	 * @return
	 * @throws JSONException
	 */
	private JSONObject createJSONObject(String mediaType) throws JSONException{
		// Every media helper starts from this object, so the receiver can tell the media kind from
		// "mediaType" alone.
		JSONObject json = new JSONObject();
		json.put("mediaType", mediaType);
		return json;
	}
	
	/**
	 * NO_WRAP keeps the Base64 output on one line with no line breaks inside the JSON string. A
	 * missing array gives null, and put() then leaves its key out.
	 */
	private static String base64(byte[] data){
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}
	
	/**
	 * 把微信分享的WXImageObject转化成JSON表示
	 * @param image
	 * @return
	 * @throws JSONException
	 */
	private JSONObject image2JSONObject(WXImageObject image) throws JSONException{
		JSONObject json = createJSONObject("image");
		// Raw image bytes are carried as Base64 text, because JSON cannot hold byte arrays.
		json.put("imageData", base64(image.imageData));
		return json;
	}
	
	/**
	 * 把微信分享的WXMusicObject转化成JSON表示
	 * @param music
	 * @return
	 * @throws JSONException
	 */
	private JSONObject music2JSONObject(WXMusicObject music) throws JSONException{
		JSONObject json = createJSONObject("music");
		json.put("musicUrl", music.musicUrl);
		json.put("musicLowBandUrl", music.musicLowBandUrl);
		json.put("musicDataUrl", music.musicDataUrl);
		// All four URLs are copied as they are; a null one is left out of the object.
		json.put("musicLowBandDataUrl", music.musicLowBandDataUrl);
		return json;
	}
	
	/**
	 * 把微信分享的WXVideoObject转化成JSON表示
	 * @param video
	 * @return
	 * @throws JSONException
	 */
	private JSONObject video2JSONObject(WXVideoObject video) throws JSONException{
		JSONObject json = createJSONObject("video");
		// Both the normal and the low-band video URLs are copied.
		json.put("videoUrl", video.videoUrl);
		json.put("videoLowBandUrl", video.videoLowBandUrl);
		return json;
	}
	
	/**
	 * 把微信分享的WXWebpageObject转化成JSON表示
	 * @param webpage
	 * @return
	 * @throws JSONException
	 */
	private JSONObject webpage2JSONObject(WXWebpageObject webpage) throws JSONException{
		JSONObject json = createJSONObject("webpage");
		json.put("webpageUrl", webpage.webpageUrl);
		return json;
	}
	
	/**
	 * 把微信分享的WXAppExtendObject转化成JSON表示
	 * @param appextend
	 * @return
	 * @throws JSONException
	 */
	private JSONObject appextend2JSONObject(WXAppExtendObject appextend) throws JSONException{
		JSONObject json = createJSONObject("appextend");
		// filePath is exported under the key "url", not "filePath".
		json.put("url", appextend.filePath);
		json.put("extInfo", appextend.extInfo);
		// The file bytes go through the same Base64 helper as the images.
		json.put("fileData", base64(appextend.fileData));
		return json;
	}
	
	/**
	 * 把微信分享的WXEmojiObject转化成JSON表示
	 * @param emoji
	 * @return
	 * @throws JSONException
	 */
	private JSONObject emoji2JSONObject(WXEmojiObject emoji) throws JSONException{
		// The tag is "emoticon" and the key is "emoticonData", not the SDK's emoji naming.
		JSONObject json = createJSONObject("emoticon");
		json.put("emoticonData", base64(emoji.emojiData));
		return json;
	}
	
	/**
	 * 把微信分享的WXFileObject转化成JSON表示
	 * @param file
	 * @return
	 * @throws JSONException
	 */
	private JSONObject file2JSONObject(WXFileObject file) throws JSONException{
		JSONObject json = createJSONObject("file");
		json.put("fileData", base64(file.fileData));
		return json;
	}
	
	/**
	 * 把微信分享的WXLocationObject转化成JSON表示
	 * @param location
	 * @return
	 * @throws JSONException
	 */
	private JSONObject location2JSONObject(WXLocationObject location) throws JSONException{
		JSONObject json = createJSONObject("location");
		// lng and lat are written as JSON numbers, not strings.
		json.put("lng", location.lng);
		json.put("lat", location.lat);
		return json;
	}
	
	/**
	 * 把微信分享的WXTextObject转化成JSON表示
	 * @param text
	 * @return
	 * @throws JSONException
	 */
	private JSONObject text2JSONObject(WXTextObject text) throws JSONException{
		JSONObject json = createJSONObject("text");
		// The SDK field text is exported under the key "contentText".
		json.put("contentText", text.text);
		return json;
	}
	
	/**
	 * 把微信分享的WXMiniProgramObject转化成JSON表示
	 * @param miniProgram
	 * @return
	 * @throws JSONException
	 */
	private JSONObject miniProgram2JSONObject(WXMiniProgramObject miniProgram) throws JSONException{
		JSONObject json = createJSONObject("miniProgram");
		json.put("webpageUrl", miniProgram.webpageUrl);
		json.put("userName", miniProgram.userName);
		json.put("path", miniProgram.path);
		// withShareTicket is written as a JSON boolean.
		json.put("withShareTicket", miniProgram.withShareTicket);
		// The SDK field miniprogramType is exported with a capital P, as "miniProgramType".
		json.put("miniProgramType", miniProgram.miniprogramType);
		return json;
	}
	
	/**
	 * 把WXMediaMessage转化JSON表示
	 * @param message
	 * @return
	 * @throws JSONException
	 */
	private JSONObject message2JSONObject(WXMediaMessage message) throws JSONException{
		// The common message fields are written first; the media-specific object is nested under
		// "mediaObject" below.
		JSONObject json = new JSONObject();
		json.put("title", message.title);
		json.put("description", message.description);
		json.put("thumbData", base64(message.thumbData));
		json.put("mediaTagName", message.mediaTagName);
		json.put("messageExt", message.messageExt);
		json.put("messageAction", message.messageAction);
		
		//处理子类
		if (message.mediaObject instanceof WXImageObject) {
			WXImageObject image = (WXImageObject)message.mediaObject;
			json.put("mediaObject", image2JSONObject(image));
		}else if (message.mediaObject instanceof WXMusicObject) {
			WXMusicObject music = (WXMusicObject)message.mediaObject;
			json.put("mediaObject", music2JSONObject(music));
		}else if (message.mediaObject instanceof WXVideoObject) {
			WXVideoObject video = (WXVideoObject)message.mediaObject;
			json.put("mediaObject", video2JSONObject(video));
		}else if (message.mediaObject instanceof WXWebpageObject) {
			WXWebpageObject webpage = (WXWebpageObject)message.mediaObject;
			json.put("mediaObject", webpage2JSONObject(webpage));
		}else if (message.mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject appextend = (WXAppExtendObject)message.mediaObject;
			json.put("mediaObject", appextend2JSONObject(appextend));
		}else if (message.mediaObject instanceof WXEmojiObject) {
			WXEmojiObject emoji = (WXEmojiObject)message.mediaObject;
			json.put("mediaObject", emoji2JSONObject(emoji));
		}else if (message.mediaObject instanceof WXFileObject) {
			WXFileObject file = (WXFileObject)message.mediaObject;
			json.put("mediaObject", file2JSONObject(file));
		}else if (message.mediaObject instanceof WXLocationObject) {
			WXLocationObject location = (WXLocationObject)message.mediaObject;
			json.put("mediaObject", location2JSONObject(location));
		}else if (message.mediaObject instanceof WXTextObject) {
			WXTextObject text = (WXTextObject)message.mediaObject;
			json.put("mediaObject", text2JSONObject(text));
		}else if (message.mediaObject instanceof WXMiniProgramObject) {
			WXMiniProgramObject miniProgram = (WXMiniProgramObject)message.mediaObject;
			json.put("mediaObject", miniProgram2JSONObject(miniProgram));
		}
			
		// The caller puts this object into the request JSON under "message".
		return json;
	}
}
