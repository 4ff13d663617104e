/*
 * Kinds of network connection a result may report, including none.
 */
package cn.galritra.network

enum class NetworkType {
    WIFI,
    ETHERNET,
    CELLULAR,
    VPN,
    OTHER,
    NONE,
}
