/*
 * Reports whether the device has a usable network by asking the Android ConnectivityManager for
 * the active network. It logs the result under the NWUtils tag before returning it.
 */
package com.lansano.otpublishers.headless.Internal.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lansano.otpublishers.headless.Internal.Log.OTLogger;

public final class NetworkConnectivity {

    /**
     * Is network connected
     *
     * @return true if the active network is connected or connecting
     */
    public static boolean isNetworkConnected(@NonNull final Context context) {

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as disconnected; a network
        // that is still connecting counts as connected.
        boolean isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());

        OTLogger.log("NWUtils", Log.INFO, "isConnected = " + isConnected);
        return isConnected;
    }
}
