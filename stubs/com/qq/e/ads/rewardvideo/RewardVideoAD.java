// Stand-in for a GDT rewarded video ad: loading fills it at once for a placement id, and showing it
// runs the listener through a watched ad, from show to close, once.
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    // Error codes this stand-in gives.
    private static final int ERROR_NO_POS_ID = 4001;
    private static final int ERROR_NOT_READY = 4014;

    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private final boolean volumeOn;
    private boolean loaded = false;
    private boolean shown = false;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
        this.volumeOn = volumeOn;
    }

    public void loadAD() {
        if (posId == null || posId.isEmpty()) {
            listener.onError(new AdError(ERROR_NO_POS_ID, "no placement id"));
            return;
        }
        loaded = true;
        shown = false;
        listener.onADLoad();
        listener.onVideoCached();
    }

    public void showAD() {
        if (!loaded || shown) {
            listener.onError(new AdError(ERROR_NOT_READY, shown ? "ad already shown" : "ad not loaded"));
            return;
        }
        shown = true;
        listener.onADShow();
        listener.onADExpose();
        Map<String, Object> reward = new HashMap<>();
        reward.put("posId", posId);
        listener.onReward(reward);
        listener.onVideoComplete();
        listener.onADClose();
    }

    public boolean hasShown() {
        return shown;
    }
}
