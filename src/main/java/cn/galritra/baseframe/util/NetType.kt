/*
 * Network type names returned by the interface and ConnectivityManager checks.
 */
package cn.galritra.baseframe.util

object NetType {
    const val WIFI = "wifi"
    const val ETHERNET = "ethernet"
    const val CELLULAR = "cellular"
    const val UNKNOWN = "unknown"
}
