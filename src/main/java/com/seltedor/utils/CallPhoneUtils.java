/*
 * Watches phone calls for the Lua side of the game, and can also start a call or report the
 * current call state. register installs one shared receiver for outgoing-call and phone-state
 * broadcasts. onReceive forwards outgoing calls itself and, for other broadcasts, attaches
 * stateListener, whose changes go as JSON to the single Lua function held in s_funcId. addCallback
 * registers and stores that function, and delCallback releases it and unregisters. s_activity, set
 * by register, is used by the permission check, callPhone and delCallback. The "state" numbers are
 * 0 for no call (query only), 1 dialing, 2 ringing, 3 connected and 4 ended.
 */
package com.seltedor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.tencent.tmgp.glzp.App;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class CallPhoneUtils extends BroadcastReceiver {
    private static CallPhoneUtils s_instance;
    private static String TAG = "CallPhoneUtils";
    private static Activity s_activity;
    /**
     * Lua function handle for call events; -1, or any value not above 0, means none is held.
     */
    private static  int s_funcId=-1;

    @Override
    public void onReceive(Context context, Intent intent) {


        // Events are forwarded only while READ_PHONE_STATE is granted, and s_activity has to be
        // set by register before any broadcast arrives.
        if (ContextCompat.checkSelfPermission(s_activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                //如果是去电
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                System.out.println(TAG + "call OUT:" + phoneNumber);
                JSONObject callMessage = new JSONObject();
                try {
                    callMessage.put("call", "DIALING");
                    callMessage.put("state", 1);
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, callMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                //如果是来电
                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // Each PHONE_STATE broadcast calls listen again with the same listener object;
                // call states then reach onCallStateChanged below rather than being read from this
                // intent.
                tMgr.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    PhoneStateListener stateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            JSONObject callMessage = new JSONObject();
            // Any other state sends an empty object "{}".
            switch (state) {

                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        System.out.println(TAG + "INCOMING :" + incomingNumber);
                        callMessage.put("call", "INCOMING");
                        callMessage.put("state", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try {
                        System.out.println(TAG + "CONNECTED :" + incomingNumber);
                        callMessage.put("call", "CONNECTED");
                        callMessage.put("state", 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        System.out.println(TAG + "DISCONNECTED :" + incomingNumber);
                        callMessage.put("call", "DISCONNECTED");
                        callMessage.put("state", 4);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Every event goes to the same s_funcId handle, which is released only in addCallback
            // or delCallback, not after each call.
            ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, callMessage.toString());
        }
    };


    /**
     * Registration happens first, then any previous handle above 0 is released before the new one
     * replaces it, so at most one Lua function is held at a time.
     */
    public static void addCallback(int funcId){
        Log.i("callPhone","==>> change CallPhoneUtils.register");
        CallPhoneUtils.register(App.getInstance().getContext());

        if (s_funcId>0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }

        s_funcId = funcId;
    }

    /**
     * Releases the handle, then unregisters from s_activity, which is the activity register last
     * used; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public static void delCallback(){
        if (s_funcId>0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        CallPhoneUtils.unregister(s_activity);

    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which needs the
     * CALL_PHONE permission; the number is appended to "tel:" as given.
     */
    public static void callPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        s_activity.startActivity(intent);
    }


    /**
     * One-off query answered through funcId with runLuaFunc rather than through s_funcId; idle is
     * reported as "NULL" with state 0, unlike the listener's 4.
     */
    public static void phoneCallState(int funcId){
        TelephonyManager telephonyManager = (TelephonyManager)App.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getCallState();
        JSONObject callMessage = new JSONObject();
        switch (state)
        {
            //挂断
            case TelephonyManager.CALL_STATE_IDLE:
                try {
                    System.out.println(TAG + "查询电话状： CALL_STATE_IDLE（无状态） :");
                    callMessage.put("call", "NULL");
                    callMessage.put("state", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            //来电未接或响铃
            case TelephonyManager.CALL_STATE_RINGING:
                try {
                    System.out.println(TAG + "查询电话状： CALL_STATE_RINGING（来电） :");
                    callMessage.put("call", "INCOMING");
                    callMessage.put("state", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // 接通
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    System.out.println(TAG + "查询电话状： CALL_STATE_OFFHOOK（接通） :");
                    callMessage.put("call", "CONNECTED");
                    callMessage.put("state", 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            default:
                break;
        }

        ToolUtils.getInstance().runLuaFunc(funcId, callMessage.toString());
    }


    /**
     * On the first call the given activity is replaced by App's activity, and on later calls the
     * argument is used as passed; both actions share one filter.
     */
    public static void register(Activity ac) {
        Log.i(TAG,"注册 CallPhoneUtils");
        if (s_instance == null) {
            s_instance = new CallPhoneUtils();
            ac  = App.getInstance().getContext();
        }
        // 记录注册所用的 Activity，供权限检查、拨号与注销使用
        s_activity = ac;

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // A receiver registered twice gets each broadcast twice, so an earlier registration goes.
        try {
            ac.unregisterReceiver(s_instance);
        } catch (IllegalArgumentException e) {
        }
        ac.registerReceiver(s_instance, filter);
    }


    /**
     * Removes the receiver and also stops stateListener with LISTEN_NONE, so no call-state events
     * arrive afterwards.
     */
    public static void unregister(Activity ac)
    {
        ac.unregisterReceiver(s_instance);
        ((TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE)).listen(s_instance.stateListener, PhoneStateListener.LISTEN_NONE);
    }

}
