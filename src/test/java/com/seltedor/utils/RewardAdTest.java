/*
 * Tests the rewarded-ad bridge. RewardADUtils.preloadAD starts RewardAdActivity with the placement
 * id as an extra, and the test builds that activity through setup so its lifecycle runs and the ad
 * loads. Ad events reach Lua through the Cocos2dx bridge, whose calls are read back from
 * ShadowLog. playAD shows the loaded ad, or answers onError when none is loaded.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.tmgp.glzp.App;
import com.tencent.tmgp.glzp.GlzpTestBase;
import com.tencent.tmgp.glzp.RewardAdActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class RewardAdTest extends GlzpTestBase {
    /**
     * The intent started by preloadAD is checked, then used to build the activity; setup runs
     * create, start and resume on it.
     */
    private RewardAdActivity preload(String posId, int callback) {
        RewardADUtils.preloadAD(posId, callback);
        Intent intent = shadowOf(glzp).getNextStartedActivity();
        assertEquals(RewardAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(posId, intent.getStringExtra(App.EXTRA_MESSAGE));
        return Robolectric.buildActivity(RewardAdActivity.class, intent).setup().get();
    }

    /** The bridge calls for one Lua function, releases included, in order: none may follow the release. */
    private static List<String> bridge(int id) {
        // Idling first lets any queued bridge calls be logged before they are read.
        idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // The space after the id keeps id 31 from matching calls for 310 and similar ids.
            if (item.msg.startsWith("callLuaFunctionWithString " + id + " ") || item.msg.equals("releaseLuaFunction " + id)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    @Test
    public void preloadThenPlayRewards() {
        RewardAdActivity ad = preload("9001", 31);
        assertEquals(Arrays.asList("callLuaFunctionWithString 31 onADLoad", "callLuaFunctionWithString 31 onVideoCached",
                "releaseLuaFunction 31"), bridge(31));
        RewardADUtils.playAD(32);
        assertEquals(Arrays.asList("callLuaFunctionWithString 32 onReward", "releaseLuaFunction 32"), bridge(32));
        // Playing the ad finishes the activity that holds it.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void playWithoutLoadedAdAndDefaultPlacement() {
        // With no preloaded ad, playAD answers onError and releases its callback.
        RewardADUtils.playAD(33);
        assertEquals(Arrays.asList("callLuaFunctionWithString 33 onError", "releaseLuaFunction 33"), bridge(33));
        // An empty placement id still loads an ad.
        preload("", 34);
        assertEquals(Arrays.asList("onADLoad", "onVideoCached"), lua(34));
        RewardADUtils.playAD(35);
        assertEquals("onReward", lastLua(35));
    }
}
