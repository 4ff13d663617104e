/*
 * Finds the Ethernet- or USB-like network whose routes reach a given robot IP and binds the whole
 * process to it, so later sockets use that link. bindForRobot checks every network, keeps those
 * that pass isEthernetLike and have a route covering the address, then ranks them by longest
 * matched prefix and then by interface name. The chosen Network is cached in boundNetwork, which
 * unbind reads and clears. Both methods are synchronized so binding and restoring cannot
 * interleave.
 */
package cn.galritra.connect

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import cn.galritra.baseframe.util.Logger
import java.net.InetAddress

/**
 * 将机器人 IP 所在的有线网络 Network 绑定到当前进程，
 * 从而确保后续 socket 连接走机器人网络，而不是蜂窝/Wi-Fi 默认网络。
 * 选择规则：
 * 1. 能匹配机器人 IP 的候选网络按最长前缀优先；
 * 2. 若同时存在多张 USB/有线网卡，则按网卡名稳定选择其中一张机器人网络。
 */
object RobotNetworkBinder {

    private const val TAG = "RobotNetworkBinder"

    /**
     * Reads see the latest value; it is written only inside the synchronized methods, after the
     * system call reports success.
     */
    @Volatile
    private var boundNetwork: Network? = null

    /**
     * 为机器人 IP 对应的局域网绑定进程网络。
     *
     * @return true 表示绑定成功或当前已绑定到同一网络；
     *         false 表示未能绑定到机器人网络。
     */
    @Synchronized
    fun bindForRobot(context: Context, robotIp: String): Boolean {
        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

        // A literal IP parses directly, while a hostname may need a DNS lookup; any failure
        // returns false.
        val robotAddress = try {
            InetAddress.getByName(robotIp)
        } catch (exception: Exception) {
            Logger.e(TAG, "机器人 IP 无效: $robotIp", exception)
            return false
        }

        val matchedNetworks = mutableListOf<NetworkCandidate>()
        connectivityManager.allNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@forEach
            if (!isEthernetLike(capabilities, linkProperties.interfaceName)) {
                return@forEach
            }

            val matchedPrefixLength = linkProperties.routes
                .filter { route -> route.matches(robotAddress) }
                .maxOfOrNull { route -> route.destination.prefixLength }
                ?: return@forEach

            matchedNetworks += NetworkCandidate(network, linkProperties, matchedPrefixLength)
        }

        // On equal prefixes, the interface name that sorts later wins, so eth1 beats eth0; a null
        // name counts as empty and loses to any named one.
        val candidate = matchedNetworks.maxWithOrNull(
            compareBy<NetworkCandidate> { it.matchedPrefixLength }
                .thenBy { candidate -> candidate.linkProperties.interfaceName ?: "" }
        )

        if (candidate == null) {
            Logger.e(
                TAG,
                "未找到机器人有线网络, robotIp=$robotIp, networks=${buildNetworkSummary(connectivityManager)}"
            )
            return false
        }

        // Returns true without a system call when the same Network is already recorded as bound.
        if (boundNetwork == candidate.network) {
            Logger.i(
                TAG,
                "机器人网络已绑定, robotIp=$robotIp, network=${candidate.network}, iface=${candidate.linkProperties.interfaceName}"
            )
            return true
        }

        // On failure boundNetwork keeps its earlier value.
        val bound = connectivityManager.bindProcessToNetwork(candidate.network)
        if (bound) {
            boundNetwork = candidate.network
            Logger.i(
                TAG,
                "绑定机器人有线网络成功, robotIp=$robotIp, network=${candidate.network}, iface=${candidate.linkProperties.interfaceName}, local=${candidate.linkProperties.linkAddresses}, matchedPrefix=${candidate.matchedPrefixLength}"
            )
        } else {
            Logger.e(
                TAG,
                "绑定机器人有线网络失败, robotIp=$robotIp, network=${candidate.network}, iface=${candidate.linkProperties.interfaceName}"
            )
        }
        return bound
    }

    /**
     * 恢复系统默认网络路由，避免断开机器人后仍被绑定在机器人局域网之外的进程流量受影响。
     */
    @Synchronized
    fun unbind(context: Context) {
        // There is nothing to restore unless an earlier bindForRobot call succeeded.
        if (boundNetwork == null) {
            return
        }

        val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return

        val previousNetwork = boundNetwork
        // Null clears the process binding. The cache is reset only on success, so a failed restore
        // can be retried.
        val restored = connectivityManager.bindProcessToNetwork(null)
        if (restored) {
            boundNetwork = null
            Logger.i(TAG, "已恢复系统默认网络, previousNetwork=$previousNetwork")
        } else {
            Logger.e(TAG, "恢复系统默认网络失败, previousNetwork=$previousNetwork")
        }
    }

    /**
     * USB transport can only be queried from Android S, so older devices rely on case-insensitive
     * interface-name prefixes; a null name matches none.
     */
    private fun isEthernetLike(capabilities: NetworkCapabilities, interfaceName: String?): Boolean {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)
        ) {
            return true
        }
        val normalizedInterfaceName = interfaceName?.lowercase().orEmpty()
        return normalizedInterfaceName.startsWith("eth") ||
            normalizedInterfaceName.startsWith("en") ||
            normalizedInterfaceName.startsWith("usb") ||
            normalizedInterfaceName.startsWith("rndis")
    }

    /**
     * Used only for the failure log; null capability or link lookups print as null rather than
     * failing.
     */
    private fun buildNetworkSummary(connectivityManager: ConnectivityManager): String {
        return connectivityManager.allNetworks.joinToString(" | ") { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            val linkProperties = connectivityManager.getLinkProperties(network)
            "$network{iface=${linkProperties?.interfaceName},transports=$capabilities,addresses=${linkProperties?.linkAddresses},routes=${linkProperties?.routes}}"
        }
    }

    /**
     * One matching network together with its best route prefix, as ranked in bindForRobot.
     */
    private data class NetworkCandidate(
        val network: Network,
        val linkProperties: LinkProperties,
        val matchedPrefixLength: Int,
    )
}
