/*
 * Short-lived activity hosting one reward video ad. onCreate builds and loads the ad, then
 * registers itself with RewardADUtils, and the ad SDK reports back through the
 * RewardVideoADListener methods. Load, cache and error events go to the Lua callback id in
 * RewardADUtils.preLoadCallBack, and reward and one error code go to playCallBack; -1 in either
 * means no callback is sent. The activity finishes itself when the ad closes or fails.
 */
package com.tencent.tmgp.glzp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltedor.utils.RewardADUtils;
import com.seltedor.utils.ToolUtils;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class RewardAdActivity extends Activity implements RewardVideoADListener {

    private RewardVideoAD rewardVideoAD;
    /**
     * Set in onCreate; used as both context and listener for the ad.
     */
    public static RewardAdActivity instance = null;
    private static final String TAG = "RewardAdActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onCreate");
        super.onCreate(savedInstanceState);
        instance = this;

        Intent intent = getIntent();
        String message = intent.getStringExtra(App.EXTRA_MESSAGE);
        // A null or empty extra falls back to RewardADUtils.getPosID() as the position id.
        if (message != null && !message.equals("")) {
            rewardVideoAD = new RewardVideoAD(instance, message, instance, true);
        } else {
            rewardVideoAD = new RewardVideoAD(instance, RewardADUtils.getPosID(), instance, true);
        }
        rewardVideoAD.loadAD();

        // Lets RewardADUtils reach this activity; only onError clears it again.
        RewardADUtils.getInstance().setRewardAdActivity(this);

    }

    public void playAD() {
        // hasShown guard means repeated playAD calls show a loaded ad at most once.
        if (! rewardVideoAD.hasShown()) {
            rewardVideoAD.showAD();
        }
    }
    /**
     * 广告加载成功，可在此回调后进行广告展示
     **/
    public void onADLoad() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onADLoad");
        int preLoadCallBack = RewardADUtils.preLoadCallBack;
        if (preLoadCallBack != -1) {
            // Load uses runLuaFuncNoRemove, while onVideoCached uses runLuaFunc on the same
            // preLoadCallBack id.
            ToolUtils.getInstance().runLuaFuncNoRemove(preLoadCallBack, "onADLoad");
        }
    }

    /**
     * 视频素材缓存成功，可在此回调后进行广告展示
     */
    public void onVideoCached() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onVideoCached");
        int preLoadCallBack = RewardADUtils.preLoadCallBack;
        if (preLoadCallBack != -1) {
            ToolUtils.getInstance().runLuaFunc(preLoadCallBack, "onVideoCached");
        }
    }

    /**
     * 激励视频广告页面展示
     */
    public void onADShow() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onADShow");
    }

    /**
     * 激励视频广告曝光
     */
    public void onADExpose() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onADExpose");
    }

    /**
     * 激励视频触发激励（观看视频大于一定时长或者视频播放完毕）
     */
    public void onReward(Map<String, Object> map) {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onReward");
        // The play callback id is read at reward time, so the value current in RewardADUtils then
        // is the one notified.
        final int callBack = RewardADUtils.playCallBack;
        Log.d(TAG, "RewardAdActivity  --->>>>>>>> playCallBack = " + callBack);
        if (callBack != -1) {
            ToolUtils.getInstance().runLuaFunc(callBack, "onReward");
        }
    }

    /**
     * 激励视频广告被点击
     */
    public void onADClick() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onADClick");
    }

    // 视频播放完成回调
    public void onVideoComplete() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onVideoComplete");
    }

    // 激励视频广告被关闭
    public void onADClose() {
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onADClose");
        // Closing the ad ends this activity, returning to the game screen below it.
        finish();
    }

    // 广告流程出错回调
    @Override
    public void onError(AdError adError) {
        String errorMsg = String.format("onError, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg());
        Log.d(TAG, "RewardAdActivity --->>>>>>>> onError");
        Log.d(TAG, "RewardAdActivity --->>>>>>>> errorMsg ：" + errorMsg);
        // Only error code 6000 tells playCallBack "onError"; preLoadCallBack gets the formatted
        // message for any code, e.g. code 5004 yields only "onError, error code: 5004, error msg:
        // " plus the SDK text.
        if (adError.getErrorCode() == 6000) {
            final int callBack = RewardADUtils.playCallBack;
            if (callBack != -1) {
                ToolUtils.getInstance().runLuaFunc(callBack, "onError");
            }
        }
        int preLoadCallBack = RewardADUtils.preLoadCallBack;
        if (preLoadCallBack != -1) {
            ToolUtils.getInstance().runLuaFunc(preLoadCallBack, errorMsg);
        }
        // Clears the registration before finishing, so RewardADUtils no longer holds this activity
        // after a failure.
        RewardADUtils.getInstance().setRewardAdActivity(null);
        finish();

    }


}
