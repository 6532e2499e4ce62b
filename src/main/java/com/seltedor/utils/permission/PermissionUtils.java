/*
 * Requests Android runtime permissions for the Cocos2d-x activity and reports the outcome to a
 * Java PermissionCallBack and, when a Lua callback id is pending in func_id, to Lua as a JSON
 * string. requestPermission wraps the caller's callback in a listener, stores it in mlistener, and
 * asks the system only for permissions not yet granted under request code 1.
 * onRequestPermissionsResult must be given the platform's result so it can split it into granted
 * and denied lists for that listener. Granted permissions become category keys in the shared
 * static jsonData, which is sent to the Lua function and then cleared. Because listener, callback
 * and func_id are static, a second request made before the first result arrives replaces them.
 */
package com.seltedor.utils.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seltedor.utils.ToolUtils;
import com.tencent.tmgp.glzp.App;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    /**
     * Values 0 to 10 match the positions of the same permissions in requestPermissions below.
     */
    public static final int CODE_RECORD_AUDIO   = 0;    //语音；capture audio
    public static final int CODE_GET_ACCOUNTS   = 1;    //联系人
    public static final int CODE_READ_PHONE_STATE  = 2;    //手机状态;phone
    public static final int CODE_CALL_PHONE   = 3;  //拨打电话
    public static final int CODE_CAMERA  = 4; //照相
    public static final int CODE_ACCESS_FINE_LOCATION   = 5;    // ACCESS_FINE_LOCATION
    public static final int CODE_ACCESS_COARSE_LOCATION   = 6;    //ACCESS_COARSE_LOCATION
    public static final int CODE_READ_EXTERNAL_STORAGE   = 7;    //READ_EXTERNAL_STORAGE
    public static final int CODE_WRITE_EXTERNAL_STORAGE   = 8;    //WRITE_EXTERNAL_STORAGE
    public static final int CODE_SEND_SMS       = 9;    // 发送短信;send sms
    public static final int CODE_INSTALL_PACKAGE  = 10;   // REQUEST_INSTALL_PACKAGES


    public static final int CODE_MULTI_PERMISSION = 100;


    public static final String PERMISSION_RECORD_AUDIO          = Manifest.permission.RECORD_AUDIO;

    public static final String PERMISSION_GET_ACCOUNTS          = Manifest.permission.GET_ACCOUNTS;
    public static final String PERMISSION_READ_PHONE_STATE      = Manifest.permission.READ_PHONE_STATE;
    public static final String PERMISSION_CALL_PHONE            = Manifest.permission.CALL_PHONE;
    public static final String PERMISSION_CAMERA                = Manifest.permission.CAMERA;
    public static final String PERMISSION_ACCESS_FINE_LOCATION  = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String PERMISSION_ACCESS_COARSE_LOCATION= Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE= Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_SEND_SMS              = Manifest.permission.SEND_SMS;
    public static final String PERMISSION_INSTALL_PACKAGE = Manifest.permission.REQUEST_INSTALL_PACKAGES;

    /**
     * Set on every request and read by onRequestPermissionsResult, so a result is delivered to
     * whichever listener was stored last.
     */
    private static PermissionListener mlistener;
    /**
     * Read by the anonymous listener when a result arrives, not captured at request time, so it is
     * always the most recent caller's callback.
     */
    private static PermissionCallBack mcallback;
    /**
     * Read when the class is first loaded. If the App had no context by then, it is read again
     * where a check or a request needs it.
     */
    private static Cocos2dxActivity m_activity = App.getInstance().getContext();
    /**
     * -1 means no Lua reply is pending; requestPermissionsForLua sets it and each reply resets it
     * so the same id is not called twice.
     */
    private static int func_id = -1;

    /**
     * Fetches from App again only while the cache is still null; once an activity is cached it is
     * never replaced.
     */
    private static Cocos2dxActivity activity() {
        if (m_activity == null) {
            m_activity = App.getInstance().getContext();
        }
        return m_activity;
    }

    //获取json数据
    private static JSONObject jsonData=new JSONObject();

    /**
     * Maps a granted permission to a category key with value 1: audio to VOICE, phone state to
     * PHONE, camera to CAMERA, fine location to MAP, either storage permission to STORAGE, install
     * packages to PACKAGE and the literal "ALL" to ALL. Contacts, calling, coarse location and SMS
     * add no key, and repeated calls just overwrite 1 with 1.
     */
    private static void setValueToJsonData(String permission){
        try {
            if (permission.equals(requestPermissions[0])) {
                jsonData.put("VOICE", 1);
            } else if (permission.equals(requestPermissions[2])) {
                jsonData.put("PHONE", 1);
            } else if (permission.equals(requestPermissions[4])) {
                jsonData.put("CAMERA", 1);
            } else if (permission.equals(requestPermissions[5])) {
                jsonData.put("MAP", 1);
            } else if (permission.equals(requestPermissions[7])) {
                jsonData.put("STORAGE", 1);
            } else if (permission.equals(requestPermissions[8])) {
                jsonData.put("STORAGE", 1);
            } else if (permission.equals(requestPermissions[10])) {
                jsonData.put("PACKAGE", 1);
            } else if (permission.equals("ALL")) {
                jsonData.put("ALL", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes exactly the seven keys setValueToJsonData can add, so the shared object is empty
     * before the next Lua request.
     */
    private static void clearJsonData(){
        jsonData.remove("MAP");
        jsonData.remove("VOICE");
        jsonData.remove("CAMERA");
        jsonData.remove("PHONE");
        jsonData.remove("STORAGE");
        jsonData.remove("PACKAGE");
        jsonData.remove("ALL");
    }

    /**
     * The order fixes the indices used by setValueToJsonData and requestPermissionsForLua; for
     * example index 5 is ACCESS_FINE_LOCATION, so reordering changes both the reply keys and the
     * default request set.
     */
    private static final String[] requestPermissions={
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.REQUEST_INSTALL_PACKAGES
    };

    /**
     * 请求权限，call 方法执行以下几个功能：
     * 1、执行申请权限；
     * 2、如果同意全部权限，执行回调函数
     * @param permissions
     */
    public static void requestPermission(String[] permissions,PermissionCallBack callBack) {

        mcallback = callBack; //获取回调函数

        requestRunTimePermission(permissions, new PermissionListener() {
            // This no-argument form is called only from the pre-Android 6.0 path in
            // requestRunTimePermission, where every permission counts as granted, so Lua receives
            // {"ALL":1}.
            @Override
            public void onGranted() {
                Log.i(TAG, "全部授权成功 --》》 ");
                if (mcallback != null) {
                    mcallback.doSomeGranted();
                }
                if(func_id!=-1){

                    //向json 添加数据
                    setValueToJsonData("ALL");
                    //向lua返回数据
                    ToolUtils.getInstance().runLuaFuncNoRemove(func_id, jsonData.toString());
                    // Resetting the id and clearing the keys after the reply means a later result
                    // with no new Lua request sends nothing to Lua.
                    func_id = -1;
                    clearJsonData();
                }
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {

                // 拒绝权限，运行此函数
                for (String permission : deniedPermissions) {
                    Log.i(TAG, "授权失败 -- 》》" + permission);
                }
                if (mcallback != null) {
                    mcallback.doSomeDenied(deniedPermissions);
                }
            }

            @Override
            public void onGranted(List<String> grantedPermissions) {
                for (String permission : grantedPermissions) {
                    Log.i(TAG, "部分授权成功 -- 》》" + permission);
                    setValueToJsonData(permission);
                }
                if (mcallback != null) {
                    Log.i(TAG, "部分授权成功后，执行回调函数 -- 》》 ");

                    mcallback.doSomeGranted(grantedPermissions);
                }

                // Example: a default Lua request where audio and location are already granted
                // shows a dialog for READ_PHONE_STATE alone; if the user allows it, Lua gets
                // {"PHONE":1}, otherwise {}, because already-granted permissions are not part of
                // the dialog result.
                if(func_id!=-1){
                    Log.i(TAG,"jsonData.toString() =" + jsonData.toString());

                    //向lua返回数据
                    ToolUtils.getInstance().runLuaFuncNoRemove(func_id, jsonData.toString());
                    func_id = -1;
                    clearJsonData();
                }
            }

        });
    }
    /**
     * 动态请求权限
     */
    protected static void requestRunTimePermission(String[] permissions, PermissionListener listener) {
        // The listener is stored before the activity check, so even a request that returns early
        // replaces the previous listener.
        mlistener = listener;
        // With no activity nothing is asked and no listener method runs, so a pending func_id
        // receives no reply.
        if (activity() == null) {
            return;
        }
        // Below Android 6.0 permissions are granted at install time, so the no-argument onGranted
        // reports success for all of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i(TAG, "====>>>>>>>>>> PermissionUtils Build.VERSION.SDK_INT < 23 ==");
            //回调授权成功
            listener.onGranted();
            return;
        }
        List<String> permissionList = new ArrayList<>();
        List<String> hasPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Uses m_activity directly, which the activity() call above has just filled.
            if (ContextCompat.checkSelfPermission(m_activity, permission) != PackageManager.PERMISSION_GRANTED) {

                Log.i(TAG, "====>>>>>>>>>> PermissionUtils 未授权的 permission ==" + permission);
                //未授权的权限添加到list
                permissionList.add(permission);
            } else {
                hasPermissionList.add(permission);
            }
        }
        // Only ungranted permissions go to the system dialog, under the request code 1 that
        // onRequestPermissionsResult filters on; when none are missing the listener is told
        // synchronously with the permissions that were checked.
        if (!permissionList.isEmpty()) {
            //请求未授权的权限
            Log.i(TAG, "====>>>>>>>>>> PermissionUtils 请求权限 ==");
            ActivityCompat.requestPermissions(m_activity, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            Log.i(TAG, "====>>>>>>>>>> PermissionUtils 已经全部授权 ==");
            //回调部分授权成功
            listener.onGranted(hasPermissionList);
        }
    }
    /**
     * 请求权限回调.
     *
     * @param requestCode  请求code.
     * @param permissions  权限.
     * @param grantResults 请求结果.
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                               final int[] grantResults) {

        Log.i(TAG, "onRequestPermissionsResult === >>>> requestCode = "+requestCode);

        // Other request codes, such as the 618 used by PermissionUtilsV2, are ignored here.
        if (requestCode == 1) {
            Log.i(TAG, "onRequestPermissionsResult === >>>> length = "+grantResults.length);

            // An empty result array calls no listener method, leaving func_id set until the next
            // Lua request overwrites it.
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<>();
                List<String> grantedPermissions = new ArrayList<>();
                // permissions and grantResults are parallel arrays, so each index pairs a name
                // with its result.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        String permission = permissions[i];
                        deniedPermissions.add(permission);
                    }else {
                        String permission = permissions[i];
                        grantedPermissions.add(permission);
                    }
                }
                // Both branches report the granted list first; on a partial denial onDenied
                // follows, so the Lua reply sent from onGranted comes before the Java doSomeDenied
                // call.
                if (deniedPermissions.isEmpty()) {
                    Log.i(TAG, "onRequestPermissionsResult === >>>> mlistener.onGranted = " );

                    //回调授权成功
                    mlistener.onGranted(grantedPermissions);
                } else {
                    Log.i(TAG, "onRequestPermissionsResult === >>>> mlistener.onDenied = " );

                    //拒绝权限
                    mlistener.onGranted(grantedPermissions);
                    mlistener.onDenied(deniedPermissions);
                }
            }
        }
    }

    /**
     * Before Android 6.0 there is no rationale, so false is returned; otherwise it asks the cached
     * activity directly without refreshing it.
     */
    private static boolean shouldShowRequestPermissionRationale(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return m_activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * 提示用户打开手机设置界面的设置app权限页面.
     * Prompt the user to open the app information page in the mobile phone settings interface.
     *
     * @param message 提示消息
     */
    private static void openSettingActivity(String message) {
        // The OK button opens the settings screen through ToolUtils; Cancel has no listener and
        // just dismisses the dialog.
        showMessageOKCancel(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToolUtils.openSettins("ACTION_SETTINGS");
            }
        });
    }

    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Without a cached activity no dialog is shown and the OK action never runs.
        if (m_activity==null){
            return;
        }
        new AlertDialog.Builder(m_activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Replies to Lua with {"result":1} when the permission is granted or the device is below
     * Android 6.0, else {"result":0}; the local jsonData hides the shared field, so a pending
     * request's keys are untouched.
     */
    public static void hasPermissionForLua(String permission,int callback_id){
        //result：0 =假， 1 =真
        JSONObject jsonData=new JSONObject();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                jsonData.put("result", 1);
            }else{
                    if (ContextCompat.checkSelfPermission(activity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "====>>>>>>>>>> PermissionUtils 未授权的 permission ==" + permission);
                        jsonData.put("result", 0);
                    } else {
                        jsonData.put("result", 1);
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFuncNoRemove(callback_id,jsonData.toString());
    }

    /**
     * A non-empty names is taken as one permission name and is not split. Null or empty asks for
     * RECORD_AUDIO, READ_PHONE_STATE and ACCESS_FINE_LOCATION. func_id must be set before
     * requesting, because the listener reads it, possibly synchronously. Keys left by a Java-side
     * request, which has no Lua reply to clear them, are dropped first.
     */
    public static void requestPermissionsForLua(String names,int callback_id){
        //param1：权限名，为空时请求默认权限
        //param2：lua回调
        clearJsonData();
        func_id = callback_id;

        String[] myPermissions;
        // Example: "" requests indices 0, 2 and 5 (audio, phone state, fine location), while
        // "android.permission.CAMERA" requests the camera alone.
        if(names==null || names.equals("")){
            myPermissions=new String[]{
                    requestPermissions[0],
                    requestPermissions[2],
                    requestPermissions[5]
            };
        }else{
            myPermissions=new String[]{names};
        }
        // The callback does nothing; results reach Lua only through the func_id handling in
        // requestPermission's listener.
        PermissionUtils.requestPermission(myPermissions, new PermissionCallBack() {
            @Override
            public void doSomeGranted() {
            }
            @Override
            public void doSomeDenied(List<String> deniedPermissions) {
            }
            @Override
            public void doSomeGranted(List<String> grantedPermissions) {
            }
        });
    }

    //判断是否有安装权限
    public static void hasInstallUnKnownApkPermission(int callback_id){
        //result：0 =假， 1 =真
        JSONObject jsonData=new JSONObject();
        try {
            // From Android 8.0 installing unknown packages is a per-app setting read by
            // canRequestPackageInstalls; older versions always report 1, and the reply has the
            // same {"result":0|1} shape as hasPermissionForLua.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                boolean isNeed = activity().getPackageManager().canRequestPackageInstalls();
                if(isNeed){
                    Log.i("hasInstallUnKnownApkPermission","8.0手机已经拥有安装未知来源应用的权限，直接安装！");
                    jsonData.put("result", 1);
                }else{
                    jsonData.put("result", 0);
                }
            }else{
                jsonData.put("result", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFuncNoRemove(callback_id,jsonData.toString());
    }

}
