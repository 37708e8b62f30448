/*
 * Asks HttpUtils to update its network state when a connectivity-change broadcast arrives, using
 * the package receiver's onSystemAction hook.
 */
package com.mellario.receiver;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mellario.net.HttpUtils;

/**
 * 连接状态变更广播接收器.
 */
public class ConnectivityReciver extends PackageReciver {

    @Override
    protected final void onSystemAction(Context context, String action) {
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            HttpUtils.updateNetworkState(context);
        }
    }
}
