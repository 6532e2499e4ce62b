/*
 * Tests the storage and battery helpers. Storage paths point at the app's external Download
 * directory, ROM info reads free and total space there through StatFs, and getSizeOfBit prints
 * byte counts with the unit picked by size. Battery level and state come from the sticky battery
 * broadcast, and onBatteryChanged sends every later battery broadcast to Lua as JSON without
 * releasing the callback.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.BatteryManager;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 11 and 12: where the game keeps its downloads, how full the storage is, and the battery. */
public class StorageAndBatteryTest extends GlzpTestBase {
    /**
     * Scale is fixed at 100, so level 45 reads as 0.45.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
                .putExtra("status", status);
    }

    @Test
    public void storagePathsAndRomInfo() {
        // Both helpers return the app-specific external Download directory.
        String download = glzp.getExternalFilesDir("Download").getAbsolutePath();
        assertEquals(download, ToolUtils.getExternalStorageDirectory());
        assertEquals(download, FileUtils.getExternalFilesDir());
        // 2 000 000 blocks of 4 KB in all (7812 MB), 537 344 of them free (2099 MB)
        ShadowStatFs.registerStats(download, 2_000_000, 537_344, 537_344);
        // Free is 537344 times 4096 bytes, which is 2.0498 GiB and prints as 2.04; total is
        // 8192000000 bytes, which is 7.6294 GiB and prints as 7.62, so hundredths are cut, not
        // rounded.
        assertEquals("ROM可用/ROM总共：2.04GB/7.62GB", ToolUtils.getDeviceROMInfo());
    }

    @Test
    public void sizesReadInTheirUnit() {
        // Below 1 KB the bytes print as they are, KB prints a whole number (1536 gives 1), MB
        // prints one decimal, and GB prints two, cut down.
        assertEquals("1023B", ToolUtils.getSizeOfBit(1023));
        assertEquals("1KB", ToolUtils.getSizeOfBit(1536));
        assertEquals("300.0MB", ToolUtils.getSizeOfBit(300L << 20));
        assertEquals("2.50GB", ToolUtils.getSizeOfBit(2560L << 20));
        assertEquals("2.04GB", ToolUtils.getSizeOfBit(2099L << 20)); // hundredths keep their zero
        assertEquals("10.00GB", ToolUtils.getSizeOfBit(10240L << 20));
    }

    @Test
    public void batteryLevelStateAndLuaFeed() {
        // A sticky broadcast stays in place after delivery, so getBatteryLevel can read it later.
        glzp.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals(0.45f, ToolUtils.getBatteryLevel(), 1e-6f);
        assertEquals("Charging", ToolUtils.getBatteryState());

        // Callback 12 is fed by every battery broadcast from here on.
        ToolUtils.onBatteryChanged(12);
        glzp.sendBroadcast(battery(80, BatteryManager.BATTERY_STATUS_FULL).putExtra("health", 2)
                .putExtra("plugged", 2).putExtra("present", true).putExtra("technology", "Li-ion")
                .putExtra("temperature", 310).putExtra("voltage", 4200));
        List<String> got = lua(12);
        // The fields appear in this order, and icon reads 0 because the intent carries no icon
        // extra.
        assertEquals("{\"level\":80,\"scale\":100,\"health\":2,\"icon\":0,\"plugged\":2,\"present\":true,"
                + "\"status\":5,\"technology\":\"Li-ion\",\"temperature\":310,\"voltage\":4200}", got.get(got.size() - 1));
        glzp.sendBroadcast(battery(79, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Each new broadcast adds one message, and the callback stays held.
        assertEquals(got.size() + 1, lua(12).size());
        assertFalse(released(12));
    }

    @Test
    public void batteryStatesReadAsText() {
        // With no battery broadcast yet, the state reads UnKnow.
        assertEquals("UnKnow", ToolUtils.getBatteryState()); // no broadcast yet
        // NOT_CHARGING and DISCHARGING both read as Unplugged.
        String[] expected = {"Full", "Unplugged", "Unplugged", "UnKnow"};
        int[] status = {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_UNKNOWN};
        for (int i = 0; i < status.length; i++) {
            glzp.sendBroadcast(battery(50, status[i]));
            idle();
            assertEquals(expected[i], ToolUtils.getBatteryState());
        }
    }
}
