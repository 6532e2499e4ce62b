package com.seltedor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tencent.tmgp.glzp.App;

/**
 * Keeps the device's current network state while the game is in front. NetWorkStateReceiver
 * brings each connectivity change; Glzp's onResume and onPause start and stop the following.
 */
public class NetWorkUtils {
    private static final String TAG = "NetWorkUtils";

    private static NetWorkUtils s_instance;

    private Context m_context = null;
    private boolean m_following = false;
    /** "NONE" when not connected, else "WIFI", "MOBILE", "ETHERNET" or "OTHER". */
    private String m_netState = "NONE";

    public static NetWorkUtils getInstance() {
        if (s_instance == null) {
            s_instance = new NetWorkUtils();
        }
        return s_instance;
    }

    /**
     * Takes the context from App and reads the current state.
     */
    public static void init() {
        getInstance().m_context = App.getInstance().getContext();
        s_instance.readState(s_instance.m_context);
    }

    /**
     * Follows changes again and reads the state afresh. Before init() (the first resume comes
     * before App.initSdk) there is no context yet, and the state is read in init().
     */
    public void onResume() {
        m_following = true;
        if (m_context != null) {
            readState(m_context);
        }
    }

    /**
     * Stops following until the next onResume.
     */
    public void onPause() {
        m_following = false;
    }

    /**
     * From NetWorkStateReceiver, on each connectivity change.
     */
    void onNetworkChanged(Context context) {
        if (m_following) {
            readState(context);
        }
    }

    private void readState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        String state;
        if (info == null || !info.isConnected()) {
            state = "NONE";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            state = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            state = "MOBILE";
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            state = "ETHERNET";
        } else {
            state = "OTHER";
        }
        if (!state.equals(m_netState)) {
            Log.i(TAG, "==>> network state: " + m_netState + " -> " + state);
        }
        m_netState = state;
    }
}
