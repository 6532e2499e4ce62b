/*
 * Checks ToolUtils' app lookup, app launching and settings screens against Robolectric's package
 * manager, using the glzp activity and the Lua helpers from GlzpTestBase. An app counts as
 * installed once its package is known, but it can be started only when one of its activities
 * carries a MAIN and LAUNCHER filter. A missing or unlaunchable app only shows a toast. Lua
 * answers are read back by callback id through lastLua. Settings names are resolved to intent
 * actions, and the application details screen also carries the app's own package as data.
 */
package com.seltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.tencent.tmgp.glzp.GlzpTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class AppsAndSettingsTest extends GlzpTestBase {
    private static final String QQ = "com.tencent.mobileqq";

    @Test
    public void installedAppIsFoundAndStarted() {
        ComponentName main = new ComponentName(QQ, QQ + ".Main");
        ShadowPackageManager pm = shadowOf(glzp.getPackageManager());
        // The MAIN plus LAUNCHER filter is what lets a launch intent resolve to main; without it
        // the package would still count as installed but nothing could be started, which is the
        // push service case below.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        assertTrue(ToolUtils.isInstalled(QQ));
        ToolUtils.isInstalledForLua(QQ, 21);
        assertEquals("{\"result\":1}", lastLua(21));
        ToolUtils.launchApp(QQ);
        assertEquals(main, shadowOf(glzp).getNextStartedActivity().getComponent());
        ToolUtils.openThirdApp(QQ, "QQ");
        assertEquals(main, shadowOf(glzp).getNextStartedActivity().getComponent());
    }

    @Test
    public void missingAppOrOneWithoutLauncherIsOnlyToasted() {
        assertFalse(ToolUtils.isInstalled("com.tencent.mm"));
        ToolUtils.isInstalledForLua("com.tencent.mm", 21);
        assertEquals("{\"result\":0}", lastLua(21));
        ToolUtils.openThirdApp("com.tencent.mm", "微信");
        // The display name passed as the second argument is placed into the toast text just before
        // the closing mark.
        assertEquals("nothing to open, 请先安装微信！", ShadowToast.getTextOfLatestToast());
        // A package with no activities is installed but has no launch entry, so openThirdApp
        // toasts exactly as it does for a missing app.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.pushservice";
        shadowOf(glzp.getPackageManager()).installPackage(service);
        assertTrue(ToolUtils.isInstalled("com.example.pushservice"));
        ToolUtils.openThirdApp("com.example.pushservice", "推送");
        assertEquals("nothing to open, 请先安装推送！", ShadowToast.getTextOfLatestToast());
        ToolUtils.launchApp("com.tencent.mm");
        // launchApp on a missing package starts nothing and throws nothing.
        assertNull(shadowOf(glzp).getNextStartedActivity());
    }

    @Test
    public void settingsOpenOnTheNamedScreen() {
        ToolUtils.openSettins("ACTION_APPLICATION_DETAILS_SETTINGS");
        // The details screen receives a package: URI naming this app's own package.
        assertEquals("package:com.tencent.tmgp.glzp", shadowOf(glzp).getNextStartedActivity().getDataString());
        // a screen that takes no package data opens without it
        ComponentName wifi = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(glzp.getPackageManager()).addActivityIfNotPresent(wifi);
        shadowOf(glzp.getPackageManager()).addIntentFilterForActivity(wifi, filter);
        // With activity checking on, an intent that no activity resolves would fail, so the Wi-Fi
        // screen is registered first with a DEFAULT category filter, which implicit intents need
        // in order to match.
        shadowOf(glzp.getApplication()).checkActivities(true);
        ToolUtils.openSettins("ACTION_WIFI_SETTINGS");
        Intent intent = shadowOf(glzp).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
        assertNull(intent.getData());
    }

    @Test
    public void settingNamesIgnoreCaseAndOtherNamesAreTakenAsActions() {
        // Each row holds the name passed in and the action expected: a lower-case constant name
        // maps like the upper-case one, and a string that is not a constant name is used as the
        // action itself.
        String[][] cases = {
                {"action_application_details_settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"ACTION_ADD_ACCOUNT", Settings.ACTION_ADD_ACCOUNT},
                {"android.settings.NFC_SETTINGS", "android.settings.NFC_SETTINGS"}};
        for (String[] c : cases) {
            ToolUtils.openSettins(c[0]);
            // The input name is the assertion message, so a failure shows which row broke.
            assertEquals(c[0], c[1], shadowOf(glzp).getNextStartedActivity().getAction());
        }
    }
}
