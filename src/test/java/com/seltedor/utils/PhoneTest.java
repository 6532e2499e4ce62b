/*
 * Tests dialing and call-state reporting. ToolUtils.callPhone first asks for CALL_PHONE with
 * request code 1 and dials only after glzp receives a granted result; a refusal shows only a
 * toast. CallPhoneUtils holds one Lua callback at a time, registers itself as a receiver for call
 * broadcasts, and turns broadcasts and telephony state changes into JSON with a call name and a
 * state number. Queried states answer once and release the callback. Events reach Lua only while
 * READ_PHONE_STATE is granted.
 */
package com.seltedor.utils;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.tencent.tmgp.glzp.GlzpTestBase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class PhoneTest extends GlzpTestBase {
    /**
     * Robolectric records a permission request as a started activity with the REQUEST_PERMISSIONS
     * action, so it is consumed here before the request itself is checked; grant 0 means granted
     * and -1 means denied.
     */
    private void answer(int grant) {
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(glzp).getNextStartedActivity().getAction());
        PermissionsRequest asked = shadowOf(glzp).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {CALL_PHONE}, asked.requestedPermissions);
        // The grant is recorded in the application before the result is delivered, so the
        // permission state matches the answer glzp receives.
        if (grant == 0) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL_PHONE);
        }
        // The result is delivered to glzp by hand, the way the system would after the user
        // answers.
        glzp.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {grant});
    }

    /**
     * Consumes the next started activity and expects it to be a direct call to tel: followed by
     * the number.
     */
    private void assertCalled(String number) {
        Intent call = shadowOf(glzp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + number), call.getData());
    }

    @Test
    public void callPhoneAsksThenDials() {
        ToolUtils.callPhone("10086");
        answer(0);
        assertCalled("10086");
    }

    @Test
    public void refusedCallOnlyToasts() {
        ToolUtils.callPhone("10086");
        answer(-1);
        // After a refusal no call intent is started.
        assertNull(shadowOf(glzp).getNextStartedActivity());
        assertEquals("请先授权以使用拨打电话功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callStatesReachLua() {
        // READ_PHONE_STATE is needed for events to reach Lua; the last test shows them dropped
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        CallPhoneUtils.addCallback(7);
        // Per the expected list, the outgoing call broadcast reads as DIALING 1 and the bare state
        // change as DISCONNECTED 4.
        glzp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
        glzp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Broadcast delivery is posted to the main looper, so idling here keeps the two broadcast
        // answers ahead of the telephony ones.
        idle();
        ShadowTelephonyManager phone = shadowOf(glzp.getSystemService(TelephonyManager.class));
        // Telephony changes map RINGING to INCOMING 2, OFFHOOK to CONNECTED 3 and IDLE to
        // DISCONNECTED 4.
        phone.setCallState(CALL_STATE_RINGING, "10010");
        phone.setCallState(CALL_STATE_OFFHOOK, "10010");
        phone.setCallState(CALL_STATE_IDLE, "10010");
        assertEquals(Arrays.asList("{\"call\":\"DIALING\",\"state\":1}", "{\"call\":\"DISCONNECTED\",\"state\":4}",
                "{\"call\":\"INCOMING\",\"state\":2}", "{\"call\":\"CONNECTED\",\"state\":3}",
                "{\"call\":\"DISCONNECTED\",\"state\":4}"), lua(7));
        // A callback that listens for events is kept, not released after its first answer.
        assertFalse(released(7));

        // CallPhoneUtils.callPhone dials straight away, with no permission prompt before it.
        CallPhoneUtils.callPhone("95555");
        assertCalled("95555");
        // Adding a new callback releases the previous one while the receiver stays registered.
        CallPhoneUtils.addCallback(8);
        assertTrue(released(7));
        assertTrue(listening());
        // delCallback both releases the current callback and unregisters the receiver.
        CallPhoneUtils.delCallback();
        assertTrue(released(8));
        assertFalse(listening());
    }

    /**
     * True while any CallPhoneUtils instance is among the application's registered receivers.
     */
    private static boolean listening() {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof CallPhoneUtils) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void queriedStatesAndEventsWithoutPhonePermission() {
        ShadowTelephonyManager phone = shadowOf(glzp.getSystemService(TelephonyManager.class));
        String[] expected = {"{\"call\":\"NULL\",\"state\":0}", "{\"call\":\"INCOMING\",\"state\":2}",
                "{\"call\":\"CONNECTED\",\"state\":3}"};
        int[] states = {CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK};
        // A query reads IDLE as NULL 0, unlike the DISCONNECTED that an event reports, and it
        // answers once before releasing its callback id.
        for (int i = 0; i < states.length; i++) {
            phone.setCallState(states[i]);
            CallPhoneUtils.phoneCallState(20 + i);
            assertEquals(expected[i], lastLua(20 + i));
            assertTrue(released(20 + i));
        }
        // Without READ_PHONE_STATE none of these broadcasts or state changes may reach callback 9.
        CallPhoneUtils.addCallback(9);
        glzp.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        glzp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        phone.setCallState(CALL_STATE_RINGING);
        assertTrue(lua(9).isEmpty());
    }
}
