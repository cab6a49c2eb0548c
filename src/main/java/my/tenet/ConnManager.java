/*
 * Keeps one instance, made by init; get returns null until init has run. The constructor registers
 * a receiver for CONNECTIVITY_ACTION broadcasts. On each broadcast the receiver reads the active
 * network once and hands the connected flag and that network to every registered callback.
 * isConnected can also be called directly at any time.
 */
package my.tenet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device is online and calls its callbacks when connectivity changes.
 */
public class ConnManager {
    public interface OnConnectionChanged {
        void onConnectionChanged(boolean isConnected, NetworkInfo ni);
    }

    /**
     * Written only by init, so each further init replaces it with a new instance that registers
     * its own receiver.
     */
    private static ConnManager INST;
    private final ConnectivityManager mCm;
    private final List<OnConnectionChanged> mCallbacks = new ArrayList<>();

    private ConnManager(Context context) {
        mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No active network (null) counts as offline, and the callbacks then get a null
                // NetworkInfo.
                boolean connected = isConnected();
                NetworkInfo ni = mCm.getActiveNetworkInfo();
                // A copy of the list is iterated, so a callback may add or remove callbacks during
                // the loop without a ConcurrentModificationException.
                for (OnConnectionChanged callback : new ArrayList<>(mCallbacks))
                    callback.onConnectionChanged(connected, ni);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void init(Context context) {
        INST = new ConnManager(context);
    }

    public static ConnManager get() {
        return INST;
    }

    public boolean isConnected() {
        NetworkInfo ni = mCm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public void addCallback(OnConnectionChanged callback) {
        // The check uses equals, so adding the same callback twice still gets it called once per
        // change.
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void removeCallback(OnConnectionChanged callback) {
        mCallbacks.remove(callback);
    }
}
