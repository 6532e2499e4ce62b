/*
 * Requests a single device location fix from the AMap location SDK and returns it to Lua as a JSON
 * string. getDevicePos calls activate, which stops any running client and releases the old Lua
 * function before it builds a new one-shot client with address lookup. When the SDK delivers a
 * fix, onLocationChanged moves to the Cocos2d-x GL thread and calls the Lua function with either a
 * success object or a failure object. The outcome also updates a flag that two static getters
 * expose. stopManager and destroyManager tear down the client and release the stored function id.
 */
package com.seltedor.utils;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.tmgp.glzp.App;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapManager implements AMapLocationListener {
    private static AmapManager instance = null;

    /**
     * Non-null only while a client built by activate is alive. stop and destroy call onDestroy on
     * it and set it back to null.
     */
    public AMapLocationClient mLocationClient = null;
    private Cocos2dxActivity mMainActivity = null;
    /**
     * The Lua function reference for the current request; -1 means none. activate sets it, and
     * stop or destroy releases it.
     */
    private int mCallbackId = -1;
    /**
     * Set by the latest location result: true after a success object is built, false after any
     * failure. It starts false, so the status reads 1 before the first fix arrives.
     */
    private boolean mIsAuthorization = false;

    public static void init() {
        if (instance == null) {
            instance = new AmapManager();
        }

        if (instance.mMainActivity == null) {
            instance.mMainActivity = App.getInstance().getContext();
        }
    }

    public static AmapManager getInstance() {
        AmapManager.init();
        return instance;
    }


    public static void getDevicePos(final int funcid) {
        AmapManager.getInstance().activate(funcid);
    }

    public static void stopManager() {
        AmapManager.getInstance().stop();
    }

    public static void destroyManager() {
        AmapManager.getInstance().destroy();
    }

    /**
     * Maps the flag to a number: 0 when the last fix succeeded, 1 otherwise.
     */
    public static int getLocationAuthorizationStatus(){
        return AmapManager.getInstance().mIsAuthorization ? 0 : 1;
    }

    public static boolean isLocationAuthorizationOpen() {
        return AmapManager.getInstance().mIsAuthorization;
    }

    /**
     * Tears down the previous request first, so two requests never share a client or a Lua
     * function id.
     */
    public void activate(int callbackId) {
        this.stop();

        if (mLocationClient != null) {
            return;
        }

        mCallbackId = callbackId;

        AMapLocationClientOption locationOption = null;

        // Privacy display and consent are reported to the SDK before the client is constructed.
        AMapLocationClient.updatePrivacyShow(mMainActivity.getApplicationContext(),true,true);
        AMapLocationClient.updatePrivacyAgree(mMainActivity.getApplicationContext(),true);
        // The constructor can throw. When it does, mLocationClient stays null, nothing starts, and
        // callbackId stays stored until stop or destroy.
        try {
            mLocationClient = new AMapLocationClient(mMainActivity.getApplicationContext());
            locationOption = new AMapLocationClientOption();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mLocationClient != null) {
            mLocationClient.setLocationListener(this);
        }

        if (locationOption != null) {
            //获取一次定位结果
            locationOption.setOnceLocation(true);
            locationOption.setOnceLocationLatest(true);

            //设置返回地址信息
            locationOption.setNeedAddress(true);

            // Mock locations are rejected.
            locationOption.setMockEnable(false);
        }

        if (mLocationClient != null) {
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(locationOption);
            //启动定位
            mLocationClient.startLocation();
        }
    }

    public void stop() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }

        if (mCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
            mCallbackId = -1;
        }
    }

    /**
     * Unlike stop, this does not call stopLocation before onDestroy. It releases the Lua function
     * in the same way.
     */
    public void destroy() {
        // 销毁定位客户端
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }

        if (mCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
            mCallbackId = -1;
        }
    }

    @Override
    public void onLocationChanged(final AMapLocation amapLocation) {
        // A stop or a new activate before the task runs releases or replaces the id, and the
        // result is then dropped.
        final int callbackId = mCallbackId;
        // Lua is called on the Cocos2d-x GL thread, not the SDK's callback thread.
        mMainActivity.runOnGLThread(
            new Runnable() {
                @Override
                public void run() {
                    if (amapLocation != null && callbackId == mCallbackId) {
                        if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                            JSONObject json = new JSONObject();

                            try {
                                json.put("result", "success");

                                //定位结果来源类型
                                json.put("locationType", amapLocation.getLocationType());

                                //定位信息
                                json.put("latitude", amapLocation.getLatitude());
                                json.put("longitude", amapLocation.getLongitude());
                                json.put("accuracy", amapLocation.getAccuracy());
                                json.put("address", amapLocation.getAddress());

                                //定位信息，简略的机构信息
                                json.put("country", amapLocation.getCountry());
                                json.put("province", amapLocation.getProvince());
                                json.put("city", amapLocation.getCity());
                                json.put("district", amapLocation.getDistrict());
                                json.put("street", amapLocation.getStreet());
                                json.put("streetNum", amapLocation.getStreetNum());
                                json.put("cityCode", amapLocation.getCityCode());
                                json.put("adCode", amapLocation.getAdCode());
                                json.put("aoiName", amapLocation.getAoiName());
                                json.put("buildingId", amapLocation.getBuildingId());
                                json.put("floor", amapLocation.getFloor());

                                //定位信息，其他运动状态
                                json.put("altitude", amapLocation.getAltitude());
                                json.put("bearing", amapLocation.getBearing());
                                json.put("gpsAccuracyStatus", amapLocation.getGpsAccuracyStatus());
                                json.put("locationDetail", amapLocation.getLocationDetail());
                                json.put("poiName", amapLocation.getPoiName());
                                json.put("provider", amapLocation.getProvider());
                                json.put("satellites", amapLocation.getSatellites());
                                json.put("speed", amapLocation.getSpeed());

                                // The flag is set before Lua is called, so a Lua callback that
                                // reads the status already sees success.
                                mIsAuthorization = true;

                                //回传lua
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, json.toString());
                            } catch (JSONException e) {
                                mIsAuthorization = false;
                                e.printStackTrace();

                                // The failure object is built by hand. JSONObject.quote escapes
                                // the message so the result is still valid JSON, e.g.
                                // {"result":"failed", "err":"..."}.
                                String result = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, result);
                            }
                        } else {
                            mIsAuthorization = false;
                            //定位失败
                            String err = "location Error, ErrCode:"
                                            + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo();
                            Log.e("AmapError", err);

                            // For example, error code 12 gives the err string "location Error,
                            // ErrCode:12, errInfo:" plus the SDK's text, quoted in the same way.
                            String result = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(err) + "}";
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, result);
                        }
                    }
                }
            }
        );
    }
}
