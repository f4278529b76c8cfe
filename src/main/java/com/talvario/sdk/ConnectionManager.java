package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Binds the process to the cellular network while the phone's Wi-Fi is taken by the tag, so
 * server calls keep going out over cellular.
 */
public class ConnectionManager {
    public static final String TAG = "ConnectionManager";

    public static ConnectionManager sInstance;

    public final ConnectivityManager mConnectivityManager;
    public ConnectivityManager.NetworkCallback mCellularCallback;

    public static synchronized ConnectionManager get(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionManager(context);
        }
        return sInstance;
    }

    public ConnectionManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /// asks for the cellular network and binds the process to it once it is available
    public synchronized void bindToCellular() {
        if (mCellularCallback != null) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        mCellularCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                CLog.i(TAG, "bindToCellular: " + network);
                mConnectivityManager.bindProcessToNetwork(network);
            }
        };
        mConnectivityManager.requestNetwork(request, mCellularCallback);
    }

    /// gives the cellular network back and unbinds the process
    public synchronized void unbindFromCellular() {
        if (mCellularCallback == null) {
            return;
        }
        mConnectivityManager.unregisterNetworkCallback(mCellularCallback);
        mCellularCallback = null;
        mConnectivityManager.bindProcessToNetwork(null);
    }
}
