/*
 * Handles Lua permission requests given as a JSON array of permission names, replying to a Lua
 * function id with a JSON object that maps each name to 1 or 0. requestPermissions checks each
 * name, counts in SimpleStorage how often it was found missing, asks the system only for the
 * missing ones under request code 618, and keeps the Lua id in m_funcId until
 * onRequestPermissionsResult answers. isShouldOpenSettingWithCheckPermissions reads those counts
 * to find a permission that is denied, has no rationale to show and was requested before. The
 * check helpers reply immediately and leave m_funcId alone.
 */
package com.seltedor.utils.permission;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.seltedor.utils.ToolUtils;
import com.tencent.tmgp.glzp.App;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtilsV2 {
    private static final String TAG = PermissionUtilsV2.class.getSimpleName();

    private static Cocos2dxActivity m_activity = App.getInstance().getContext();
    /**
     * Differs from the code 1 used by PermissionUtils, so each class's result handler acts only on
     * its own requests.
     */
    private static int m_requestCode = 618;
    /**
     * -1 means no reply is pending; every reply resets it so the same id is not called twice.
     */
    private static int m_funcId = -1;

    public static void requestPermissions(String data, int funcId) {
        // Null or empty data returns at once, with no Lua reply and m_funcId unchanged.
        if (data != null && !data.equals("")) {
            m_funcId = funcId;
            Gson gson = new Gson();
            // Expects a JSON array such as ["android.permission.CAMERA"].
            String[] permissions = gson.fromJson(data, String[].class);

            //android6.0以下的，直接运行回调就行了
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (m_funcId != -1) {
                    // 申请权限成功，执行回调
                    ToolUtils.getInstance().runLuaFunc(m_funcId, createJsonObject(permissions, 1));
                    m_funcId = -1;
                }
                return;
            }

            List<String> deniedPermissions = new ArrayList<>();
            List<String> grantedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(m_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);

                    // 记录该权限被申请的次数
                    String temp = SimpleStorage.get(permission, "0");
                    int count = Integer.parseInt(temp) + 1;
                    SimpleStorage.put(permission, Integer.toString(count));
                } else {
                    grantedPermissions.add(permission);
                }
            }

            // Example: with CAMERA granted and RECORD_AUDIO missing, only audio is asked for, and
            // the later reply holds just the RECORD_AUDIO key with 0 or 1.
            if (!deniedPermissions.isEmpty()) {
                //请求未授权的权限
                String[] permissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
                ActivityCompat.requestPermissions(m_activity, permissionArray, m_requestCode);
            } else {
                // When nothing is missing, every requested name is reported as 1 synchronously.
                if (m_funcId != -1) {
                    // 申请权限成功，执行回调
                    ToolUtils.getInstance().runLuaFunc(m_funcId, createJsonObject(permissions, 1));
                    m_funcId = -1;
                }
            }
        }
    }

    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty result array answers nothing and keeps m_funcId pending.
        if (requestCode == m_requestCode && grantResults.length > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                int length = grantResults.length;
                for (int i = 0; i < length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // 权限请求失败 -> 0
                        jsonObject.put(permissions[i], 0);
                    } else {
                        // 权限请求成功 -> 1
                        jsonObject.put(permissions[i], 1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (m_funcId != -1) {
                ToolUtils.getInstance().runLuaFunc(m_funcId, jsonObject.toString());
                m_funcId = -1;
            }
        }
    }

    //找出已被拒绝且不再提示、并且申请过的权限，需要引导用户去设置中打开
    //@Return: {"permission":"android.permission.RECORD_AUDIO","result":1}
    public static void isShouldOpenSettingWithCheckPermissions(String data, int callback) {

        JSONObject jsonObject = new JSONObject();

        Gson gson = new Gson();
        String[] permissions = gson.fromJson(data, String[].class);

        int result = 0;
        String tempPermission = "";

        // Stops at the first permission that is denied, has no rationale to show and has a stored
        // count above zero; if none matches, Lua gets result 0 and an empty permission string.
        for (String permission : permissions) {
            int permissionResult = ContextCompat.checkSelfPermission(m_activity, permission);
            boolean shouldRequestRes = ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission);
            // The default "0" stands for a permission that requestPermissions never found missing.
            String temp = SimpleStorage.get(permission, "0");
            int count = Integer.parseInt(temp);

            if(permissionResult == PackageManager.PERMISSION_DENIED
                    && !shouldRequestRes
                    && count > 0 ) {
                result = 1;
                tempPermission = permission;
                break;
            }
        }

        try {
            jsonObject.put("result", result);
            jsonObject.put("permission", tempPermission);

            // The reply is sent inside the try, so a JSONException from put skips it.
            ToolUtils.getInstance().runLuaFunc(callback, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //检查权限
    //param1: permissions  json string
    //param2: func id
    //return: permissions  json string,  0 拒绝 , 1 授权
    public static void checkPermissions(String data, int funcId) {
        // Unlike requestPermissions, the id comes straight from the argument and m_funcId is never
        // touched.
        Gson gson = new Gson();
        String[] permissions = gson.fromJson(data, String[].class);

        //android6.0以下的，直接运行回调就行了
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (funcId != -1) {
                ToolUtils.getInstance().runLuaFunc(funcId, createJsonObject(permissions, 1));
            }
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(m_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    jsonObject.put(permission, 0);
                } else {
                    jsonObject.put(permission, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (funcId != -1) {
            ToolUtils.getInstance().runLuaFunc(funcId, jsonObject.toString());
        }
    }

    //判断是否有安装权限
    //param1: callback funcId
    //android 8.0+ 安装APP判断的权限为REQUEST_INSTALL_PACKAGES
    public static void hasInstallUnKnownApkPermission(int funcId) {
        // Starts at 1 so devices below Android 8.0 report the permission as held; a funcId of -1
        // means nobody is answered.
        int result = 1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = m_activity.getPackageManager().canRequestPackageInstalls() ? 1 : 0;
        }

        if (funcId != -1) {
            // Built by hand as {"result":0} or {"result":1}, the same shape PermissionUtils sends.
            String jsonStr = "{\"result\":" + result + "}";
            ToolUtils.getInstance().runLuaFunc(funcId, jsonStr);
        }
    }

    /**
     * Maps every name to the same value for the cases where all permissions count as granted;
     * duplicate names collapse into one key.
     */
    private static String createJsonObject(String[] permissions, int expectValue) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String permission : permissions) {
                jsonObject.put(permission, expectValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

}
