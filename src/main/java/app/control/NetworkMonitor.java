/*
 * Registers a receiver for the connectivity broadcast as soon as it is built. On each broadcast it
 * reads the active network and hands its connected state, type name and subtype name to every
 * listener. The copy-on-write list lets listeners be added or removed while a broadcast is being
 * handed on.
 */
package app.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each change of connectivity.
 */
final class NetworkMonitor {

    interface ConnectivityListener {
        void onConnectivityChanged(boolean connected, String networkType, String networkSubtype);
    }

    final ConnectivityManager connectivityManager;
    final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    NetworkMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // With no active network the state counts as disconnected, and the type and
                // subtype go out as null.
                boolean connected = info != null && info.isConnected();
                for (ConnectivityListener listener : listeners) {
                    listener.onConnectivityChanged(connected, info == null ? null : info.getTypeName(),
                            info == null ? null : info.getSubtypeName());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
