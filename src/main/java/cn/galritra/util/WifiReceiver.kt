/*
 * onReceive switches on the broadcast action and forwards one value to WifiStateManager for each
 * broadcast it understands. Connection states from both NetworkInfo sources go through
 * connectStateOf, so both map to the same three CONNECT_STATE constants. The receiver keeps no
 * state, and broadcasts with other actions or missing extras send nothing.
 */
package cn.galritra.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager

/**
 * Turns the WiFi and connectivity broadcasts that WifiStateManager.init registers for into its
 * notify calls: WiFi switched on or off, the WiFi connection state, and the signal strength (RSSI
 * in dBm).
 */
class WifiReceiver : BroadcastReceiver() {

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                // Only the settled states are passed on. ENABLING, DISABLING and UNKNOWN, which is
                // also the default when the extra is absent, send nothing.
                when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                    WifiManager.WIFI_STATE_ENABLED -> WifiStateManager.notifyOpenStateChange(true)
                    WifiManager.WIFI_STATE_DISABLED -> WifiStateManager.notifyOpenStateChange(false)
                }
            }

            WifiManager.RSSI_CHANGED_ACTION -> {
                // This check comes first because getIntExtra's default of 0 would otherwise pass
                // on as a real reading.
                if (intent.hasExtra(WifiManager.EXTRA_NEW_RSSI)) {
                    WifiStateManager.notifySignalStrengthChange(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0))
                }
            }

            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
                WifiStateManager.notifyConnectStateChange(connectStateOf(info))
            }

            ConnectivityManager.CONNECTIVITY_ACTION -> {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
                // A null WiFi NetworkInfo, as on a device without WiFi, is reported as
                // disconnected.
                val info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                WifiStateManager.notifyConnectStateChange(
                    if (info == null) WifiStateManager.CONNECT_STATE_DISCONNECTED else connectStateOf(info)
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun connectStateOf(info: NetworkInfo): Int = when {
        // isConnected is tested first because a connected network also reports
        // isConnectedOrConnecting.
        info.isConnected -> WifiStateManager.CONNECT_STATE_CONNECTED
        info.isConnectedOrConnecting -> WifiStateManager.CONNECT_STATE_CONNECTING
        else -> WifiStateManager.CONNECT_STATE_DISCONNECTED
    }
}
