package com.landaria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers for the network state.
 */
public class UNetwork {

    /**
     * True when the device has an active, connected network; false without a context.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // An active network that is still connecting does not count. No active network gives
        // false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
