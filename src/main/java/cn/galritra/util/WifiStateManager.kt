/*
 * Tracks Wi-Fi enabled, connection and signal state in one process-wide object and forwards
 * changes to a single listener. init() and release() keep a client count, so one receiver is
 * registered on the application context at the first init and unregistered when the count falls to
 * zero. The notify methods store the newest value and then call the listener, while getWifiInfo()
 * asks the system services for the connection state but keeps a signal strength once one is
 * stored.
 */
package cn.galritra.util

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

object WifiStateManager {

    /**
     * Only one listener is held at a time; a new one replaces the old.
     */
    interface WifiStateReceiver {
        fun connectStateChange(connectState: Int)
        fun openStateChange(open: Boolean)
        fun signalStrengthChange(strength: Int)
    }

    /**
     * Values for connectState, as produced by getWifiInfo and passed to notifyConnectStateChange.
     */
    const val CONNECT_STATE_DISCONNECTED = 0
    const val CONNECT_STATE_CONNECTING = 1
    const val CONNECT_STATE_CONNECTED = 2

    private var wifiReceiver: WifiReceiver? = null
    private var open = true
    /**
     * Null until a notify call or getWifiInfo fills it.
     */
    private var connectState: Int? = null
    private var signalStrength: Int? = null
    private var wifiStateReceiver: WifiStateReceiver? = null

    // 客户端计数
    private var registerClientCount = 0

    /**
     * Each init must be paired with a release: two inits give count 2, the first release leaves 1
     * and keeps the receiver, the second unregisters it.
     */
    @Synchronized
    fun init(context: Context) {
        registerClientCount++

        if (wifiReceiver != null) return

        val intentFilter = IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }

        wifiReceiver = WifiReceiver()
        // Registered on the application context so it outlives the caller; release unregisters
        // through the same context.
        context.applicationContext.registerReceiver(wifiReceiver, intentFilter)
    }

    @Synchronized
    fun release(context: Context) {
        // The guard keeps extra release calls from driving the count below zero.
        if (registerClientCount > 0) {
            registerClientCount--
        }

        if (registerClientCount > 0) return

        wifiReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is ignored here.
            try {
                context.applicationContext.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        wifiReceiver = null
        registerClientCount = 0
    }

    fun setWifiStateReceiver(wifiStateReceiver: WifiStateReceiver) {
        this.wifiStateReceiver = wifiStateReceiver
    }

    fun removeWifiStateReceiver() {
        wifiStateReceiver = null
    }

    fun notifyConnectStateChange(state: Int) {
        connectState = state
        wifiStateReceiver?.connectStateChange(state)
    }

    fun notifyOpenStateChange(open: Boolean) {
        this.open = open
        wifiStateReceiver?.openStateChange(open)
    }

    fun notifySignalStrengthChange(strength: Int) {
        signalStrength = strength
        wifiStateReceiver?.signalStrengthChange(strength)
    }

    fun getWifiInfo(context: Context): WifiInfo {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo

        val wifiEnabled = wifiManager.isWifiEnabled
        if (wifiEnabled) {
            // Connecting but not yet connected maps to CONNECTING; when Wi-Fi is disabled the
            // state is DISCONNECTED regardless of NetworkInfo.
            connectState = if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                if (networkInfo.isConnected) CONNECT_STATE_CONNECTED
                else CONNECT_STATE_CONNECTING
            } else {
                CONNECT_STATE_DISCONNECTED
            }
        } else {
            connectState = CONNECT_STATE_DISCONNECTED
        }

        // The RSSI is read only when no strength is stored; after that the stored value is
        // returned until notifySignalStrengthChange replaces it.
        if (signalStrength == null) {
            signalStrength = wifiInfo.rssi
        }

        // Both fields were assigned just above, so the non-null assertions hold; the enabled flag
        // is read again from WifiManager.
        return WifiInfo(wifiManager.isWifiEnabled, connectState!!, signalStrength!!)
    }
}
