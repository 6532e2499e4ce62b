/*
 * Checks ToolUtils' device-facing calls under Robolectric: a toast raised off the main thread, a
 * clipboard round trip into a Lua callback, build and locale strings, memory figures sent to Lua
 * as JSON, and the command run to clear app data. Results that arrive later are polled with
 * waitFor or flushed with idle() before being read. Lua deliveries are read back by callback id.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Debug;
import android.widget.Toast;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ToolUtilsDeviceTest extends GlzpTestBase {
    /** ActivityManager as a device answers for this process (stock Robolectric gives no figures). */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry comes back whatever pids are asked. Its PSS figures sum to 1000 + 2000 +
            // 500 = 3500 and its private dirty ones to 100 + 200 + 300 = 600, the totals
            // memoryInfoReachesLua expects.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1000;
            info.nativePss = 2000;
            info.otherPss = 500;
            info.dalvikPrivateDirty = 100;
            info.nativePrivateDirty = 200;
            info.otherPrivateDirty = 300;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    public void textboxShowsAToast() throws Exception {
        // The call runs on a thread other than the main one. The join comes before idle() so the
        // call has returned before the main looper runs and the toast is read.
        Thread gl = new Thread(() -> ToolUtils.showTextbox("网络不给力"));
        gl.start();
        gl.join();
        idle();
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void copiedTextComesBackToLua() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) glzp.getSystemService(Context.CLIPBOARD_SERVICE);
        ToolUtils.copyText("房间号 123456");
        // Polled, since the clip may only be set after copyText returns.
        assertTrue(waitFor(clipboard::hasPrimaryClip));
        assertEquals("房间号 123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ToolUtils.getClipText(5);
        assertTrue(waitFor(() -> lastLua(5) != null));
        assertEquals("房间号 123456", lastLua(5));
        assertTrue(released(5));
    }

    @Test
    public void emptyClipboardGivesLuaNothing() throws Exception {
        ToolUtils.getClipText(5);
        // The log under tag getClipText shows that the call has finished. Only then does an empty
        // list for callback 5 mean that nothing was sent.
        assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("getClipText").isEmpty()));
        assertTrue(lua(5).isEmpty());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void deviceInfoStrings() {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setDevice("venus");
        ShadowBuild.setManufacturer("Xiaomi Inc");
        ShadowBuild.setModel("M2011K2C");
        ShadowBuild.setVersionRelease("15");
        // The zh-rCN qualifier gives the language zh. getSystemVersion is expected to be 35, not
        // the release 15 set below, so it does not come from that release string.
        assertEquals("35", ToolUtils.getSystemVersion());
        assertEquals("Xiaomi", ToolUtils.getDeviceBrand());
        assertEquals("venus", ToolUtils.getDeviceDevice());
        assertEquals("Xiaomi Inc", ToolUtils.getDeviceManufacturer());
        assertEquals("M2011K2C", ToolUtils.getDeviceMoudle());
        assertEquals("15", ToolUtils.getDeviceAndroidVersion());
        assertEquals("zh", ToolUtils.getDeviceDefaultLanguage());
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void memoryInfoReachesLua() throws Exception {
        ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
        device.availMem = 3_000_000_000L;
        device.totalMem = 8_000_000_000L;
        shadowOf((ActivityManager) glzp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(device);
        ToolUtils.getMemoryInfo(21);
        JSONObject json = new JSONObject(lastLua(21));
        JSONObject process = json.getJSONObject("processInfo");
        assertEquals(android.os.Process.myPid(), process.getInt("pid"));
        assertEquals(3500, process.getInt("totalPss"));
        assertEquals(600, process.getInt("totalPrivateDirty"));
        // used equals the total private dirty of 600, not the total PSS of 3500.
        assertEquals(600, json.getInt("used"));
        assertEquals(3_000_000_000L, json.getLong("available"));
        assertEquals(8_000_000_000L, json.getLong("memoryInfo.totalMem"));
        assertEquals(Runtime.getRuntime().maxMemory(), json.getLong("maxMemory"));
        assertTrue(released(21));
    }

    @Test
    public void memoryInfoWithoutProcessFiguresStillReachesLua() throws Exception {
        // No ProcessMemory shadow is active here, so this covers the case with no process figures.
        ToolUtils.getMemoryInfo(21);
        JSONObject json = new JSONObject(lastLua(21));
        assertFalse(json.has("processInfo"));
        assertFalse(json.has("used"));
        assertTrue(json.has("available") && json.has("maxMemory"));
    }

    @Test
    public void clearAppDataRunsPmClear() throws Exception {
        // PM_LOG must be set in the environment, or new File(null) throws. Deleting the file first
        // means its content after the call can only come from clearAppData.
        File log = new File(System.getenv("PM_LOG"));
        log.delete();
        ToolUtils.clearAppData();
        assertEquals("clear com.tencent.tmgp.glzp\n", new String(Files.readAllBytes(log.toPath())));
    }
}
