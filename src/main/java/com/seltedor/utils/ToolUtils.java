/*
 * Lets Lua game code reach Android services through the Cocos2d-x Lua–Java bridge: the clipboard,
 * saving to the gallery, battery events, an embedded WebView, installing and launching packages,
 * screen orientation, settings screens, device and memory info, deep-link parameters and storage
 * sizes. Most static methods work through the single instance in s_instance, whose activity is set
 * by init, so getInstance and init must run before them. Results go back to Lua as strings on the
 * GL thread, through runLuaFunc (call once, then release) or runLuaFuncNoRemove (keep for repeated
 * calls). View and clipboard work is posted to the UI thread, and a callback field holding -1
 * means no Lua function is held.
 */
package com.seltedor.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.seltedor.utils.permission.PermissionCallBack;
import com.seltedor.utils.permission.PermissionUtils;
import com.tencent.tmgp.glzp.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared between the static entry points lives in the fields of the one instance, not in
 * static fields.
 */
public class ToolUtils {

	/**
	 * Set by init and used for system services, the UI and GL threads, and every startActivity
	 * call made here.
	 */
	private Cocos2dxActivity m_mainActivity = null;

	/**
	 * Battery charge as a fraction from 0 to 1, written only by the receiver from initBattery; it
	 * stays 0 until that receiver gets its first broadcast.
	 */
	public float batteryLevel = 0;
	/**
	 * Raw BatteryManager status from the same receiver; -1 until a broadcast arrives, which
	 * getBatteryState reports as "UnKnow".
	 */
	public int batteryState = -1;
	/**
	 * The receiver currently registered, whether from initBattery or registerBatteryChangedEvent;
	 * stopBattery and registerBatteryChangedEvent unregister whichever one this holds.
	 */
	private BroadcastReceiver batteryReceiver = null;
	/**
	 * Lua function id for battery events, or -1 when none is held.
	 */
	private int _batteryCallback = -1;

	/**
	 * Full-screen container that is added to the activity's content once and kept after
	 * destroyWebView, so a later displayWebView puts a new WebView into it.
	 */
	private RelativeLayout _webLayout = null;
	private WebView        _webView   = null;

	/**
	 * Deep-link query parameters that getUri fills in; each is null when absent, and the getters
	 * return "" in that case.
	 */
	private String _uriGame;
	private String _uriRoomId;
	private String _uriExtend;
	/**
	 * Lua function for deep links. getUri calls it without releasing it, so it fires for every
	 * link until addOpenUrlCallback replaces it or delOpenUrlCallback clears it.
	 */
	private int    _uriCallback = -1;

	/**
	 * One-shot Lua function for orientation changes; doOrientationChangeCallback runs it through
	 * runLuaFunc, which releases it, and then resets this to -1.
	 */
	private int _orientationChangeCallback = -1;

	private static ToolUtils s_instance;
	/**
	 * Creates the shared instance lazily. The static methods read s_instance directly, so this and
	 * init must have run before any of them.
	 */
	public static ToolUtils getInstance(){
		if (s_instance == null) {
			s_instance = new ToolUtils();
		}

		return s_instance;
	}

	/**
	 * Posted to the UI thread so it can be called from the GL thread, where Lua code runs.
	 */
	public static void showTextbox(final String text){
		s_instance.m_mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(s_instance.m_mainActivity, text, Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Returns at once. A short-lived thread posts the clipboard write to the main looper, so the
	 * text lands on the clipboard a little later, with the label "text".
	 */
	public static void copyText(final String tmpText){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				// 获取剪贴板管理服务
				ClipboardManager cmb = (ClipboardManager)s_instance.m_mainActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// 讲一个字符串对象放在剪贴板中
				cmb.setPrimaryClip(ClipData.newPlainText("text", tmpText));
			}
		};

		// 创建一个线程
		Thread th = new Thread() {
			@Override
			public void run() {
				// A Handler bound to the main looper runs the posted runnable on the UI thread,
				// whichever thread builds it.
				Handler handler = new Handler(Looper.getMainLooper());

				// 将 Runnable 投递到主线程的消息队列中执行
				handler.post(runnable);
			}
		};
		th.start();
	}

	/**
	 * Reads the clipboard on the UI thread and passes the first item's text to Lua. Lua is called
	 * only when the clip exists, is plain text and item 0 has text; for an empty or non-text
	 * clipboard, nothing is sent back.
	 */
	public static void getClipText(final int funcId){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				try{
					ClipboardManager ctext  = (ClipboardManager)s_instance.m_mainActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					if (!ctext.hasPrimaryClip()) {
						Log.w("getClipText", "----- >>>>>> getClipText has nothing text");
					}else{
						ClipData clipdata = ctext.getPrimaryClip();
						if (clipdata != null){
							ClipDescription description = ctext.getPrimaryClipDescription();

							// Only the plain-text MIME type counts, and only item 0 is read, even
							// when the clip holds more items.
							boolean isSuccess = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
							if(isSuccess && clipdata.getItemAt(0) != null && clipdata.getItemAt(0).getText() != null)
							{
								String tmpText = clipdata.getItemAt(0).getText().toString();
								Log.w("getCliptext", "getCliptext text = == " + tmpText);
								s_instance.runLuaFunc( funcId, tmpText);
							}
						}
					}
				}catch (Exception e){
					// Any exception here is logged and swallowed, so Lua again gets no answer.
					Log.w("getClipText", "is error please tell me why ==== begin >>>>>>>>");
					e.printStackTrace();
					Log.w("getClipText", "is error please tell me why ==== end >>>>>>>>");
				}
			}
		};

		// 创建一个线程
		Thread th = new Thread() {
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());

				// 将 Runnable 投递到主线程的消息队列中执行
				handler.post(runnable);
			}
		};
		th.start();
	}
	
	/**
	 * Decodes the Base64 image, adds it to MediaStore and asks the scanner to index the returned
	 * URI. Title and description come from the current time, so at 1000 ms they are "1000title"
	 * and "1000descr". Lua is then called with an empty string whether or not the insert worked.
	 */
	public static void savePicWithData(String data, int funcId) {
		//异常处理没做
		byte[] decode = Base64.decode(data, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		long time = System.currentTimeMillis();
		String title=time+"title";
		String description = time+"descr";
		String imgPath = MediaStore.Images.Media.insertImage(s_instance.m_mainActivity.getContentResolver(), bitmap,title, description);
		
		if (imgPath != null) {
			Uri uri = Uri.parse(imgPath);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			s_instance.m_mainActivity.sendBroadcast(intent);
		}
		//exec LUA
		s_instance.runLuaFunc(funcId, "");
	}
	
	/**
	 * Copies the image file at path into MediaStore and reports {"result":true} only when the
	 * insert returns a URI. The description repeats the time, so at 1000 ms it is
	 * "10001000-descr".
	 */
	public static void savePicWithPathReal(String path, int funcId) throws JSONException {
		boolean result = false;
		try {
			ContentResolver cr = s_instance.m_mainActivity.getContentResolver();
			long time = System.currentTimeMillis();
			String title=time+"-title";
			String description = time+time+"-descr";
			String imgPath = MediaStore.Images.Media.insertImage(cr, path,title, description);
			if (imgPath != null) {
				Uri uri = Uri.parse(imgPath);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				s_instance.m_mainActivity.sendBroadcast(intent);
				result = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Placed in finally, so Lua gets {"result":false} even when the file is missing. A
			// JSONException from put escapes to the caller.
			JSONObject json = new JSONObject();
			json.put("result", result);
			s_instance.runLuaFunc(funcId, json.toString());
		}
	}
	
	public static void openPhoto(int fun, String size){
		ImageCrop.openPhoto(fun, size);
	}

	/**
	 * Asks for read-storage permission, then saves through savePicWithPathReal. The list form
	 * saves once for each granted entry that equals READ_EXTERNAL_STORAGE, while the no-argument
	 * form saves at once. When the permission is denied, only a toast is shown and Lua is never
	 * called.
	 */
	public static void savePicWithPath(final String path, final int funcId){
		PermissionUtils.requestPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionCallBack() {
			
			@Override
			public void doSomeGranted(List<String> grantList) {
				// whatever to do after granted
				for (String tmp : grantList) {
					if (tmp.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						try {
							savePicWithPathReal(path, funcId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void doSomeGranted() {
				try {
					savePicWithPathReal(path, funcId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void doSomeDenied(List<String> deniedList) {
				Toast.makeText(App.getInstance().getContext(), "请先授权以使用保存图片功能", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * On Android 10 and above, returns the app's own external "Download" directory, which scoped
	 * storage allows without a storage permission. Below 10, returns the external storage root
	 * when it is mounted, and "" otherwise.
	 */
	public static String getExternalStorageDirectory(){
		System.out.println("getExternalStorageDirectory");

		String ret = "";

		// 适配分区存储
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){ // android 10
			File dataDir = s_instance.getMainActivity().getExternalFilesDir("Download");

			ret = dataDir.getAbsolutePath();
			
		}else{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				ret = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}

		return ret;
	}

	/**
	 * Must run before any static method, since almost all of them reach the activity through this
	 * field.
	 */
	public void init(Cocos2dxActivity activity){
		m_mainActivity = activity;
	}

	/**
	 * Returns the fraction kept by initBattery's receiver, so it stays 0 if initBattery was never
	 * called.
	 */
	public static float getBatteryLevel(){
		return s_instance.batteryLevel;
	}


	/**
	 * 2 is charging, 5 is full, and 3 (discharging) or 4 (not charging) is unplugged. Every other
	 * status, including the initial -1, reports "UnKnow".
	 */
	public static String getBatteryState(){
		String retStr = "UnKnow";
		if (s_instance.batteryState == BatteryManager.BATTERY_STATUS_CHARGING){
			retStr = "Charging";
		}else if (s_instance.batteryState == BatteryManager.BATTERY_STATUS_FULL){
			retStr = "Full";
		}else if (s_instance.batteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING || s_instance.batteryState == BatteryManager.BATTERY_STATUS_DISCHARGING){
			retStr = "Unplugged";
		}
		return retStr;
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state right
	 * after registration, and later changes after that.
	 */
	public void initBattery(){
		batteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);
					// For example, level 37 and scale 50 give 0.74.
					batteryLevel = (float)level / scale;
					batteryState = intent.getIntExtra("status", -1);
				}
			}
		};

		m_mainActivity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	}

	/**
	 * Unregisters whatever receiver batteryReceiver holds now; after onBatteryChanged that is the
	 * Lua-reporting receiver, not the one made by initBattery.
	 */
	public void stopBattery(){
		m_mainActivity.unregisterReceiver(batteryReceiver);
	}


	public static void onBatteryChanged(int lua_callback){
		s_instance.registerBatteryChangedEvent(lua_callback);
	}

	/**
	 * Values are pixels: x and y become margins from the container's top-left corner, and w and h
	 * become the view size.
	 */
	public static void displayWebView(int x, int y, int w, int h){
		s_instance.initViewSize(x, y, w, h);
	}

	/**
	 * Does nothing if no WebView exists when the posted task runs.
	 */
	public static void updateURL(String url){
		s_instance.openURL(url);
	}

	public static void removeWebView(){
		s_instance.destroyWebView();
	}

	/**
	 * From Android N on, the APK is shared as a content URI from the FileProvider with authority
	 * "<package>.fileprovider", along with a read grant. Older versions use a plain file URI. If
	 * getUriForFile throws, the error is printed and the intent is started with no data.
	 */
	public static void installPackage(String apkPath){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(apkPath);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = FileProvider.getUriForFile(s_instance.m_mainActivity
						, s_instance.m_mainActivity.getPackageName() + ".fileprovider",
						file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		s_instance.m_mainActivity.startActivity(intent);
	}

	/*
	* 打开"安装未知来源应用"权限界面
	* */
	public static void openInstallUnKnownApk() {
		// Opens this app's page for allowing unknown-source installs on Android 8.0 and above; on
		// older versions it does nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { //8.0+
			Uri packageUri = Uri.parse("package:" + s_instance.m_mainActivity.getPackageName());
			Intent installIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
			s_instance.m_mainActivity.startActivity(installIntent);
		}
	}

	/**
	 * Returns true when PackageManager knows the package; NameNotFoundException leaves packageInfo
	 * null, which gives false.
	 */
	public static boolean isInstalled(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = s_instance.m_mainActivity.getPackageManager().getPackageInfo(packageName,0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo != null;
	}

	/**
	 * Same lookup, but the answer goes to Lua as {"result":1} when installed and {"result":0} when
	 * not.
	 */
	public static void isInstalledForLua(String packageName, int funcId) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = s_instance.m_mainActivity.getPackageManager().getPackageInfo(packageName,0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo == null) {
			s_instance.runLuaFunc(funcId, "{\"result\":0}");
		} else {
			s_instance.runLuaFunc(funcId, "{\"result\":1}");
		}
	}

	public static void launchApp(String packageName) {
		Intent launchIntent = s_instance.m_mainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
		// null when the app is missing or has no launcher screen: nothing to start
		if (launchIntent != null) {
			s_instance.m_mainActivity.startActivity(launchIntent);
		}
	}

	/**
	 * Releases any previous deep-link function before storing the new one, so only one is held at
	 * a time.
	 */
	public static void addOpenUrlCallback(int funcId){
		if (s_instance._uriCallback != -1){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(s_instance._uriCallback);
			s_instance._uriCallback = -1;
		}

		s_instance._uriCallback = funcId;
	}

	public static void delOpenUrlCallback(){
		if (s_instance._uriCallback != -1){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(s_instance._uriCallback);
			s_instance._uriCallback = -1;
		}
	}

	/**
	 * Returns the value getUri stored, or "" when the link had no "game" parameter or no link was
	 * handled.
	 */
	public static String getUriName(){
		if (s_instance._uriGame != null){
			return s_instance._uriGame;
		}else{
			return "";
		}
	}

	public static void setUriName(String name){
		s_instance._uriGame = name;
	}

	public static String getUriRoomId(){
		if (s_instance._uriRoomId != null){
			return s_instance._uriRoomId;
		}else{
			return "";
		}
	}

	public static void setUriRoomId(String roomid){
		s_instance._uriRoomId = roomid;
	}

	public static String getUriExtend(){
		if (s_instance._uriExtend != null){
			return s_instance._uriExtend;
		}else{
			return "";
		}
	}

	public static void setUriExtend(String extend) {
		s_instance._uriExtend = extend;
	}

	/**
	 * Releases any older orientation callback and stores funcId. Nothing calls it here; it waits
	 * for doOrientationChangeCallback.
	 */
	public static void changeOrientationToLandscape(int funcId){
		s_instance.removeOrientationChangeCallback();
		s_instance._orientationChangeCallback = funcId;

		s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/**
	 * Leaves any stored orientation callback in place.
	 */
	public static void changeOrientationToLandscape(){
		s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	public static void changeOrientationToPortrait(int funcId){
		s_instance.removeOrientationChangeCallback();
		s_instance._orientationChangeCallback = funcId;

		s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void changeOrientationToPortrait(){
		s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Drops the stored callback without calling it.
	 */
	public void removeOrientationChangeCallback(){
		if (_orientationChangeCallback != -1){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(_orientationChangeCallback);
			_orientationChangeCallback = -1;
		}
	}

	/**
	 * Only the id is reset here, because runLuaFunc already releases the function after calling
	 * it.
	 */
	public void doOrientationChangeCallback(String str){
		if (_orientationChangeCallback != -1){
			runLuaFunc(_orientationChangeCallback, str);

			_orientationChangeCallback = -1;
		}
	}

	/**
	 * Stores func and then runs it at once with "" after requesting the orientation. An empty
	 * string picks sensor landscape, "LandscapeLeft" picks reverse landscape and "LandscapeRight"
	 * picks landscape. Any other string leaves the orientation as it was but still fires the
	 * callback.
	 */
	public static void fixLandscape(String orientation, int func) {
		s_instance.removeOrientationChangeCallback();
		s_instance._orientationChangeCallback = func;
		if (orientation.isEmpty()) {
			//fix之前的情况
			s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			//LandscapeRight横盖	LandscapeLeft竖盖
			if (orientation.equals("LandscapeLeft")) {
				s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (orientation.equals("LandscapeRight")) {
				s_instance.m_mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		// getInstance returns the same object as s_instance, so this runs the callback stored just
		// above.
		getInstance().doOrientationChangeCallback("");
	}

	/**
	 * Matches the name of a Settings constant case-insensitively, so "action_wifi_settings" opens
	 * Wi-Fi settings. The EXTRA_ and AUTHORITY names likewise use that constant's string value as
	 * the action, and any other text is used as the raw action string.
	 */
	public static void openSettins(String action) {
		Intent intent;

		if (action.equalsIgnoreCase("ACTION_SETTINGS")) {
			intent = new Intent(Settings.ACTION_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_APN_SETTINGS")) {
			intent = new Intent(Settings.ACTION_APN_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_LOCATION_SOURCE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_WIRELESS_SETTINGS")) {
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_AIRPLANE_MODE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_ACCESSIBILITY_SETTINGS")) {
			intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_SECURITY_SETTINGS")) {
			intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_PRIVACY_SETTINGS")) {
			intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_WIFI_SETTINGS")) {
			intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_WIFI_IP_SETTINGS")) {
			intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_BLUETOOTH_SETTINGS")) {
			intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_DATE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_DATE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_SOUND_SETTINGS")) {
			intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_DISPLAY_SETTINGS")) {
			intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_LOCALE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_INPUT_METHOD_SETTINGS")) {
			intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_INPUT_METHOD_SUBTYPE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_USER_DICTIONARY_SETTINGS")) {
			intent = new Intent(Settings.ACTION_USER_DICTIONARY_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_APPLICATION_SETTINGS")) {
			intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_APPLICATION_DEVELOPMENT_SETTINGS")) {
			intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_QUICK_LAUNCH_SETTINGS")) {
			intent = new Intent(Settings.ACTION_QUICK_LAUNCH_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_MANAGE_APPLICATIONS_SETTINGS")) {
			intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS")) {
			intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_APPLICATION_DETAILS_SETTINGS")) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_SYNC_SETTINGS")) {
			intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_ADD_ACCOUNT")) {
			intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		} else if (action.equalsIgnoreCase("ACTION_NETWORK_OPERATOR_SETTINGS")) {
			intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_DATA_ROAMING_SETTINGS")) {
			intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_INTERNAL_STORAGE_SETTINGS")) {
			intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_MEMORY_CARD_SETTINGS")) {
			intent = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_SEARCH_SETTINGS")) {
			intent = new Intent(Settings.ACTION_SEARCH_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_DEVICE_INFO_SETTINGS")) {
			intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
		} else if (action.equalsIgnoreCase("ACTION_NFCSHARING_SETTINGS")) {
			intent = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
		} else if (action.equalsIgnoreCase("EXTRA_AUTHORITIES")) {
			intent = new Intent(Settings.EXTRA_AUTHORITIES);
		} else if (action.equalsIgnoreCase("EXTRA_INPUT_METHOD_ID")) {
			intent = new Intent(Settings.EXTRA_INPUT_METHOD_ID);
		} else if (action.equalsIgnoreCase("AUTHORITY")) {
			intent = new Intent(Settings.AUTHORITY);
		} else {
			intent = new Intent(action);
		}
		// Every intent carries this app's "package:" URI, which points
		// ACTION_APPLICATION_DETAILS_SETTINGS at this app. If no activity accepts the action
		// together with this data, the screen is opened without it.
		intent.setData(Uri.fromParts("package", s_instance.m_mainActivity.getPackageName(), null));
		try {
			s_instance.m_mainActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If the screen is still not found without the data, this second
			// ActivityNotFoundException goes up to the caller.
			s_instance.m_mainActivity.startActivity(intent.setData(null));
		}
	}

	/**
	 * Once CALL_PHONE is granted, places the call through ACTION_CALL with a "tel:" URI built from
	 * phoneNum. If it is denied, only a toast is shown.
	 */
	public static void callPhone(final String phoneNum) {
		PermissionUtils.requestPermission(new String[] {Manifest.permission.CALL_PHONE}, new PermissionCallBack() {
			@Override
			public void doSomeGranted(List<String> grantList) {
				// whatever to do after granted
				for (String tmp : grantList) {
					if (tmp.equals(Manifest.permission.CALL_PHONE)) {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
						s_instance.m_mainActivity.startActivity(callIntent);
					}
				}
			}

			@Override
			public void doSomeGranted() {
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
				s_instance.m_mainActivity.startActivity(callIntent);
			}

			@Override
			public void doSomeDenied(List<String> deniedList) {
				Toast.makeText(App.getInstance().getContext(), "请先授权以使用拨打电话功能", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The API level as text, for example "29" on Android 10.
	 */
	public static String getSystemVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getDeviceBrand() {
		return String.valueOf(Build.BRAND);
	}

	public static String getDeviceDevice() {
		return String.valueOf(Build.DEVICE);
	}

	public static String getDeviceManufacturer() {
		return String.valueOf(Build.MANUFACTURER);
	}

	public static String getDeviceMoudle() {
		return String.valueOf(Build.MODEL);
	}

	public static String getDeviceAndroidVersion() {
		return String.valueOf(Build.VERSION.RELEASE);
	}

	/**
	 * Mixes this VM's heap figures from Runtime with device-wide figures from ActivityManager and
	 * the process figures from ProcessUtils. "available" repeats availMem. When there are no
	 * process figures, "used" is put as null, and JSONObject drops that key instead of storing
	 * null.
	 */
	public static void getMemoryInfo(int funcId) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();

		ActivityManager am = (ActivityManager)Cocos2dxActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);

		JSONObject json = new JSONObject();
		try {
			//相对准确, 只有总内存裸数据是准确的
			JSONObject appProcessInfo = ProcessUtils.getAppProcessInfo();
			if (appProcessInfo != null) {
				json.put("processInfo", appProcessInfo);
			}
			json.put("maxMemory", maxMemory);
			json.put("totalMemory", totalMemory);
			json.put("freeMemory", freeMemory);
			json.put("memoryInfo.availMem", memoryInfo.availMem);
			json.put("memoryInfo.lowMemory", memoryInfo.lowMemory);
			json.put("memoryInfo.threshold", memoryInfo.threshold);
			json.put("memoryInfo.totalMem", memoryInfo.totalMem);
			json.put("available", memoryInfo.availMem);
			json.put("used", appProcessInfo != null ? appProcessInfo.opt("totalPrivateDirty") : null);//实时

			s_instance.runLuaFunc(funcId, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ids of zero or below are ignored. The function is called on the GL thread and then released,
	 * so an id can be answered only once through this method.
	 */
	public void runLuaFunc(final int lua_callback, final String rets){
		if (lua_callback <= 0)
			return;

		m_mainActivity.runOnGLThread(new Runnable(){
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(lua_callback, rets);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(lua_callback);
			}
		});
	}

	/**
	 * Same as runLuaFunc but without releasing, so the id stays valid for repeated events such as
	 * battery updates.
	 */
	public void runLuaFuncNoRemove(final int lua_callback, final String rets) {
		Log.i("ToolUtils", "runLuaFuncNoRemove => 1, funcId = " + lua_callback);
		if (lua_callback <= 0)
			return;

		m_mainActivity.runOnGLThread(new Runnable(){
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(lua_callback, rets);
			}
		});
	}

	/**
	 * Unregisters the old receiver at once on the calling thread, then builds and registers the
	 * new one on the GL thread. The receiver reports through lua_callback, which is also stored in
	 * _batteryCallback.
	 */
	private void registerBatteryChangedEvent(final int lua_callback){
		if (batteryReceiver != null){
			m_mainActivity.unregisterReceiver(batteryReceiver);
		}
		// The Lua callback is called on every battery broadcast, and released when a later call
		// replaces it.
		if (_batteryCallback != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(_batteryCallback);
		}
		_batteryCallback = lua_callback;
		m_mainActivity.runOnGLThread(new Runnable(){
			public void run() {
				batteryReceiver = new BroadcastReceiver() {
					public void onReceive(final Context context, final Intent intent) {
						if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
							int level = intent.getIntExtra("level", 0);
							int scale = intent.getIntExtra("scale", 100);
							// Defaults apply when an extra is missing; status here defaults to
							// FULL, whereas initBattery's receiver uses -1.
							int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
							int icon_small = intent.getIntExtra("icon-small", 0);
							int plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
							boolean present = intent.getBooleanExtra("present", false);
							int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_FULL);
							String technology = intent.getStringExtra("technology");
							int temperature = intent.getIntExtra("temperature", 0);
							int voltage = intent.getIntExtra("voltage", 0);

							try {
								JSONObject json = new JSONObject();

								json.put("level", level);
								json.put("scale", scale);
								json.put("health", health);
								json.put("icon", icon_small);
								json.put("plugged", plugged);
								json.put("present", present);
								json.put("status", status);
								json.put("technology", technology);
								json.put("temperature", temperature);
								json.put("voltage", voltage);

								runLuaFuncNoRemove(lua_callback, json.toString());
							} catch (Exception e) {
								System.out.println("battery receive exception:" + e.toString());
								e.printStackTrace();
							}
						}
					}
				};

				// 在新的接收器创建之后再注册
				m_mainActivity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		});

	}

	/**
	 * The container and the WebView are each created only once, so later calls just move and
	 * resize the existing view and set its options again.
	 */
	public void initViewSize(final int x, final int y, final int w, final int h){
		m_mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				if (_webLayout == null){
					_webLayout = new RelativeLayout(m_mainActivity);
					m_mainActivity.addContentView(_webLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				if (_webView == null) {
					_webView = new WebView(m_mainActivity);
					_webLayout.addView(_webView);
				}

				// The cast holds because adding the view to a RelativeLayout gave it
				// RelativeLayout.LayoutParams.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
				lp.leftMargin = x;
				lp.topMargin = y;
				lp.width = w;
				lp.height = h;
				_webView.setLayoutParams(lp);
				_webView.setBackgroundColor(Color.WHITE);
				_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				_webView.getSettings().setAppCacheEnabled(false);
				_webView.getSettings().setJavaScriptEnabled(true);

				CookieManager.getInstance().setAcceptCookie(true);
				_webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// Returning false keeps link navigation inside this WebView instead of
						// passing it to another app.
						return false;
					}
				});
			}
		});
	}

	/**
	 * Runs on the UI thread after any earlier posted initViewSize, so displayWebView followed by
	 * updateURL loads into the new view.
	 */
	public void openURL(final String url){
		m_mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				if (_webView != null){
					_webView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Only the WebView is destroyed; the container stays in the content view for reuse.
	 */
	public void destroyWebView(){
		m_mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				if (_webView != null){
					_webLayout.removeView(_webView);
					_webView.destroy();
					_webView = null;
				}
			}
		});
	}

	/**
	 * Clears the old parameters and reads the activity's launch intent. Only an ACTION_VIEW whose
	 * URI uses the expected scheme, compared case-insensitively, is handled. Its data is then
	 * cleared, so a second call on the same intent finds nothing.
	 */
	public void getUri(){
		System.out.println("===============>>>>>>>>>>>>>>>>>>>>> getUri");

		_uriGame = null;
		_uriRoomId = null;
		_uriExtend = null;

		Intent intent = m_mainActivity.getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null && uri.getScheme().equalsIgnoreCase("comlkgameguilinzp")) {
				// 清除数据，避免重复处理同一个链接
				intent.setData(null);

				_uriGame = uri.getQueryParameter("game");
				_uriRoomId = uri.getQueryParameter("roomid");
				_uriExtend = uri.getQueryParameter("extend");

				if (_uriGame != null){
					System.out.println("========>>>>>>>>>> _uriGame = " + _uriGame);
				}
				if (_uriRoomId != null){
					System.out.println("========>>>>>>>>>> _uriRoomId = " + _uriRoomId);
				}
				if (_uriExtend != null){
					System.out.println("========>>>>>>>>>> _uriExtend = " + _uriExtend);
				}

				// The fields are read again when this runs on the GL thread, and the JSON holds
				// only the keys that were present, for example {"game":"x"} when only game was
				// set.
				m_mainActivity.runOnGLThread(new Runnable(){
					public void run() {
						if (_uriCallback != -1){
							JSONObject json = new JSONObject();
							try {
								if (_uriGame != null){
									json.put("game", getUriName());
								}
								if (_uriRoomId != null){
									json.put("roomid", getUriRoomId());
								}
								if (_uriExtend != null){
									json.put("extend", getUriExtend());
								}

								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_uriCallback, json.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}


	/**
	 * Divides by 1024 at each step and cuts off the remainder. 500 gives "500B" and 2048 gives
	 * "2KB". Below 1 GB, the MB figure is already whole, so 5 MB gives "5.0MB". For GB, 1536 MB
	 * gives scaled 150 and "1.50GB".
	 */
	public static String getSizeOfBit(long fileS) {
		if (fileS < 1024) {
			return fileS + "B";
		}
		long sizeKB = fileS / 1024;
		if (sizeKB < 1024) {
			return sizeKB + "KB";
		}
		long sizeMB = sizeKB / 1024;
		if (sizeMB < 1024) {
			long scaled = sizeMB * 100;
			return scaled / 100 + "." + scaled % 100 + "MB";
		}
		long scaled = sizeMB * 100 / 1024;
		return scaled / 100 + "." + String.format(Locale.ROOT, "%02d", scaled % 100) + "GB";
	}

	// 获取ROM总内存
	public static String getDeviceROMInfo() {
		// A value equal to the SDK level string, or an empty value, is reported as no external
		// card. Otherwise StatFs gives "available/total" for that directory.
		String filesDir = FileUtils.getExternalFilesDir();

		//判断后期不存在外存返回extenal storage disk
		if (filesDir.equals(String.valueOf(Build.VERSION.SDK_INT))) {
			return "该设备没有外置SDCard";
		} else if (!TextUtils.isEmpty(filesDir)) {
			File romDir = new File(filesDir);
			StatFs statFs = new StatFs(romDir.getPath());
			long blockCount = statFs.getBlockCountLong();
			long blockSize = statFs.getBlockSizeLong();
			// 获取磁盘可用的大小
			long availableBlocks = statFs.getAvailableBlocksLong();
			String[] sizes = new String[2];
			// For example, 1000 free blocks of 4096 bytes is 4096000 bytes, which getSizeOfBit
			// shows as "3.0MB".
			sizes[0] = getSizeOfBit(availableBlocks * blockSize);
			sizes[1] = getSizeOfBit(blockCount * blockSize);
			return "ROM可用/ROM总共："+sizes[0]+"/"+sizes[1];
		}
		return "该设备没有外置SDCard";
	}
	public static String getDeviceDefaultLanguage() {
		return Locale.getDefault().getLanguage();
	}
	/**
	 * Starts the app through the application context when a launch intent exists, and otherwise
	 * shows a toast that names appName.
	 */
	public static void openThirdApp(String packageName, String appName) {
		Intent intent = s_instance.m_mainActivity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			App.getInstance().getContext().startActivity(intent);
		} else {
			Toast.makeText(App.getInstance().getContext(), "nothing to open, 请先安装" + appName + "！", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Runs the shell command "pm clear <package>" and blocks until it ends; any failure is printed
	 * and ignored.
	 */
	public static void clearAppData() {
		try {
			Runtime.getRuntime().exec("pm clear " + s_instance.m_mainActivity.getPackageName()).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by getExternalStorageDirectory, and by any code that needs the activity passed to init.
	 */
	public Cocos2dxActivity getMainActivity(){
		return m_mainActivity;
	}
}
