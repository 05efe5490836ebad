/*
 * Answers connectivity questions through ConnectivityManager and returns false whenever the
 * context is null.
 */
package com.ixritec.machtalk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {
    /**
     * Returns true only when an active network exists, is available and is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return info.isConnected();
            }
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        boolean isWifiInfoConnected = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // On Android 10 and later, the active network is checked for a Wi-Fi transport. The
            // per-type Wi-Fi NetworkInfo is consulted on every version, and a connection reported
            // by either source makes the result true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (nc != null) {
                    isWifiConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    LogUtil.debug("NetworkUtil", "isWifiConnected TRANSPORT_WIFI : " + isWifiConnected);
                }
            }
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isAvailable()) {
                isWifiInfoConnected = info.isConnected();
            }
        }

        return isWifiConnected || isWifiInfoConnected;
    }
}
