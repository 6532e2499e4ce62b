package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.tencent.tmgp.glzp.GlzpTestBase;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The served AMap SDK runs as it is. Its state lives on for the whole run, so it is started once.
 * Without the location permission it answers error 12 through AmapManager, the listener it was
 * given; with no key and no radio data it gives no fix, so fixes are handed to that listener here.
 */
public class LocationTest extends GlzpTestBase {
    @Test
    public void devicePosFailsWithoutPermissionThenListenerFixesReachLua() throws Exception {
        AmapManager.getDevicePos(9);
        assertNotNull(AmapManager.getInstance().mLocationClient);
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return lastLua(9) != null;
        }));
        assertTrue(lastLua(9), lastLua(9).startsWith("{\"result\":\"failed\", \"err\":\"location Error, ErrCode:12, errInfo:"));
        assertEquals(1, AmapManager.getLocationAuthorizationStatus());
        assertFalse(AmapManager.isLocationAuthorizationOpen());

        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(25.27);
        fix.setLongitude(110.29);
        fix.setCity("桂林市");
        fix.setAddress("广西桂林市秀峰区");
        AmapManager.getInstance().onLocationChanged(fix);
        JSONObject json = new JSONObject(lastLua(9));
        assertEquals("success", json.getString("result"));
        assertEquals(25.27, json.getDouble("latitude"), 0);
        assertEquals(110.29, json.getDouble("longitude"), 0);
        assertEquals("桂林市", json.getString("city"));
        assertEquals("广西桂林市秀峰区", json.getString("address"));
        assertEquals(0, AmapManager.getLocationAuthorizationStatus());
        assertTrue(AmapManager.isLocationAuthorizationOpen());

        AMapLocation lost = new AMapLocation("lbs");
        lost.setErrorCode(4);
        lost.setErrorInfo("net");
        AmapManager.getInstance().onLocationChanged(lost);
        assertTrue(lastLua(9).startsWith("{\"result\":\"failed\", \"err\":\"location Error, ErrCode:4, errInfo:net"));
        assertFalse(AmapManager.isLocationAuthorizationOpen());

        AmapManager.stopManager();
        assertTrue(released(9));
        assertNull(AmapManager.getInstance().mLocationClient);
        AmapManager.destroyManager();
    }
}
