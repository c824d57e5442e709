package com.norretro.ralvator.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi connection.
 */
public class WifiFunction {
    private final WifiManager mWifiManager;

    public WifiFunction(Context context) {
        // The application context keeps the service from holding on to an activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Name of the network the phone is on, without the quotes the platform puts round it. */
    public String getCurrSSID() {
        // "cam" becomes cam.
        return mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }
}
