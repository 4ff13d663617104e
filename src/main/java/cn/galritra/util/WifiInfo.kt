/*
 * Snapshot of Wi-Fi enabled flag, connection state and signal strength.
 */
package cn.galritra.util

data class WifiInfo(
    val open: Boolean,
    val connectState: Int,
    val signalStrength: Int
)
