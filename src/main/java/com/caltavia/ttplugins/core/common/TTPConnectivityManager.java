/*
 * Registers itself for connectivity broadcasts as soon as it is constructed. On each broadcast it
 * rechecks availability once and tells every listener. A new listener gets the current state
 * through a post to the main thread, so it hears it after addListener returns, not inside it.
 */
package com.caltavia.ttplugins.core.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Reports the connection state to each listener when it registers and whenever it changes. */
public class TTPConnectivityManager extends BroadcastReceiver {

    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;

    public TTPConnectivityManager(Context context) {
        this.context = context;
        // The list is still empty here, so a broadcast delivered at once reaches no one; each
        // listener learns the state through addListener's post instead.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // The state is read when the post runs on the main thread, not at registration time.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConnectivityChanged(TTPUtils.isNetworkAvailable(context)));
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // The constructor's context is queried, not the receiver's, and one value serves all
        // listeners.
        boolean connected = TTPUtils.isNetworkAvailable(context);
        for (Listener listener : listeners) {
            listener.onConnectivityChanged(connected);
        }
    }
}
