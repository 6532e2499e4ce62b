/*
 * Checks network tracking and the debuggable guard. The tests set the active NetworkInfo on the
 * shadow ConnectivityManager, send CONNECTIVITY_ACTION, and read the "NetWorkUtils" log, where
 * each line is a "FROM -> TO" change once its prefix is cut. Pause and resume go through
 * Instrumentation, so the activity's lifecycle callbacks run as they would on a device.
 */
package com.tencent.tmgp.glzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class NetworkAndGuardTest extends GlzpTestBase {
    private final Instrumentation in = ShadowInstrumentation.getInstrumentation();

    @Test
    public void networkStateIsFollowedOnlyWhileTheGameIsInFront() {
        network(ConnectivityManager.TYPE_WIFI, true);
        changed();
        // While paused, the switch to MOBILE is not logged. After resume the list gains WIFI ->
        // MOBILE exactly once.
        in.callActivityOnPause(glzp);
        network(ConnectivityManager.TYPE_MOBILE, true);
        changed();
        assertEquals(Arrays.asList("NONE -> WIFI"), states());
        in.callActivityOnResume(glzp);
        changed();
        assertEquals(Arrays.asList("NONE -> WIFI", "WIFI -> MOBILE"), states());
    }

    @Test
    public void eachNetworkKindHasItsNameAndResumeReadsItAfresh() {
        // Ethernet set before initSdk is logged as NONE -> ETHERNET. The null network set while
        // paused shows up on resume as ETHERNET -> NONE with no broadcast. Bluetooth is named
        // OTHER, and a Wi-Fi that is only connecting counts as NONE.
        network(ConnectivityManager.TYPE_ETHERNET, true);
        App.initSdk();
        in.callActivityOnPause(glzp);
        cm().setActiveNetworkInfo(null);
        in.callActivityOnResume(glzp);
        network(ConnectivityManager.TYPE_BLUETOOTH, true);
        changed();
        network(ConnectivityManager.TYPE_WIFI, false);
        changed();
        assertEquals(Arrays.asList("NONE -> ETHERNET", "ETHERNET -> NONE", "NONE -> OTHER", "OTHER -> NONE"), states());
    }

    @Test
    public void releaseBuildFlaggedDebuggableIsEnded() {
        // Marking the installed app as debuggable makes initSdk kill its own process, which
        // ShadowProcess records.
        glzp.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        App.initSdk();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private org.robolectric.shadows.ShadowConnectivityManager cm() {
        return shadowOf((ConnectivityManager) glzp.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * connected false gives a CONNECTING network of that type; the second test shows that such a
     * network is logged as NONE.
     */
    private void network(int type, boolean connected) {
        cm().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
    }

    private void changed() {
        glzp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetWorkUtils")) {
            states.add(item.msg.replace("==>> network state: ", ""));
        }
        return states;
    }
}
