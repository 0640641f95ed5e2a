/*
 * A static helper on the system ConnectivityManager: context must be set before isAllowed is first
 * called, and only the active network is checked, whatever its type.
 */
package com.pritarix.newalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the audio cache whether it may use the network. AudioCacheService hands it a context.
 */
final class ConnectivityUtils {
    static Context context;

    private ConnectivityUtils() {
    }

    /**
     * True while the device has a connected network.
     */
    static boolean isAllowed() {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as not allowed.
        return network != null && network.isConnected();
    }
}
