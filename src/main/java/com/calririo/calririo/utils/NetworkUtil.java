package com.calririo.calririo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Asks only the connectivity service, so it does not block and may run on the main thread.
     * A null context counts as no connection.
     */
    public static boolean isInternetAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. A network can still be
        // connecting, so isConnected must also hold.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
