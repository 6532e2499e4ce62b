package com.seltedor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Takes each connectivity change to NetWorkUtils while registered. Glzp registers it in onResume
 * and unregisters it in onPause, so register and unregister come in pairs.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetWorkStateReceiver";

    private static NetWorkStateReceiver s_receiver = null;

    public static void register(Context context) {
        s_receiver = new NetWorkStateReceiver();
        context.registerReceiver(s_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregister(Context context) {
        context.unregisterReceiver(s_receiver);
        s_receiver = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "==>> connectivity changed");
            NetWorkUtils.getInstance().onNetworkChanged(context);
        }
    }
}
