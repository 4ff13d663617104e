/*
 * Keeps a live list of discovered robots for the UI by merging two sources: the UDP device map
 * from DeviceManager and the periodic HTTP scan results from HttpDiscovery. start() runs one
 * collecting coroutine that maps, debounces, combines, sorts and de-duplicates the data, then
 * posts it to listData. The view feeds network changes in through onNetworkChanged, which drives
 * DeviceManager and either refreshes the HTTP subnet and scans, or clears the list when offline.
 * The started flag and lastNetState are shared between these entry points, and started is cleared
 * when the collector ends so that start() can subscribe again.
 */
package cn.galritra.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.base.appContext
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.HttpDiscovery
import cn.galritra.connect.ObservedIpRegistry
import cn.galritra.connect.observedIpOrNull
import cn.galritra.connect.retryDiscoveryFailures
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DiscoverRobotsViewModel : BaseViewModel() {

    /**
     * Set before the collector launches and cleared in its finally block, so repeat calls to
     * start() do nothing while a subscription is alive.
     */
    @Volatile private var started = false
    /**
     * Holds the last state that passed the difference check in onNetworkChanged; it stays null
     * until the first call, and manualRefresh reuses it to restart UDP.
     */
    @Volatile private var lastNetState: DeviceManager.NetworkState? = null

    val listData: MutableLiveData<ArrayList<CommonInfo>> =
        MutableLiveData<ArrayList<CommonInfo>>().apply { value = ArrayList() }

    /**
     * 根据当前已选/可用 IPv4 重新设置 HTTP 探测网段（主能力保持 /24）。
     */
    private fun updateSubnetPrefixIfNeeded(): Boolean {
        val currentIp = NetUtil.getPreferredIpAddress(appContext)
        if (!currentIp.isNullOrEmpty() && currentIp.contains(".")) {
            val prefix = currentIp.substringBeforeLast(".")
            val old = HttpDiscovery.subnetPrefix
            if (prefix != old) Logger.i("DiscoverRobotsViewModel", "subnetPrefix changed: $old -> $prefix, selectedLocalIp=$currentIp")
            HttpDiscovery.subnetPrefix = prefix
            return true
        } else {
            Logger.w("DiscoverRobotsViewModel.updateSubnetPrefixIfNeeded() localIp invalid: $currentIp")
            return false
        }
    }

    /**
     * 单一流数据源：
     * - UDP 与 HTTP 都是 Flow，combine 便捷合并
     * - debounce 合并上游高频
     * - distinctUntilChanged 根据“稳定签名”过滤
     */
    fun start() {
        if (started) return
        started = true

        // 按当前网卡 IP 更新 HTTP 探测网段
        if (updateSubnetPrefixIfNeeded()) {
            // The background HTTP scan is started only when a usable local IPv4 was found.
            HttpDiscovery.startPeriodic(30_000L) // 启动后台 HTTP 发现
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                DeviceManager.devicesFlow
                    .map { map ->
                        val out = ArrayList<CommonInfo>(map.size)
                        for ((ip, device) in map) {
                            // Falls back to commonInfo.serverId when the device's own serverId is
                            // null or blank.
                            val key = device.serverId.orEmpty().ifBlank { device.commonInfo.serverId }
                            // As a side effect of every UDP emission, the IP is recorded per key
                            // and id so that the observed IP can be looked up later.
                            ObservedIpRegistry.updateFromUdp(key, device.commonInfo.id, ip)
                            out += device.commonInfo
                        }
                        out
                    }.debounce(200)
                    .combine(HttpDiscovery.httpFlow) { udp, http ->
                        mergeDistinctPreferUdp(udp, http)
                            .sortedWith(cn.galritra.connect.commonInfoDisplayComparator)
                    }.distinctUntilChanged { oldList, newList -> oldList.signatureForUi() == newList.signatureForUi() }
                    .retryDiscoveryFailures { cause, attempt ->
                        Logger.e("DiscoverRobotsViewModel", "discovery stream failed, retry=$attempt", cause)
                    }
                    .collect { merged ->
                        Logger.i("DiscoverRobotsViewModel", "discovery list updated, count=${merged.size}")
                        // The list is copied before posting, and postValue is used because this
                        // code runs on an IO thread.
                        listData.postValue(ArrayList(merged))
                    }
            } catch (e: CancellationException) {
                // 静默
            } catch (e: Exception) {
                Logger.e("DiscoverRobotsViewModel.start() collect error: ${e.message}", e)
            } finally {
                // 取消/异常后允许重新 start()
                started = false
            }
        }
    }

    fun manualRefresh(
        restartUdp: Boolean = true,
        onDone: (() -> Unit)? = null
    ) {
        // start() returns at once if the collector is already running.
        start()  //未订阅先订阅(非必要)

        // 1) 可选：重启 UDP
        if (restartUdp) {
            // UDP is restarted only after some network state has been recorded.
            lastNetState?.let { DeviceManager.onNetworkChanged(it, true) }
        }

        // 2) 后台刷新 HTTP 网段并立刻扫一次
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The HTTP scan runs only when a valid local IP gives a subnet prefix.
                if (updateSubnetPrefixIfNeeded()) {
                    HttpDiscovery.startPeriodic(30_000L)
                    HttpDiscovery.refreshOnce()           // 触发一次立即 HTTP 探测
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.e("DiscoverRobotsViewModel.manualRefresh() error: ${e.message}", e)
            } finally {
                // The callback is switched to the main thread and still runs after an error that
                // was caught and logged.
                onDone?.let { cb -> withContext(Dispatchers.Main) { cb() } }
            }
        }
    }

    /** 由 View 层把网络变化直接喂进来 */
    fun onNetworkChanged(state: DeviceManager.NetworkState) {
        val last = lastNetState
        // This is true only for the very first state recorded, and only when that state has a
        // network.
        val firstOnline = (last == null && state.hasNetwork)
        val hasMeaningfulDiff =
            last == null ||
                    last.hasNetwork != state.hasNetwork ||
                    last.transport  != state.transport  ||
                    last.token      != state.token  ||
                    last.interfaceNames != state.interfaceNames

        // A state identical in all four compared fields is ignored, and lastNetState is left as it
        // was.
        if (!hasMeaningfulDiff) return
        lastNetState = state
        Logger.i("DiscoverRobotsViewModel.onNetworkChanged() hasNetwork=${state.hasNetwork}, transport=${state.transport}, token=${state.token}")

        if (state.hasNetwork) {
            // 网络改变时，确保已处于订阅（start() 内部自我防重）
            if (!started) start()
            // 1) 驱动 DeviceManager
            DeviceManager.onNetworkChanged(state, firstOnline)
            // 手动刷新一次（不重启 UDP：更新 HTTP 网段 + 立即扫描一次）
            manualRefresh(restartUdp = false)
        } else {
            // 1) 驱动 DeviceManager
            DeviceManager.onNetworkChanged(state)
            // 将 UI 列表直接清空
            listData.postValue(arrayListOf())
        }
    }

    fun onNetworkAvailable() {
        Logger.i("DiscoverRobotsViewModel.onNetworkAvailable()")
        onNetworkChanged(DeviceManager.NetworkState(hasNetwork = true))
    }

    fun onNetworkLost() {
        Logger.i("DiscoverRobotsViewModel.onNetworkLost()")
        onNetworkChanged(DeviceManager.NetworkState(hasNetwork = false))
    }

    /**
     * serverId -> id -> ip -> name
     */
    fun CommonInfo.deviceKey(): String = when {
        // The first non-blank field wins: with a blank serverId and id "7", the key is "id:7".
        serverId.isNotBlank() -> "sid:$serverId"
        id.isNotBlank()       -> "id:$id"
        occupiedIp.isNotBlank() -> "ip:$occupiedIp"
        else                  -> "name:$name#$lastRobotIndex"
    }

    /** 扫描来源 */
    enum class Src { UDP, HTTP }

    /**
     * 合并 udp + http（按“设备 identity”做逻辑去重），并强制“观察 IP 唯一”：
     * - 同一个 observedIp 只保留先到者（UDP 优先）
     */
    private fun mergeDistinctPreferUdp(udp: List<CommonInfo>, http: List<CommonInfo>): List<CommonInfo> {
        // 1 身份去重（serverId/id/ip/name#index）
        val idMap = LinkedHashMap<String, Pair<CommonInfo, Src>>()
        // A later UDP entry with the same key replaces the earlier one but keeps its place in the
        // insertion order.
        udp.forEach { info -> idMap[info.deviceKey()] = info to Src.UDP }
        http.forEach { info ->
            val key = info.deviceKey()
            // An HTTP entry is added only when no device with the same key is already present, so
            // UDP always wins.
            if (idMap[key] == null) idMap[key] = info to Src.HTTP
        }

        // 2) “观察 IP” 去重（跨身份合并）：同一个 observedIp 只留一个（先到者优先：UDP 优先）
        val seenIp = HashSet<String>()
        val out = ArrayList<CommonInfo>(idMap.size)

        // 先 UDP，后 HTTP
        val udpList  = idMap.values.asSequence().filter { it.second == Src.UDP }.map { it.first }
        val httpList = idMap.values.asSequence().filter { it.second == Src.HTTP }.map { it.first }

        fun tryAdd(info: CommonInfo) {
            val observedIp = info.observedIpOrNull()
            if (observedIp != null) {
                // Entries with no observed IP are never removed here. If a UDP entry "sid:A" and
                // an HTTP entry "id:B" share an observed IP, only the UDP one is kept.
                if (!seenIp.add(observedIp)) return  // 同一观察 IP 已存在，避免出现两条
            }
            out += info
        }

        udpList.forEach(::tryAdd)
        httpList.forEach(::tryAdd)
        return out
    }

    /**
     * UI 稳定签名：仅包含界面展示相关字段，避免高频抖动。
     */
    private fun List<CommonInfo>.signatureForUi(): String =
        sortedWith(cn.galritra.connect.commonInfoDisplayComparator).joinToString("|") { i ->
            buildString {
                append(i.deviceKey()).append('#')
                append(i.status).append(',')
                append(i.runStatus).append(',')
                append(i.primaryHmiType).append(',')
                append(i.observedIpOrNull().orEmpty())
            }
        }
}
