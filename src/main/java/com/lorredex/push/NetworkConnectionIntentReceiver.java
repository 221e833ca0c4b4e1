/*
 * Receives connectivity broadcasts and forwards the current online state to a
 * PushConnectionManager listener, which connects when online and cancels the keep-alive alarm when
 * offline.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Registers itself for connectivity changes and tells the listener whether the device is online.
 */
public class NetworkConnectionIntentReceiver extends BroadcastReceiver {

    private final PushConnectionManager.NetworkStateListener listener;

    public NetworkConnectionIntentReceiver(Context context, PushConnectionManager.NetworkStateListener listener) {
        this.listener = listener;
        // Registration happens in the constructor, so creating the receiver is enough to start
        // delivery.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetworkStateChanged(NetworkUtils.isConnected(context));
    }
}
