package com.tencent.tmgp.glzp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts Glzp as Android does for each test, and reads what the Lua bridge stand-in was handed.
 * The app's singletons outlive a test in Robolectric's class loader, so each is dropped first and
 * the app's static activity fields are pointed at the new Glzp and its static JSON emptied, as in a
 * fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GlzpTestBase {
    private static final String[] SINGLETONS = {
            "com.tencent.tmgp.glzp.App", "com.seltedor.utils.ToolUtils", "com.seltedor.utils.FileUtils",
            "com.seltedor.utils.ApkDownloader", "com.seltedor.utils.AmapManager", "com.seltedor.utils.BuglyUtils",
            "com.seltedor.utils.CallPhoneUtils", "com.seltedor.utils.YSDKUtils", "com.seltedor.utils.YSDKCallBack",
            "com.seltedor.utils.ImageCrop", "com.seltedor.utils.NetWorkUtils", "com.seltedor.utils.RewardADUtils",
            "com.seltedor.utils.wx.WeixinUtils", "com.seltedor.webutils.WebUtils", "com.alipay.sdk.pay.AlipayUtils",
            "com.alipay.sdk.share.AliShareUtils", "com.seltedor.utils.permission.PermissionUtils",
            "com.seltedor.utils.permission.PermissionUtilsV2", "com.tencent.TencentUtils"};

    protected Glzp glzp;

    @Before
    public void startGlzp() throws Exception {
        ShadowLog.clear();
        eachStaticField((f, c) -> {
            if (f.getType() == c) f.set(null, null);
            if (f.getType() == JSONObject.class) f.set(null, new JSONObject());
        });
        glzp = Robolectric.buildActivity(Glzp.class).setup().get();
        eachStaticField((f, c) -> { if (f.getType().isInstance(glzp)) f.set(null, glzp); });
    }

    private interface FieldAction { void apply(Field f, Class<?> c) throws Exception; }

    private static void eachStaticField(FieldAction action) throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    action.apply(f, c);
                }
            }
        }
    }

    /** The values that Lua function funcId was called with, in order. */
    protected static List<String> lua(int funcId) {
        idle();
        List<String> values = new ArrayList<>();
        String prefix = "callLuaFunctionWithString " + funcId + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(prefix)) {
                values.add(item.msg.substring(prefix.length()));
            }
        }
        return values;
    }

    /** The last value Lua function funcId got, or null. */
    protected static String lastLua(int funcId) {
        List<String> values = lua(funcId);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    protected static boolean released(int funcId) {
        idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.equals("releaseLuaFunction " + funcId)) {
                return true;
            }
        }
        return false;
    }

    /** Runs what the app does on a device with an older Android (SDK_INT reads sdk meanwhile). */
    protected static void onSdk(int sdk, Runnable run) {
        int own = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            run.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", own);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work from other threads), for 5 s at most. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
