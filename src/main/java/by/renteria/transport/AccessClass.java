/*
 * Asks the system connectivity service for the active network and reports connected only when one
 * exists and has finished connecting.
 */
package by.renteria.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the start screen: 0 means no active connection, 1 a connected one.
 */
public class AccessClass {

    public static int getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is present but still connecting counts as none.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return 1;
        }
        return 0;
    }
}
