package com.tencent.tmgp.glzp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start (README): Robolectric hosts the app and launches Glzp as Android does, then this does
 * the engine's Lua start, App.initSdk(). The Lua bridge calls and the app's log lines print.
 */
@RunWith(RobolectricTestRunner.class)
public class GlzpStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // A host gives the process its own pid (Bugly reads /proc/<pid>/cmdline).
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Robolectric.buildActivity(Glzp.class).setup();
        App.initSdk();
        ShadowLooper.idleMainLooper();
    }
}
