/*
 * Tests the two permission layers Lua uses. PermissionUtils asks with request code 1 and answers
 * Lua with short keys for granted permissions, or runs Java callbacks. PermissionUtilsV2 takes a
 * JSON array, asks with code 618 only for names not held, counts requests in SimpleStorage, and
 * answers 1 or 0 per name. Answers are driven by calling onRequestPermissionsResult by hand.
 */
package com.seltedor.utils.permission;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.REQUEST_INSTALL_PACKAGES;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.seltedor.utils.ToolUtils;
import com.tencent.tmgp.glzp.GlzpTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class PermissionsTest extends GlzpTestBase {
    private static final int OK = 0, NO = -1;

    private String[] asked(int code) {
        // Robolectric returns only the most recent request, so this must be read right after the
        // request meant and before the next one.
        PermissionsRequest request = shadowOf(glzp).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        return request.requestedPermissions;
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void luaRequestAnsweredBySystemDialog() {
        // Java-side requests, granted then refused, leave no key in Lua's answer
        String picture = new File(glzp.getCacheDir(), "gone.png").getPath();
        grant(READ_EXTERNAL_STORAGE);
        // The refused run raises a code 1 request, which the next line answers with a denial.
        ToolUtils.savePicWithPath(picture, 10);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        ToolUtils.savePicWithPath(picture, 10);
        glzp.onRequestPermissionsResult(1, asked(1), new int[] {NO});

        // An empty string asks for the default three permissions in one dialog, and nothing
        // reaches Lua until it is answered.
        PermissionUtils.requestPermissionsForLua("", 11);
        String[] asked = asked(1);
        assertArrayEquals(new String[] {RECORD_AUDIO, READ_PHONE_STATE, ACCESS_FINE_LOCATION}, asked);
        assertNull(lastLua(11));
        // These grants serve the hasPermissionForLua checks below. The Lua answer follows the
        // result array, so the denied READ_PHONE_STATE gets no PHONE key.
        grant(RECORD_AUDIO, ACCESS_FINE_LOCATION);
        glzp.onRequestPermissionsResult(1, asked, new int[] {OK, NO, OK});
        assertEquals("{\"VOICE\":1,\"MAP\":1}", lastLua(11));

        PermissionUtils.hasPermissionForLua(READ_PHONE_STATE, 12);
        PermissionUtils.hasPermissionForLua(RECORD_AUDIO, 13);
        assertEquals("{\"result\":0}", lastLua(12));
        assertEquals("{\"result\":1}", lastLua(13));
        PermissionUtils.hasInstallUnKnownApkPermission(14);
        shadowOf(glzp.getPackageManager()).setCanRequestPackageInstalls(true);
        PermissionUtils.hasInstallUnKnownApkPermission(15);
        assertEquals("{\"result\":0}", lastLua(14));
        assertEquals("{\"result\":1}", lastLua(15));
    }

    @Test
    public void checkAnsweredWhenTheClassLoadedBeforeTheApp() throws Exception {
        // m_activity is cleared by reflection to model the class being loaded before an activity
        // is set. The check must still answer, here with 0 because nothing is granted.
        Field activity = PermissionUtils.class.getDeclaredField("m_activity");
        activity.setAccessible(true);
        activity.set(null, null);
        PermissionUtils.hasPermissionForLua(RECORD_AUDIO, 16);
        assertEquals("{\"result\":0}", lastLua(16));
    }

    @Test
    public void eachGrantedPermissionHasItsLuaKey() {
        String[][] keys = {{RECORD_AUDIO, "VOICE"}, {READ_PHONE_STATE, "PHONE"}, {CAMERA, "CAMERA"},
                {ACCESS_FINE_LOCATION, "MAP"}, {READ_EXTERNAL_STORAGE, "STORAGE"}, {WRITE_EXTERNAL_STORAGE, "STORAGE"},
                {REQUEST_INSTALL_PACKAGES, "PACKAGE"}, {GET_ACCOUNTS, null}, {CALL_PHONE, null},
                {ACCESS_COARSE_LOCATION, null}, {SEND_SMS, null}};
        // Ids run from 21 to 31, one per row, and each request is answered at once with a single
        // grant.
        int id = 20;
        for (String[] key : keys) {
            PermissionUtils.requestPermissionsForLua(key[0], ++id);
            glzp.onRequestPermissionsResult(1, asked(1), new int[] {OK});
            // Both storage permissions share the STORAGE key. The last four rows have no key, so
            // granting them yields an empty object.
            assertEquals(key[0], key[1] == null ? "{}" : "{\"" + key[1] + "\":1}", lastLua(id));
        }
        PermissionUtils.requestPermissionsForLua(CAMERA, 40);
        glzp.onRequestPermissionsResult(1, asked(1), new int[] {NO});
        assertEquals("{}", lastLua(40));
        grant(CAMERA);
        PermissionUtils.requestPermissionsForLua(CAMERA, 41);
        // A permission already held is answered with no dialog, so no onRequestPermissionsResult
        // call is needed.
        assertEquals("{\"CAMERA\":1}", lastLua(41));
    }

    @Test
    public void javaCallbacksRun() {
        final List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        PermissionUtils.requestPermission(new String[] {CAMERA, RECORD_AUDIO}, new PermissionCallBack() {
            public void doSomeGranted() { }
            public void doSomeGranted(List<String> list) { granted.addAll(list); }
            public void doSomeDenied(List<String> list) { denied.addAll(list); }
        });
        glzp.onRequestPermissionsResult(1, asked(1), new int[] {OK, NO});
        assertEquals(List.of(CAMERA), granted);
        assertEquals(List.of(RECORD_AUDIO), denied);
    }

    @Test
    public void interruptedAnswerKeepsLuaWaiting() {
        PermissionUtils.requestPermissionsForLua(RECORD_AUDIO, 43);
        // Empty arrays are what Android delivers for an interrupted request. The Lua request must
        // stay pending and answer exactly once when the real result comes.
        glzp.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(lastLua(43));
        glzp.onRequestPermissionsResult(1, asked(1), new int[] {OK});
        assertEquals(List.of("{\"VOICE\":1}"), lua(43));
    }

    @Test
    public void v2RequestAnsweredBySystemDialog() {
        String audio = "android.permission.RECORD_AUDIO";
        // The counter may already hold earlier requests, so the test expects one more than the
        // value it read.
        int count = Integer.parseInt(SimpleStorage.get(audio, "0"));
        grant(CAMERA);
        String both = "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]";
        PermissionUtilsV2.requestPermissions(both, 21);
        // CAMERA is already held, so only RECORD_AUDIO goes into the dialog and only it appears in
        // the answer.
        assertArrayEquals(new String[] {audio}, asked(618));
        assertEquals(String.valueOf(count + 1), SimpleStorage.get(audio, "0"));
        assertNull(lastLua(21));
        glzp.onRequestPermissionsResult(618, new String[] {audio}, new int[] {NO});
        assertEquals("{\"android.permission.RECORD_AUDIO\":0}", lastLua(21));
        assertTrue(released(21));

        // After RECORD_AUDIO's denial, with no rationale set, the result is 1 and names that
        // permission, passing over the held CAMERA.
        PermissionUtilsV2.isShouldOpenSettingWithCheckPermissions(both, 22);
        assertEquals("{\"result\":1,\"permission\":\"android.permission.RECORD_AUDIO\"}", lastLua(22));
        PermissionUtilsV2.checkPermissions(both, 23);
        assertEquals("{\"android.permission.CAMERA\":1,\"android.permission.RECORD_AUDIO\":0}", lastLua(23));
        PermissionUtilsV2.hasInstallUnKnownApkPermission(24);
        assertEquals("{\"result\":0}", lastLua(24));
    }

    @Test
    public void v2OwnCodeGrantedAndSettingsRules() {
        grant(CAMERA);
        PermissionUtilsV2.requestPermissions("[\"android.permission.CAMERA\"]", 25);
        assertNull(shadowOf(glzp).getLastRequestedPermission());
        assertEquals("{\"android.permission.CAMERA\":1}", lastLua(25));

        // Both layers now wait on SEND_SMS, the first under code 1 and the second under 618. Each
        // result below reaches only the layer with its code.
        PermissionUtils.requestPermissionsForLua(SEND_SMS, 30);
        PermissionUtilsV2.requestPermissions("[\"android.permission.SEND_SMS\"]", 26);
        String[] sms = asked(618);
        glzp.onRequestPermissionsResult(1, sms, new int[] {NO});
        assertEquals("{}", lastLua(30));
        assertNull(lastLua(26));
        glzp.onRequestPermissionsResult(618, sms, new int[] {NO});
        assertEquals("{\"android.permission.SEND_SMS\":0}", lastLua(26));
        assertEquals(1, lua(30).size());
        // With the rationale shown, the denied SMS gives 0. GET_ACCOUNTS, not granted, also gives
        // 0, so a missing grant alone does not make 1.
        shadowOf(glzp.getPackageManager()).setShouldShowRequestPermissionRationale(SEND_SMS, true);
        PermissionUtilsV2.isShouldOpenSettingWithCheckPermissions("[\"android.permission.SEND_SMS\"]", 27);
        assertEquals("{\"result\":0,\"permission\":\"\"}", lastLua(27));
        PermissionUtilsV2.isShouldOpenSettingWithCheckPermissions("[\"android.permission.GET_ACCOUNTS\"]", 28);
        assertEquals("{\"result\":0,\"permission\":\"\"}", lastLua(28));
        PermissionUtilsV2.requestPermissions("", 29);
        assertNull(lastLua(29));
    }
}
