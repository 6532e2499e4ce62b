package com.seltedor.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.qq.e.comm.managers.GDTAdSdk;
import com.tencent.tmgp.glzp.App;
import com.tencent.tmgp.glzp.RewardAdActivity;

/**
 * Rewarded video ads. Lua preloads an ad with preloadAD, which opens RewardAdActivity, and plays it
 * with playAD, through the activity that registered itself here. RewardAdActivity reports to the
 * two Lua callbacks kept here, where -1 means none.
 */
public class RewardADUtils {
    private static final String TAG = "RewardADUtils";

    private static final String APP_ID = "YOUR_GDT_APP_ID";
    private static final String POS_ID = "YOUR_GDT_REWARD_POS_ID";

    /** Gets onADLoad, onVideoCached and error messages. */
    public static int preLoadCallBack = -1;
    /** Gets onReward and onError. */
    public static int playCallBack = -1;

    private static RewardADUtils s_instance;

    private RewardAdActivity m_rewardAdActivity = null;

    public static RewardADUtils getInstance() {
        if (s_instance == null) {
            s_instance = new RewardADUtils();
        }
        return s_instance;
    }

    /**
     * Starts the ad SDK with the app id.
     */
    public void initSDK() {
        Log.i(TAG, "==>> initSDK");
        GDTAdSdk.init(App.getInstance().getContext(), APP_ID);
    }

    /**
     * The default placement id, used when Lua gives none.
     */
    public static String getPosID() {
        return POS_ID;
    }

    /**
     * RewardAdActivity registers itself once it has started loading, and clears itself (null)
     * after an error.
     */
    public void setRewardAdActivity(RewardAdActivity activity) {
        m_rewardAdActivity = activity;
    }

    /**
     * Lua: loads an ad for posId ("" for getPosID()) in a new RewardAdActivity. luaCallback gets
     * onADLoad, onVideoCached or the error message.
     */
    public static void preloadAD(String posId, int luaCallback) {
        Log.i(TAG, "==>> preloadAD, posId = " + posId + ", luaCallback = " + luaCallback);
        preLoadCallBack = luaCallback;
        Activity activity = App.getInstance().getContext();
        Intent intent = new Intent(activity, RewardAdActivity.class);
        intent.putExtra(App.EXTRA_MESSAGE, posId);
        activity.startActivity(intent);
    }

    /**
     * Lua: shows the loaded ad through the registered RewardAdActivity. luaCallback gets onReward,
     * or onError (also when no ad activity is registered).
     */
    public static void playAD(int luaCallback) {
        Log.i(TAG, "==>> playAD, luaCallback = " + luaCallback);
        playCallBack = luaCallback;
        final RewardAdActivity activity = getInstance().m_rewardAdActivity;
        if (activity == null) {
            Log.w(TAG, "==>> playAD, no ad loaded");
            // runLuaFunc releases the callback, so it is no longer kept for the activity.
            playCallBack = -1;
            ToolUtils.getInstance().runLuaFunc(luaCallback, "onError");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.playAD();
            }
        });
    }
}
