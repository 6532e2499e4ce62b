/*
 * Checks what launching Glzp, App.initSdk() and the activity lifecycle set up. These are the
 * singletons pointing at the activity, the JVM DNS cache properties, battery and connectivity
 * receivers tied to resume and pause, SDK state, and deep links in the game's scheme. Such a link
 * is parsed into JSON for the Lua open-url callback. A link arrives either in the launch intent or
 * through onNewIntent followed by onResume, and relink() repeats that second order. SDK fields
 * with no getters are read by reflection through kept().
 */
package com.tencent.tmgp.glzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.gme.av.wrapper.OpensdkGameWrapper;
import com.qq.e.comm.managers.GDTAdSdk;
import com.seltedor.utils.ApkDownloader;
import com.seltedor.utils.FileUtils;
import com.seltedor.utils.ImageCrop;
import com.seltedor.utils.ToolUtils;
import com.seltedor.utils.YSDKCallBack;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tauth.Tencent;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;

import java.lang.reflect.Field;
import java.security.Security;

import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.fmod.FMOD;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends GlzpTestBase {
    /**
     * Each query parameter of LINK appears in LINK_JSON as a string value, in the order the link
     * gives them.
     */
    private static final String LINK = "comlkgameguilinzp://open?game=paohuzi&roomid=123456&extend=x";
    private static final String LINK_JSON = "{\"game\":\"paohuzi\",\"roomid\":\"123456\",\"extend\":\"x\"}";

    @Test
    public void launchSetsUpTheGame() {
        assertSame(glzp, Glzp.instance);
        assertSame(glzp, App.getInstance().getContext());
        assertSame(glzp, ToolUtils.getInstance().getMainActivity());
        // Both DNS cache TTLs are "0", so the JVM caches neither successful nor failed lookups.
        assertEquals("0", Security.getProperty("networkaddress.cache.ttl"));
        assertEquals("0", Security.getProperty("networkaddress.cache.negative.ttl"));
        assertEquals(glzp.getExternalFilesDir("Download").getAbsolutePath(), FileUtils.getExternalFilesDir());
        // A level of 45 on a scale of 100 is read back as 45 / 100 = 0.45.
        glzp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        idle();
        assertEquals(0.45f, ToolUtils.getBatteryLevel(), 1e-6);
        ImageCrop.openPhoto(31, "200");
        idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(glzp).getNextStartedActivity().getAction());
        // Installing an APK here opens the settings screen for unknown app sources.
        ApkDownloader.installApk(glzp.getFilesDir() + "/u.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(glzp).getNextStartedActivity().getAction());
    }

    @Test
    public void initSdkStartsEachSdk() throws Exception {
        YSDKApi.setUserListener(null);
        // The permission flag is cleared first, so seeing it true afterwards shows that initSdk
        // set it.
        Tencent.setIsPermissionGranted(false);
        network(ConnectivityManager.TYPE_WIFI);
        App.initSdk();
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        // With log callbacks 11, 12 and 13 set, a guest login reports its openId JSON to Lua 11.
        YSDKCallBack.setLogCallBack(11, 12, 13);
        YSDKApi.login(ePlatform.Guest);
        assertTrue(lastLua(11).startsWith("{\"openId\":"));
        for (String listener : new String[] {"sBuglyListener", "sAntiAddictListener", "sAntiRegisterWindowCloseListener"}) {
            assertSame(YSDKCallBack.getInstance(), kept(YSDKApi.class, null, listener));
        }
        assertSame(glzp, kept(GDTAdSdk.class, null, "sContext"));
        assertEquals("YOUR_GDT_APP_ID", kept(GDTAdSdk.class, null, "sAppId"));
        // The first NetWorkUtils line shows that initSdk read the Wi-Fi network set before it was
        // called.
        assertEquals("==>> network state: NONE -> WIFI", ShadowLog.getLogsForTag("NetWorkUtils").get(0).msg);
        assertSame(glzp, kept(PSNative.class, null, "sActivity"));
        assertSame(glzp, kept(PSNetwork.class, null, "sActivity"));
        // gameWrapper is a static field of Glzp; after initSdk it holds the activity as context
        // and is marked started.
        assertSame(glzp, kept(OpensdkGameWrapper.class, Glzp.gameWrapper, "context"));
        assertEquals(true, kept(OpensdkGameWrapper.class, Glzp.gameWrapper, "started"));
        assertSame(glzp, kept(FMOD.class, null, "sContext"));
        assertEquals(true, kept(Tencent.class, null, "sPermissionGranted"));
        // Without FLAG_DEBUGGABLE, initSdk leaves the process running.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void resumeAndPausePairTheReceiversAndReadTheLink() {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        ToolUtils.addOpenUrlCallback(7);
        // Two rounds show that each resume registers exactly one receiver per action and each
        // pause removes it, so repeated cycles never stack receivers.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, receivers(ConnectivityManager.CONNECTIVITY_ACTION));
            assertEquals(1, receivers(Intent.ACTION_BATTERY_CHANGED));
            in.callActivityOnPause(glzp);
            assertEquals(0, receivers(ConnectivityManager.CONNECTIVITY_ACTION));
            assertEquals(0, receivers(Intent.ACTION_BATTERY_CHANGED));
            in.callActivityOnResume(glzp);
        }
        in.callActivityOnPause(glzp);
        // The new intent arrives while paused, and callback 7 gets the parsed JSON by the time
        // resume has run.
        in.callActivityOnNewIntent(glzp, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        in.callActivityOnResume(glzp);
        assertEquals(LINK_JSON, lastLua(7));
        network(ConnectivityManager.TYPE_MOBILE);
        glzp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The first logged change starts from NONE, so the network state in this test starts out
        // as none.
        assertEquals("==>> network state: NONE -> MOBILE", ShadowLog.getLogsForTag("NetWorkUtils").get(0).msg);
    }

    @Test
    public void linkOpensTheGameIntoTheRoom() {
        ToolUtils.addOpenUrlCallback(7);
        // A second activity launched with the link answers callback 7 during setup and stores the
        // game, room id and extend values.
        Robolectric.buildActivity(Glzp.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        assertEquals(LINK_JSON, lastLua(7));
        assertEquals("paohuzi", ToolUtils.getUriName());
        assertEquals("123456", ToolUtils.getUriRoomId());
        assertEquals("x", ToolUtils.getUriExtend());
    }

    @Test
    public void linksAreTakenOnceAndOnlyWithTheGameScheme() {
        ToolUtils.addOpenUrlCallback(7);
        // Registering 8 releases 7, so only one open-url callback is held at a time.
        ToolUtils.addOpenUrlCallback(8);
        assertTrue(released(7));
        // The scheme matches in any letter case. The missing roomid reads back as "".
        relink("COMLKGAMEGUILINZP://open?game=paohuzi");
        assertEquals("{\"game\":\"paohuzi\"}", lastLua(8));
        assertEquals("", ToolUtils.getUriRoomId());
        // A resume with no new intent does not resend the link. A link in another scheme reaches
        // no callback, and the name then reads "".
        relink(null);
        relink("http://game.example/open?game=other&roomid=1");
        assertEquals(1, lua(8).size());
        assertEquals("", ToolUtils.getUriName());
        // With the callback removed, a link is still parsed (its room id is stored), but nothing
        // reaches Lua.
        ToolUtils.delOpenUrlCallback();
        assertTrue(released(8));
        relink(LINK);
        assertEquals(1, lua(8).size());
        assertEquals("123456", ToolUtils.getUriRoomId());
        // Setting the room id to null reads back as "".
        ToolUtils.setUriRoomId(null);
        assertEquals("", ToolUtils.getUriRoomId());
        assertTrue(lua(7).isEmpty());
    }

    /** Brings the game back to the front, with a new link when uri is not null. */
    private void relink(String uri) {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        in.callActivityOnPause(glzp);
        if (uri != null) {
            in.callActivityOnNewIntent(glzp, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        in.callActivityOnResume(glzp);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) glzp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Counts the application's registered receivers whose filter lists the action.
     */
    private static int receivers(String action) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            n += w.getIntentFilter().hasAction(action) ? 1 : 0;
        }
        return n;
    }

    /** What a stand-in keeps (they have no getters). */
    private static Object kept(Class<?> c, Object owner, String name) throws Exception {
        // Reads a declared field by reflection; owner is null for a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
