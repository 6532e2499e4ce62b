/*
 * Main Cocos2d-x activity: it sets up the window, registers itself with App and the helper
 * singletons, and passes lifecycle, activity-result, orientation and permission callbacks on to
 * the SDKs and utility classes. A static block loads the voice SDK's native library when the class
 * loads, before App.initSdk builds gameWrapper. onResume and onPause pair up: one registers the
 * network receiver and starts battery reading, the other undoes both, so a change to one needs the
 * same change in the other.
 */
package com.tencent.tmgp.glzp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.gme.av.wrapper.OpensdkGameWrapper;
import com.seltedor.utils.ApkDownloader;
import com.seltedor.utils.FileUtils;
import com.seltedor.utils.ImageCrop;
import com.seltedor.utils.NetWorkStateReceiver;
import com.seltedor.utils.NetWorkUtils;
import com.seltedor.utils.ToolUtils;
import com.seltedor.utils.permission.PermissionUtils;
import com.seltedor.utils.permission.PermissionUtilsV2;
import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;
import com.tencent.ysdk.api.YSDKApi;

import java.security.Security;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Glzp extends Cocos2dxActivity {

        /**
         * Assigned in onCreate after super.onCreate, so it is still null while super.onCreate
         * runs.
         */
        public static Glzp instance = null;
        static {
                // Runs once when the class loads, ahead of any OpensdkGameWrapper being
                // constructed in App.initSdk.
                OpensdkGameWrapper.loadSdkLibrary();
            }
        /**
         * Package-private so App.initSdk can assign it; null until then.
         */
        static OpensdkGameWrapper gameWrapper; 

        // init
        @Override
        public void onCreate(Bundle savedInstanceState) {

                // On Android 9 and later the game goes fullscreen with no title and draws into the
                // short-edge display cutout. Android requires requestWindowFeature before any
                // content view is set, so this block runs before super.onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        
                                requestWindowFeature( Window.FEATURE_NO_TITLE );
                                this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
                                WindowManager.LayoutParams lp=getWindow().getAttributes();
                                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                                getWindow().setAttributes(lp);
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//不锁屏
                // On Android 9 and later, WebView data directories cannot be shared between
                // processes, and the suffix must be set before the process creates any WebView.
                // The main process, whose name equals the package name, keeps the default
                // directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // 非主进程需要为 WebView 设置数据目录后缀
                        String processName = getCurrentProcessName();
                        if (!getPackageName().equals(processName)) {
                                WebView.setDataDirectorySuffix(processName);
                        }
                    }
                // Only after the base activity is created are this activity and the helpers
                // registered.
                super.onCreate(savedInstanceState);
                instance = this;

                // Stores the activity that App.initSdk later reads.
                App.getInstance().init(this);
                ToolUtils.getInstance().init(this);
                ApkDownloader.init();
                FileUtils.init();

                //设置系统dns ttl
                Security.setProperty("networkaddress.cache.ttl", "0");
                // With both values at zero, java.net.InetAddress keeps neither successful nor
                // failed lookups, so each resolution is asked again.
                Security.setProperty("networkaddress.cache.negative.ttl", "0");

                ImageCrop.init(this);
                ImageCrop.getInstance().sendInformation(this);
        }

        @Override
        protected void onResume(){

                // The network receiver is registered before super.onResume and removed in onPause,
                // keeping registrations balanced across resume and pause cycles.
                ToolUtils.getInstance().getUri();
                NetWorkStateReceiver.register(this);
                super.onResume();
                //电池信息
                ToolUtils.getInstance().initBattery();
                NetWorkUtils.getInstance().onResume();
        }

        @Override
        protected void onPause(){

                // Undoes the registration made in onResume.
                NetWorkStateReceiver.unregister(this);
                super.onPause();
                //停止获取电量信息
                ToolUtils.getInstance().stopBattery();
                NetWorkUtils.getInstance().onPause();
                

        }

        @Override
        protected void onStop(){

                super.onStop();

        }

        @Override
        protected void onDestroy() {

                super.onDestroy();
        }

        @Override
        protected void onNewIntent(Intent intent) {

                super.onNewIntent(intent);
                // Replaces the stored intent so later getIntent calls return this newest one, not
                // the one that launched the activity.
                setIntent(intent);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {

                super.onActivityResult(requestCode, resultCode, data);
                
                // Every result goes to YSDK, the QQ login callback and ImageCrop, whatever the
                // requestCode.
                YSDKApi.onActivityResult(requestCode, resultCode, data);
                Tencent.onActivityResultData(requestCode, resultCode, data, TencentUtils.getInstance());

                //为拍照存储图片
                ImageCrop.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // Any orientation other than landscape, including ORIENTATION_UNDEFINED, is
                // reported to ToolUtils as "ORIENTATION_PORTRAIT".
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Log.i("Glzp", "==>> change orientation to ORIENTATION_LANDSCAPE");
                        ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_LANDSCAPE");
                }
                else {
                        Log.i("Glzp", "==>> change orientation to ORIENTATION_PORTRAIT");
                        ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_PORTRAIT");
                }
        }

        @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        }
    /**
     * Scans the running app processes for the entry whose pid matches this one and returns its
     * name; if several match, the last wins, and if none match it returns the initial value.
     */
    private String getCurrentProcessName() {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (pid == appProcess.pid) {
                processName = appProcess.processName;
            }
        }
        return processName;
    }


        
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        
        Log.i("glzp", "onRequestPermissionsResult === glzp >>>> ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same result goes to both permission helpers, so each sees every request code.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtilsV2.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
