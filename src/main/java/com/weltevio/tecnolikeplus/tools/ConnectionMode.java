package com.weltevio.tecnolikeplus.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Only static helpers; being abstract, the class cannot be instantiated directly.
 */
public abstract class ConnectionMode {

    /**
     * True when the active network is connected and is mobile data.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        // A network that is connecting but not yet connected gives false, as does no network at
        // all.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the active network is connected and is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo activeNetwork = getActiveNetwork(context);
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns null when no ConnectivityManager is available or there is no active network.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // getSystemService may return null, so the lookup falls back to "no active network".
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork;
    }
}
