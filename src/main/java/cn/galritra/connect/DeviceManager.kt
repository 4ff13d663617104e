/*
 * Keeps a live table of devices heard over UDP multicast, keyed by sender IP, and publishes each
 * change as a map snapshot through devicesFlow. Each incoming message is parsed, reported to
 * ObservedIpRegistry and stored with an elapsedRealtime timestamp. A background loop running every
 * 2 s drops senders silent for more than 6 s. A network change stops multicast, clears the table
 * and bumps a generation counter, and only later restarts multicast. Methods that change state
 * synchronize on the object, so the polling loop, network callbacks and message delivery never
 * interleave their updates.
 */
package cn.galritra.connect

import android.os.SystemClock
import cn.galritra.baseframe.util.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DeviceManager {

    private const val UDP_MULTICAST_ADDRESS = "239.1.1.6"
    private const val UDP_MULTICAST_PORT = 8092
    private const val UDP_BROADCAST_INTERVAL = 2000L
    private const val OFFLINE_TIMEOUT_MS = UDP_BROADCAST_INTERVAL * 3

    /**
     * Compared field by field in onNetworkChanged; transport defaults to OTHER when a network
     * exists and NONE otherwise.
     */
    data class NetworkState(
        val hasNetwork: Boolean,
        val transport: NetworkTransport = if (hasNetwork) NetworkTransport.OTHER else NetworkTransport.NONE,
        val token: String? = null,
        val interfaceNames: Set<String> = emptySet()
    )

    enum class NetworkTransport {
        WIFI,
        ETHERNET,
        CELLULAR,
        VPN,
        OTHER,
        NONE
    }

    /**
     * Both maps share the same keys; every path that adds, removes or clears one does the same to
     * the other.
     */
    private val devices = ConcurrentHashMap<String, UDPBroadcastData>()
    private val lastActiveTime = ConcurrentHashMap<String, Long>()

    /**
     * The SupervisorJob keeps a failing restart job from cancelling the polling loop started in
     * init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var restartJob: Job? = null

    private val _devicesFlow = MutableStateFlow<Map<String, UDPBroadcastData>>(emptyMap())
    val devicesFlow: StateFlow<Map<String, UDPBroadcastData>> = _devicesFlow.asStateFlow()

    @Volatile
    private var lastNetworkState: NetworkState = NetworkState(false)
    /**
     * Raised on each accepted network change; the delayed restart and the message callback compare
     * their captured value with it to discard stale work.
     */
    internal var networkGeneration: Long = 0L
        private set

    init {
        scope.launch {
            while (isActive) {
                delay(UDP_BROADCAST_INTERVAL)
                checkDeviceStatus()
            }
        }
    }

    @Synchronized
    internal fun onUdpMessage(message: String, senderIP: String) {
        try {
            if (message.isBlank()) {
                Logger.e("DeviceManager", "Received empty UDP message from $senderIP")
                return
            }

            // elapsedRealtime is monotonic, so wall-clock changes cannot expire or revive devices.
            val now = SystemClock.elapsedRealtime()

            val data = DiscoveryDataParser.parseUdp(message)
            val common = data.commonInfo

            // The top-level serverId is used unless it is null or blank, in which case
            // common.serverId is used.
            ObservedIpRegistry.updateFromUdp(
                serverId = data.serverId.orEmpty().ifBlank { common.serverId },
                id = common.id,
                ip = senderIP
            )

            devices[senderIP] = data
            lastActiveTime[senderIP] = now
            // toMap publishes a copy, so collectors never see later mutations of the live map.
            _devicesFlow.value = devices.toMap()

        } catch (e: Exception) {
            Logger.e("DeviceManager", "Failed to parse UDP JSON from $senderIP: ${e.message}\nRaw: $message", e)
        }
    }

    @Synchronized
    private fun checkDeviceStatus() {
        val now = SystemClock.elapsedRealtime()
        // Example: a device last heard at 10000 ms is still kept at 16000 (gap 6000, not > 6000)
        // and removed at the next check after that, so removal takes 6 to 8 s.
        val expired = lastActiveTime.filter { now - it.value > OFFLINE_TIMEOUT_MS }.map { it.key }
        if (expired.isNotEmpty()) {
            expired.forEach { key ->
                devices.remove(key)
                lastActiveTime.remove(key)
            }
            _devicesFlow.value = devices.toMap()
        }
    }

    fun onNetworkChanged(hasNetwork: Boolean) {
        onNetworkChanged(NetworkState(hasNetwork), forceRestart = false)
    }

    @Synchronized
    fun onNetworkChanged(state: NetworkState, forceRestart: Boolean = false) {
        val previousState = lastNetworkState
        // Identical repeated states are ignored unless forceRestart is set, so duplicate callbacks
        // do not tear down multicast.
        if (!forceRestart &&
            previousState.hasNetwork == state.hasNetwork &&
            previousState.transport == state.transport &&
            previousState.token == state.token &&
            previousState.interfaceNames == state.interfaceNames
        ) return

        lastNetworkState = state
        Logger.i("DeviceManager", "onNetworkChanged hasNetwork=${state.hasNetwork}, transport=${state.transport}, forceRestart=$forceRestart, token=${state.token}")
        // Cancelling drops a restart still waiting out its delay, so only the newest state can
        // restart multicast.
        restartJob?.cancel()
        restartJob = null
        networkGeneration += 1
        val generation = networkGeneration
        UDPManager.stopMulticast()

        if (!state.hasNetwork) {
            clearAllDevices("networkLost")
            return
        }

        clearAllDevices(if (forceRestart) "forcedRefresh:${state.transport}" else "networkAvailable:${state.transport}")

        // 延迟后仅在网络代次未变化时重建 multicast。
        restartJob = scope.launch {
            delay(800)
            synchronized(this@DeviceManager) {
                if (generation == networkGeneration) {
                    // Messages are checked against the captured generation too, so a listener from
                    // an older network state cannot refill the table.
                    UDPManager.restartMulticast(
                        address = UDP_MULTICAST_ADDRESS,
                        port = UDP_MULTICAST_PORT,
                        interfaceNames = state.interfaceNames
                    ) { message, senderIP -> synchronized(this@DeviceManager) { if (generation == networkGeneration) onUdpMessage(message, senderIP) } }
                }
            }
        }
    }

    /**
     * Synchronized is reentrant, so onNetworkChanged can call this while already holding the lock.
     */
    @Synchronized
    fun clearAllDevices(reason: String? = null) {
        Logger.i("DeviceManager", "clearAllDevices, reason=$reason")
        devices.clear()
        lastActiveTime.clear()
        _devicesFlow.value = emptyMap()
    }

    /**
     * Reads the concurrent map without the lock, so the result may miss updates made during
     * iteration.
     */
    fun getDeviceWithIPs(): List<Pair<String, UDPBroadcastData>> = devices.map { it.key to it.value }

    fun getCommonInfos(): List<CommonInfo> = devices.values.map { it.commonInfo }
}
