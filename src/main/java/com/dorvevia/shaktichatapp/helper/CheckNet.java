/*
 * Answers whether the device has a connected active network, using ConnectivityManager.
 */
package com.dorvevia.shaktichatapp.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNet {

    /**
     * True when the active network is connected.
     */
    public static boolean IsInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
