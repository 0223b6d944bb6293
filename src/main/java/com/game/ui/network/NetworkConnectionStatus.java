/*
 * Reports whether the device has a network by asking the system connectivity service for the
 * active network and checking its transport types. The result is false when the service, the
 * active network or its capabilities are missing, and true when any one of six listed transports
 * is present; no other network capability is checked.
 */
package com.game.ui.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkConnectionStatus {

    private final Context mContext;

    public NetworkConnectionStatus(Context context)
    {
        this.mContext = context;
    }


    public boolean isInternetConnectionAvailable()
    {
        boolean result = false;

        // getSystemService can return null here, and result then stays false.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null)
        {
            Network network = connectivityManager.getActiveNetwork();
            // With no active network the capabilities come back null, and result stays false.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if (networkCapabilities != null)
            {
                // Any one matching transport is enough; for example, an active Wi-Fi network gives
                // true even when the cellular radio is off.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB))
                {
                    result = true;
                }

            }

        }

        return result;
    }

}
