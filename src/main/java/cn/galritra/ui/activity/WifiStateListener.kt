/*
 * Receives Wi-Fi open, connection and signal-strength changes from WifiStateManager and ignores
 * all three.
 */
package cn.galritra.ui.activity

import cn.galritra.util.WifiStateManager

/**
 * WiFi 状态接收的空实现。
 */
internal class WifiStateListener : WifiStateManager.WifiStateReceiver {
    override fun openStateChange(open: Boolean) {
    }

    override fun connectStateChange(connectState: Int) {
    }

    override fun signalStrengthChange(strength: Int) {
    }
}
