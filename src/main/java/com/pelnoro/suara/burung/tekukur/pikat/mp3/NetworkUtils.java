/*
 * Answers connectivity from static code through a shared static context, reporting offline until
 * that context is set.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    /**
     * The application context, set by AudioCacheService when created, since callers pass none.
     */
    static Context context;

    /**
     * True when the active network is connected. Without a context the device counts as offline.
     */
    public static boolean isOnline()
    {
        ConnectivityManager connectivity = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        // getActiveNetworkInfo gives null when no network is active, e.g. in airplane mode, and
        // that also counts as offline.
        NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }
}
