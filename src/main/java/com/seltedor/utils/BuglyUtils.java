/*
 * Wires the Bugly crash reporter into the game and passes user data and handled errors to it. init
 * lazily creates the singleton and takes the activity from App, keeping its application context in
 * a static field. initBugly, reportCrash and setBuglyExtraInfo all read that field, so init (or
 * getInstance) has to run before them. initBugly builds a UserStrategy limited to the main process
 * and starts reporting, and the static helpers then tag the user and scene or post handled
 * exceptions.
 */
package com.seltedor.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.tmgp.glzp.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BuglyUtils {
    private static BuglyUtils s_instance;
    /**
     * Application context of the bound activity; it stays null until init has run once.
     */
    private static Context s_context;

    private static String TAG = "BuglyUtils";

    private static CrashReport.UserStrategy m_strategy;

    private Cocos2dxActivity m_mainActivity = null;

    public static BuglyUtils getInstance() {
        init();
        return s_instance;
    }

    /**
     * Repeated calls keep the existing instance and only bind the activity while m_mainActivity is
     * still null.
     */
    public static void init() {
        if (s_instance == null) {
            s_instance = new BuglyUtils();
        }
        if (s_instance.m_mainActivity == null) {
            s_instance.m_mainActivity = App.getInstance().getContext();
            s_context = s_instance.m_mainActivity.getApplicationContext();
        }
    }


    public void initBugly(){
        // 获取当前包名
        String packageName = s_context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        m_strategy = new CrashReport.UserStrategy(s_context);
        // Only the process whose name equals the package name uploads, so a secondary process such
        // as "pkg:remote" does not; a name that could not be read (null) counts as the main
        // process.
        m_strategy.setUploadProcess(processName == null || processName.equals(packageName));
        m_strategy.setAppChannel("glzp");  //设置渠道
        m_strategy.setAppPackageName(packageName);  //App的包名
        // 通过回调处理crash堆栈信息
        m_strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback()
        {
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack)
            {
                // 采集更多数据
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("Key", "Value");
                return map;
            }
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack)
            {
                try
                {
                    // 采集附加数据内容（二进制）
                    return "Extra data.".getBytes("UTF-8");
                }
                catch (Exception e)
                {
                }
                return null;
            }
        });
        // 第三个参数为SDK调试模式开关
        Log.i("111","========================<<<<<<<<<");
        // The strategy is handed over here, so every setting on it is made before this call; the
        // false third argument leaves SDK debug mode off.
        CrashReport.initCrashReport(s_context, "YOUR_BUGLY_APP_ID", false, m_strategy);
    }


    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it; trim also strips the NUL bytes
     * that pad that file, so "com.x\0\0" becomes "com.x". Any failure is printed and yields null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/" + "cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public static void testCrash() {
        CrashReport.testJavaCrash();
    }

    /**
     * userId is the key and message the value of the stored user data; the user id itself is set
     * only when it is non-empty.
     */
    public static void reportCrash(String userId, String message)
    {
        CrashReport.putUserData(s_context, userId, message);

        if (userId!=null && !userId.equals("")){
            CrashReport.setUserId(userId);
        }


        // Throwing and catching gives the exception a stack trace that points here, and
        // postCatchedException reports it without ending the app.
        try {
            throw new Exception("报错信息" + message);
        }
        catch(Exception exception){
            CrashReport.postCatchedException(exception);
        }
    }

    /**
     * Expects JSON such as {"userId":"42","sceneTag":5}. A missing userId reads as "" and a
     * missing sceneTag as 0, and either one is then skipped. Malformed JSON is only printed. It
     * reads s_instance, so init must have run.
     */
    public static void setBuglyExtraInfo(String info){
        String userId;
        int sceneTag;
        try {
            JSONObject json = new JSONObject(info);
            userId = json.optString("userId");
            sceneTag = json.optInt("sceneTag");
            if (!userId.isEmpty()){
                CrashReport.setUserId(userId);
            }

            if (sceneTag!=0){
                CrashReport.setUserSceneTag(s_instance.m_mainActivity,sceneTag);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getVersionName(){
        return "";
    }

}
