package cn.galritra.baseframe.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * 通过网络接口判断网络类型。
 * 优先返回 WiFi 类型的 IP，其次 Ethernet，再其次 Cellular。
 */
@Throws(SocketException::class)
fun getIpTypeFromInterfaces(): IpType {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
    val activeInterfaces = interfaces.filter {
        it.isUp && !it.isLoopback && !it.isVirtual
    }
    val ipList = activeInterfaces.mapNotNull { intf ->
        val addresses = Collections.list(intf.inetAddresses)
        val ip = addresses.firstOrNull {
            // Only the first IPv4 address per interface is used. Loopback and 169.254.x.x
            // link-local addresses are skipped.
            it is Inet4Address && !it.isLoopbackAddress && !it.hostAddress.startsWith("169.254.")
        }?.hostAddress
        ip?.let { IpType(it, mapIfNameToType(intf.name), intf.name) }
    }
    // Priority is WiFi, then Ethernet, then Cellular, then any other interface. With no usable
    // address the result is IpType(null, UNKNOWN, null).
    return ipList.firstOrNull { it.type == NetType.WIFI }
        ?: ipList.firstOrNull { it.type == NetType.ETHERNET }
        ?: ipList.firstOrNull { it.type == NetType.CELLULAR }
        ?: ipList.firstOrNull() ?: IpType(null, NetType.UNKNOWN, null)
}

/**
 * 将网络接口名称映射为类型
 */
private fun mapIfNameToType(name: String?): String = when {
    name == null -> NetType.UNKNOWN
    // Rules are tried in order and the first match wins, so an "en…" or "usb…" name is Ethernet
    // even if a later rule would also match.
    name.lowercase().run {
        startsWith("eth") || startsWith("en") || startsWith("enx") ||
                startsWith("usb") || startsWith("rndis")
    } -> NetType.ETHERNET
    name.lowercase().run {
        startsWith("wlan") || startsWith("wifi") ||
                startsWith("ap") || contains("softap")
    } -> NetType.WIFI
    name.lowercase().run {
        startsWith("rmnet") || startsWith("ccmni") || startsWith("pdp")
    } -> NetType.CELLULAR
    else -> NetType.UNKNOWN
}

/**
 * 通过 ConnectivityManager 获取当前网络状态，作为 fallback。
 */
fun Context.getNetworkTypeFromCM(): String {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork
    // If there is no active network, or its capabilities are unavailable, the result is UNKNOWN.
    val capabilities = cm.getNetworkCapabilities(network) ?: return NetType.UNKNOWN

    return when {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetType.ETHERNET

        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetType.CELLULAR
        else -> NetType.UNKNOWN
    }
}

/**
 * 扩展函数：先通过网络接口判定（WiFi > 以太网 > 蜂窝），类型未知或无 IP 时回退 ConnectivityManager
 */
@Throws(SocketException::class)
fun Context.getIpAndTypePreferEthernetTether(): IpType {
    val ipType = getIpTypeFromInterfaces()  // 第一步：通过接口判断
    // The interface result is kept only when both the type is known and an IP was found. Otherwise
    // only the type is replaced, and ip/ifName may still be null.
    if (ipType.type != NetType.UNKNOWN && ipType.ip != null) return ipType
    // 第二步：fallback 使用 ConnectivityManager，但保留第一步获得的 IP/接口
    val type = getNetworkTypeFromCM()
    return IpType(ipType.ip, type, ipType.ifName)
}

/**
 * The device's own IPv4 addresses, as the discovery, connect and bridge code ask for them.
 */
object NetUtil {

    /**
     * The IPv4 address this device uses on the LAN: the one of the active network, or, when the
     * system names none, the first usable interface address (WiFi, then Ethernet, then Cellular).
     * Null when there is none.
     */
    fun getPreferredIpAddress(context: Context): String? {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeIp = cm?.getLinkProperties(cm.activeNetwork)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
        if (activeIp != null) return activeIp
        return try {
            getIpTypeFromInterfaces().ip
        } catch (e: SocketException) {
            null
        }
    }

    /**
     * The IPv4 address of the WiFi connection: the one WifiManager reports, or else the address of
     * a WiFi interface. Null when WiFi has none.
     */
    fun getWifiIpAddress(context: Context): String? {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        val ip = wm?.connectionInfo?.ipAddress ?: 0
        if (ip != 0) {
            // WifiManager gives the address as an int in network order read little-endian, e.g.
            // 0x0A01A8C0 is 192.168.1.10.
            return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
        }
        return try {
            val wifi = getIpTypeFromInterfaces()
            if (wifi.type == NetType.WIFI) wifi.ip else null
        } catch (e: SocketException) {
            null
        }
    }
}
