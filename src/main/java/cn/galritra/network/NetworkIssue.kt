/*
 * Names network problems: high latency, weak Wi-Fi signal, poor channel and low link speed.
 */
package cn.galritra.network

enum class NetworkIssue {
    HIGH_LATENCY,
    WEAK_WIFI_SIGNAL,
    POOR_WIFI_CHANNEL,
    LOW_LINK_SPEED
}
