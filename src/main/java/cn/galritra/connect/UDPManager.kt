/*
 * Runs at most one multicast receive session at a time on an IO coroutine, and offers separate
 * one-shot unicast receive and datagram send helpers. restartMulticast calls stopMulticast, which
 * increments the generation counter, cancels the current job and closes the shared socket. The new
 * coroutine captures the generation, holds a Wi-Fi multicast lock, and joins the group on each
 * usable IPv4 interface. It passes every datagram to the callback as text plus the sender's
 * address until the generation changes or the socket fails, then leaves the group, closes its own
 * socket and releases its own lock.
 */
package cn.galritra.connect

import android.content.Context
import android.net.wifi.WifiManager
import cn.galritra.baseframe.base.appContext
import cn.galritra.baseframe.util.Logger
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * UDP工具类：支持广播发送、单播接收和组播接收和发送
 */
object UDPManager {
    /**
     * Size in bytes of each receive buffer, also applied as the multicast socket's receive buffer
     * size; a datagram longer than this is cut to the first 1024 bytes.
     */
    private const val BUFFER_SIZE = 1024
    // 组播代号：每次停止时递增，旧任务检测到代号变化后主动退出
    private var multicastGeneration = 0L
    /**
     * Coroutine of the current multicast session; receiveMulticast checks its isActive to skip
     * starting a second session.
     */
    @Volatile
    private var job: Job? = null
    /**
     * Latest session's socket, kept here so stopMulticast can close it; closing it unblocks a
     * pending receive with an IOException, which ends that session.
     */
    @Volatile
    private var socket: MulticastSocket? = null
    /**
     * Last lock obtained by acquireMulticastLock; releaseMulticastLock clears it only if it still
     * refers to the lock being released.
     */
    @Volatile
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Both scopes use a SupervisorJob, so one failing child does not cancel the others; this one
     * serves unicast receive and send, the next one serves multicast sessions.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val multicastSessionMutex = Mutex()

    @Synchronized
    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        // With reference counting off, a single release frees the lock no matter how often it was
        // acquired; when WifiManager is unavailable or acquiring throws, null is returned and the
        // session runs without a lock.
        return try {
            val wifiManager = appContext.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.createMulticastLock("aubo_udp_multicast_lock")?.apply {
                setReferenceCounted(false)
                acquire()
            }.also {
                multicastLock = it
                Logger.i(
                    "UDPManager",
                    "acquireMulticastLock held=${it?.isHeld == true}, device=${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, sdk=${android.os.Build.VERSION.SDK_INT}"
                )
            }
        } catch (e: Exception) {
            Logger.e("UDPManager", "acquireMulticastLock failed: ${e.message}", e)
            null
        }
    }

    @Synchronized
    private fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        try {
            val wasHeld = lock?.isHeld == true
            if (wasHeld) {
                lock?.release()
            }
            Logger.i("UDPManager", "releaseMulticastLock done, wasHeld=$wasHeld")
        } catch (e: Exception) {
            Logger.e("UDPManager", "releaseMulticastLock failed: ${e.message}", e)
        } finally {
            // An older session's cleanup runs after a newer session has stored its lock, so the
            // field is cleared only when it still holds this session's lock.
            if (multicastLock == lock) {
                multicastLock = null
            }
        }
    }

    private fun logNetworkInterfaces(reason: String) {
        try {
            // Diagnostic only: logs each interface's name, up, loopback and multicast flags and
            // addresses, and swallows any error.
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            val interfaceDesc = interfaces.joinToString(" | ") { networkInterface ->
                val addresses = networkInterface.inetAddresses?.toList().orEmpty()
                    .joinToString(",") { address -> address.hostAddress.orEmpty() }
                "${networkInterface.name}{up=${networkInterface.isUp},loop=${networkInterface.isLoopback},multi=${networkInterface.supportsMulticast()},addr=$addresses}"
            }
            Logger.i("UDPManager", "interfaces[$reason]: $interfaceDesc")
        } catch (e: Exception) {
            Logger.e("UDPManager", "logNetworkInterfaces failed: ${e.message}", e)
        }
    }

    private fun getMulticastInterfaces(preferredInterfaceNames: Set<String>): List<NetworkInterface> {
        return try {
            // Keeps interfaces that are up, not loopback and have a non-loopback IPv4 address,
            // with preferred names first and then by name; with preferred {"wlan0"} and candidates
            // eth0, wlan0, rmnet0 the order is wlan0, eth0, rmnet0, since true sorts first under
            // descending order.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { networkInterface ->
                    networkInterface.isUp &&
                        !networkInterface.isLoopback &&
                        networkInterface.inetAddresses.toList().any { address ->
                            address is Inet4Address && !address.isLoopbackAddress
                        }
                }
                .sortedWith(
                    compareByDescending<NetworkInterface> { preferredInterfaceNames.contains(it.name) }
                        .thenBy { it.name }
                )
        } catch (e: Exception) {
            Logger.e("UDPManager", "getMulticastInterfaces failed: ${e.message}", e)
            // An empty list here makes the session end at the joined-interfaces check.
            emptyList()
        }
    }

    /**
     * 接收组播消息（支持广播地址）
     */
    @Synchronized
    fun receiveMulticast(address: String, port: Int, onMessageReceived: (String, String) -> Unit) {
        if (job?.isActive == true) return // 避免重复启动
        // No preferred names are passed, so interfaces are only ordered by name.
        restartMulticast(address, port, emptySet(), onMessageReceived)
    }

    @Synchronized
    fun stopMulticast() {
        // The counter changes before the socket closes, so a loop woken by a timeout or by the
        // close sees a stale generation and exits.
        multicastGeneration++
        job?.cancel()
        job = null
        // Cancelling alone does not interrupt the blocking receive; closing the socket is what
        // wakes it.
        socket?.close()
        socket = null
        Logger.i("UDPManager", "stopMulticast done, generation=$multicastGeneration")
    }

    /**
     * 恢复组播前先执行 stop，内部再递增代号，确保旧任务必须让位给新任务。
     */
    @Synchronized
    fun restartMulticast(
        address: String,
        port: Int,
        interfaceNames: Set<String>,
        onMessageReceived: (String, String) -> Unit
    ) {
        // Stopping first raises the counter, so the value captured next belongs only to this
        // session, and any older loop exits when it compares.
        stopMulticast()
        val generation = multicastGeneration
        job = scope.launch {
            // Each session owns its lock and releases it in its own finally block.
            val multicastLock = acquireMulticastLock()
            var targetInetAddress: InetAddress? = null
            // This session's own socket: the field may already hold a newer session's socket.
            var sessionSocket: MulticastSocket? = null
            try {
                logNetworkInterfaces("before-join")
                targetInetAddress = InetAddress.getByName(address)
                socket = MulticastSocket(port).apply {
                    reuseAddress = true
                    // A 10 s timeout makes receive return periodically so the loop can check
                    // isActive and the generation even when no traffic arrives.
                    soTimeout = MULTICAST_SILENCE_TIMEOUT_MS.toInt()
                    timeToLive = 1
                    receiveBufferSize = BUFFER_SIZE
                }.also { sessionSocket = it }
                val activeSocket = sessionSocket!!

                // 在所有可用的 IPv4 接口上加入组播组，优先接口排在前面
                val multicastInterfaces = getMulticastInterfaces(interfaceNames)
                Logger.i(
                    "UDPManager",
                    "joinGroup candidates=${multicastInterfaces.map { it.name }}, address=$address, port=$port"
                )
                val multicastGroupAddress = InetSocketAddress(targetInetAddress, port)
                // A failure on one interface is logged and skipped; the set records only the
                // interfaces that were actually joined.
                val joinedInterfaceNames = buildSet {
                    multicastInterfaces.forEach { networkInterface ->
                        try {
                            activeSocket.joinGroup(multicastGroupAddress, networkInterface)
                            add(networkInterface.name)
                            Logger.i(
                                "UDPManager",
                                "joinGroup success on ${networkInterface.name}, address=$address, port=$port"
                            )
                        } catch (e: Exception) {
                            Logger.e(
                                "UDPManager",
                                "joinGroup failed on ${networkInterface.name}: ${e.message}",
                                e
                            )
                        }
                    }
                }
                if (joinedInterfaceNames.isEmpty()) {
                    Logger.e("UDPManager", "joinGroup failed on all interfaces, address=$address, port=$port")
                    // Returning still runs the finally block, which closes the socket and releases
                    // the lock.
                    return@launch
                }

                // One buffer is shared by all packets; each message is decoded into a String
                // before the next receive overwrites it.
                val buffer = ByteArray(BUFFER_SIZE)

                while (isActive) {
                    try {
                        if (generation != multicastGeneration) {
                            Logger.i("UDPManager", "multicast loop exit due to generation changed old=$generation new=$multicastGeneration")
                            break
                        }
                        // A fresh packet each pass starts with the full buffer length, so one
                        // short datagram does not limit the next.
                        val packet = DatagramPacket(buffer, buffer.size)
                        activeSocket.receive(packet)
                        val message = String(packet.data, packet.offset, packet.length)
                        val senderAddr = packet.address.hostAddress ?: ""
                        // The callback runs on a Dispatchers.IO thread inside the loop, so a slow
                        // callback delays the next receive.
                        onMessageReceived(message, senderAddr)
                    } catch (e: java.net.SocketTimeoutException) {
                        // A timeout is the regular point for noticing a stop; without a generation
                        // change it only logs a warning and waits again.
                        if (generation != multicastGeneration) {
                            break
                        }
                        // 超时未收到组播只记录警告，继续等待
                        Logger.w(
                            "UDPManager",
                            "waitForController arrival failed, no multicast message for ${MULTICAST_SILENCE_TIMEOUT_MS / 1000}s"
                        )
                    }
                }
            } catch (e: CancellationException) {
                Logger.i("UDPManager", "receiveMulticast cancelled.")
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                Logger.e("UDPManager", "Invalid multicast address: $address", e)
            } finally {
                try {
                    // Leaves the group on the interfaces found at cleanup time, logging each
                    // failure without stopping the rest.
                    val leaveAddress = targetInetAddress?.let { InetSocketAddress(it, port) }
                    sessionSocket?.let { activeSocket ->
                        val interfaces = getMulticastInterfaces(interfaceNames)
                        interfaces.forEach { networkInterface ->
                            try {
                                if (targetInetAddress != null) {
                                    if (leaveAddress != null) {
                                        activeSocket.leaveGroup(leaveAddress, networkInterface)
                                    }
                                }
                                Logger.i("UDPManager", "leaveGroup success on ${networkInterface.name}, address=$address, port=$port")
                            } catch (e: Exception) {
                                Logger.e("UDPManager", "leave group failed on ${networkInterface.name}: ${e.message}", e)
                            }
                        }
                    }
                    // Closes the local socket, never the field, and then releases the lock this
                    // session acquired.
                    sessionSocket?.close()
                    releaseMulticastLock(multicastLock)
                } catch (e: Exception) {
                    Logger.e("UDPManager", "cleanup error: ${e.message}", e)
                }
            }
        }
    }

    /**
     * 接收单播 UDP 消息
     */
    fun receiveUDP(port: Int, onMessageReceived: (String, String) -> Unit) {
        // Each call starts an independent receiver on its own socket and returns no Job; the loop
        // ends only if the coroutine becomes inactive or receive throws.
        ioScope.launch {
            // A port that is already bound fails here; it ends this receiver as other IO errors do.
            val socket = try { DatagramSocket(port) } catch (e: IOException) { e.printStackTrace(); return@launch }
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                val packet = DatagramPacket(buffer, buffer.size)

                while (isActive) {
                    socket.receive(packet)
                    val message = String(packet.data, packet.offset, packet.length)
                    // A missing sender address becomes an empty string.
                    val senderAddr = packet.address?.hostAddress ?: ""
                    onMessageReceived(message, senderAddr)
                }
            } catch (e: CancellationException) {
                Logger.i("UDPManager", "receiveUDP cancelled.")
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                socket.close()
            }
        }
    }

    /**
     * 发送消息到组播地址
     */
    fun sendMulticastMessage(message: String, address: String, port: Int) {
        // Each call opens a socket on an ephemeral port and closes it afterwards; enabling
        // broadcast lets the same call send to broadcast as well as multicast addresses.
        ioScope.launch {
            val socket = DatagramSocket()
            try {
                socket.broadcast = true
                val data = message.toByteArray()
                // An unresolvable name throws UnknownHostException, which is an IOException and is
                // caught below.
                val targetAddress = InetAddress.getByName(address)
                val packet = DatagramPacket(data, data.size, targetAddress, port)
                socket.send(packet)
                Logger.i("Message sent: $message")
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                socket.close()
            }
        }
    }

    private const val MULTICAST_RETRY_DELAY_MS = 2_000L
    /**
     * Used as the socket timeout and in the warning text: 10_000 / 1000 gives 10 s.
     */
    private const val MULTICAST_SILENCE_TIMEOUT_MS = 10_000L
}
