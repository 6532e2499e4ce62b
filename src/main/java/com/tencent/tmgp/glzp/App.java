/*
 * Keeps one shared App that remembers the game's Cocos2dxActivity so static SDK setup can reach
 * it. getInstance creates the instance on first call, init stores the activity, and initSdk starts
 * crash reporting, the YSDK listeners, reward ads, networking, native helpers, the voice wrapper
 * and FMOD, all against that stored activity. init must run before initSdk, because initSdk reads
 * instance.gameContext directly.
 */
package com.tencent.tmgp.glzp;

import com.gme.av.wrapper.OpensdkGameWrapper;
import com.seltedor.utils.BuglyUtils;
import com.seltedor.utils.DebuggerUtils;
import com.seltedor.utils.NetWorkUtils;
import com.seltedor.utils.RewardADUtils;
import com.seltedor.utils.YSDKCallBack;
import com.tencent.TencentUtils;
import com.tencent.ysdk.api.YSDKApi;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.fmod.FMOD;

public class App {
    static public App instance = null;
    private Cocos2dxActivity gameContext = null;
    /**
     * RewardAdActivity uses this as the intent extra key for an ad position id.
     */
    public  static String EXTRA_MESSAGE = "com.tencent.tmgp.glzp";


    static public App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public void init(Cocos2dxActivity ctx) {
        instance.gameContext = ctx;
    }

    public Cocos2dxActivity getContext() {
        return instance.gameContext;
    }



    /**
     * Static, and works only through the singleton's stored activity, so
     * App.getInstance().init(...) must already have run; Glzp.onCreate does that.
     */
    public static void initSdk() {
        BuglyUtils.getInstance().initBugly();
        YSDKApi.init(true);
        YSDKApi.setUserListener(YSDKCallBack.getInstance());
        YSDKApi.setBuglyListener(YSDKCallBack.getInstance());
        YSDKApi.setAntiAddictListener(YSDKCallBack.getInstance());
        YSDKApi.setAntiRegisterWindowCloseListener(YSDKCallBack.getInstance());

        RewardADUtils.getInstance().initSDK();
        NetWorkUtils.init();
        PSNative.init(instance.gameContext);
        PSNetwork.init(instance.gameContext);


        // Fills the package-level Glzp.gameWrapper, which stays null until this line runs.
        Glzp.gameWrapper = new OpensdkGameWrapper(instance.gameContext);

            
        // initOpensdk is posted to the GL thread instead of being called here, so it runs on the
        // renderer thread after initSdk returns.
        instance.gameContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Glzp.gameWrapper.initOpensdk();
            }
        });

        FMOD.init(instance.gameContext);

        TencentUtils.setIsPermissionGranted();

        //防止修改 Manifest android:debuggable=“true”
        DebuggerUtils.checkDebuggableInNotDebugModel(instance.gameContext.getApplicationContext());
    }

}
