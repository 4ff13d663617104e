/*
 * Builds network health reports from Android connectivity and Wi-Fi state plus two caller-supplied
 * latency functions. A background loop scores the network every 3 s, but only while the manager is
 * both in the foreground and asked to monitor. A one-shot manual check takes 10 probe samples 500
 * ms apart and reports latency spread and loss. Each report starts from a snapshot of the active
 * network; Wi-Fi adds RSSI, frequency, link speed, band, channel and a derived channel rating.
 * Public entry points are synchronized on the instance, callbacks run on IO dispatcher threads,
 * and release cancels the whole scope.
 */
package cn.galritra.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import cn.galritra.baseframe.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * 通用网络诊断管理器。
 * 负责实时后台检测、手动检测、Wi-Fi 环境读取和问题评级。
 */
class NetworkDiagnosticManager(
    context: Context,
    private val realtimeLatencyProvider: suspend () -> Long?,
    private val manualLatencyProbe: suspend () -> Long?
) {
    private val applicationContext = context.applicationContext
    private val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * SupervisorJob keeps a failing manual check from cancelling the realtime loop and vice versa;
     * IO suits the blocking system calls and probes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var realtimeJob: Job? = null
    private var manualCheckJob: Job? = null

    /**
     * The realtime loop runs only while foreground and realtimeRequested are both true; all three
     * fields are changed only inside synchronized methods.
     */
    private var foreground: Boolean = false
    private var realtimeRequested: Boolean = false
    private var realtimeCallback: ((NetworkRealtimeResult) -> Unit)? = null

    /**
     * Going to the background cancels the loop but keeps realtimeRequested and the callback, so a
     * later call with true restarts monitoring with the same callback.
     */
    @Synchronized
    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
        if (foreground) {
            startRealtimeJobIfNeeded()
        } else {
            realtimeJob?.cancel()
            realtimeJob = null
        }
    }

    /** 仅在处于前台时才会真正启动实时检测任务。 */
    @Synchronized
    fun startRealtimeMonitoring(callback: (NetworkRealtimeResult) -> Unit) {
        // Calling this again while the loop is active only swaps the callback; the loop reads
        // realtimeCallback on every tick, so the new one takes effect on the next tick without a
        // second job.
        realtimeRequested = true
        realtimeCallback = callback
        startRealtimeJobIfNeeded()
    }

    @Synchronized
    fun stopRealtimeMonitoring() {
        // Clearing the request means a later setForeground(true) will not restart the loop.
        realtimeRequested = false
        realtimeCallback = null
        realtimeJob?.cancel()
        realtimeJob = null
    }

    /** 返回入参是否被接收，业务结果通过回调返回。 */
    @Synchronized
    fun startManualCheck(callback: (NetworkManualCheckResult) -> Unit): Boolean {
        // Only one manual check runs at a time; a rejected call returns false and its callback is
        // never invoked.
        if (manualCheckJob?.isActive == true) {
            return false
        }

        manualCheckJob = scope.launch {
            val beginSnapshot = readNetworkSnapshot()
            // With no active network the check ends at once, and the error result keeps the
            // default sampleCount of 0.
            if (beginSnapshot.networkType == NetworkType.NONE) {
                callback(
                    createManualErrorResult(
                        snapshot = beginSnapshot,
                        errorCode = "NETWORK_UNAVAILABLE",
                        errorMessage = "Network is unavailable"
                    )
                )
                return@launch
            }

            val latencySamples = mutableListOf<Long>()
            // A null sample counts as a timeout. There is no delay after the last sample, so the
            // waits add up to 9 × 500 = 4.5 s plus the probe time.
            repeat(MANUAL_SAMPLE_COUNT) { index ->
                val sample = manualLatencyProbe()
                if (sample != null) {
                    latencySamples += sample
                }
                if (index < MANUAL_SAMPLE_COUNT - 1) {
                    delay(MANUAL_SAMPLE_INTERVAL_MS)
                }
            }

            // The reported network fields come from this second snapshot, taken after sampling,
            // not from the first one.
            val endSnapshot = readNetworkSnapshot()
            // If every probe returned null, the result is an error with sampleCount 10 instead of
            // a 100% loss success.
            if (latencySamples.isEmpty()) {
                callback(
                    createManualErrorResult(
                        snapshot = endSnapshot,
                        errorCode = "TARGET_UNREACHABLE",
                        errorMessage = "Network target is unreachable",
                        sampleCount = MANUAL_SAMPLE_COUNT
                    )
                )
                return@launch
            }

            val timeoutCount = MANUAL_SAMPLE_COUNT - latencySamples.size
            // Rounds to one decimal: 3 timeouts gives 3 × 1000 / 10 = 300, rounded to 300, then /
            // 10 = 30.0%.
            val packetLossPercent = (timeoutCount * 1000.0 / MANUAL_SAMPLE_COUNT).roundToLong() / 10.0

            callback(
                NetworkManualCheckResult(
                    success = true,
                    timestamp = System.currentTimeMillis(),
                    networkType = endSnapshot.networkType,
                    sampleCount = MANUAL_SAMPLE_COUNT,
                    successCount = latencySamples.size,
                    averageLatencyMs = latencySamples.average().roundToLong(),
                    maximumLatencyMs = latencySamples.maxOrNull(),
                    minimumLatencyMs = latencySamples.minOrNull(),
                    packetLossRatePercent = packetLossPercent,
                    rssiDbm = endSnapshot.rssiDbm,
                    frequencyMhz = endSnapshot.frequencyMhz,
                    wifiBand = endSnapshot.wifiBand,
                    channel = endSnapshot.channel,
                    linkSpeedMbps = endSnapshot.linkSpeedMbps,
                    channelRating = endSnapshot.channelRating
                )
            )
        }

        return true
    }

    @Synchronized
    fun release() {
        // Clears the request and cancels both jobs before cancelling the scope itself.
        realtimeRequested = false
        realtimeCallback = null
        realtimeJob?.cancel()
        manualCheckJob?.cancel()
        realtimeJob = null
        manualCheckJob = null
        scope.cancel()
    }

    @Synchronized
    private fun startRealtimeJobIfNeeded() {
        // Both conditions are required, so whichever of setForeground and startRealtimeMonitoring
        // is called last actually starts the loop.
        if (!foreground || !realtimeRequested) {
            return
        }
        // Prevents a second concurrent loop when both entry points are called in turn.
        if (realtimeJob?.isActive == true) {
            return
        }

        realtimeJob = scope.launch {
            // Errors from the snapshot or the provider are logged and the loop goes on. The delay
            // sits outside the try, so cancellation during the wait ends the loop.
            while (isActive) {
                try {
                    val snapshot = readNetworkSnapshot()
                    val latencyMs = realtimeLatencyProvider()
                    // After stopRealtimeMonitoring clears the callback, a tick still in progress
                    // delivers nothing.
                    realtimeCallback?.invoke(createRealtimeResult(snapshot, latencyMs))
                } catch (e: Exception) {
                    Logger.w(TAG, "实时网络检测失败: ${e.message}")
                }
                delay(REALTIME_INTERVAL_MS)
            }
        }
    }

    private fun createRealtimeResult(
        snapshot: NetworkSnapshot,
        latencyMs: Long?
    ): NetworkRealtimeResult {
        val scores = buildMetricScores(snapshot, latencyMs)
        val networkQualityScore = calculateNetworkQualityScore(snapshot.networkType, scores)
        // Metrics scoring under 80 become issues. They are ordered by weight × (100 − score), then
        // by weight, then by enum order. Latency at 150 ms (35, w40) loses 2600 and RSSI at −75
        // (35, w30) loses 1950, so HIGH_LATENCY comes first.
        val detectedIssues = scores
            .filter { score -> score.score < ISSUE_SCORE_THRESHOLD }
            .sortedWith(
                compareByDescending<MetricScore> { score -> score.deductionContribution }
                    .thenByDescending { score -> score.weight }
                    .thenBy { score -> score.issue.ordinal }
            )
            .map { score -> score.issue }

        return NetworkRealtimeResult(
            timestamp = System.currentTimeMillis(),
            networkType = snapshot.networkType,
            latencyMs = latencyMs,
            networkQualityScore = networkQualityScore,
            rssiDbm = snapshot.rssiDbm,
            frequencyMhz = snapshot.frequencyMhz,
            wifiBand = snapshot.wifiBand,
            channel = snapshot.channel,
            linkSpeedMbps = snapshot.linkSpeedMbps,
            channelRating = snapshot.channelRating,
            issues = detectedIssues
        )
    }

    /**
     * 按可用指标生成评分项，缺失的指标不参与评分。
     */
    private fun buildMetricScores(snapshot: NetworkSnapshot, latencyMs: Long?): List<MetricScore> {
        // A non-Wi-Fi snapshot has no RSSI, link speed or known channel rating, so only latency is
        // scored. RSSI and link speed also feed the channel rating metric.
        val scores = mutableListOf<MetricScore>()
        latencyMs?.let { value ->
            scores += MetricScore(NetworkIssue.HIGH_LATENCY, LATENCY_WEIGHT, scoreLatency(value))
        }
        snapshot.rssiDbm?.let { value ->
            scores += MetricScore(NetworkIssue.WEAK_WIFI_SIGNAL, WIFI_SIGNAL_WEIGHT, scoreWifiSignal(value))
        }

        snapshot.linkSpeedMbps?.let { linkSpeedMbps ->
            val linkSpeedScore = scoreLinkSpeed(linkSpeedMbps, snapshot.wifiBand)
            scores += MetricScore(NetworkIssue.LOW_LINK_SPEED, LINK_SPEED_WEIGHT, linkSpeedScore)
        }

        scoreChannelRating(snapshot.channelRating)?.let { channelScore ->
            scores += MetricScore(NetworkIssue.POOR_WIFI_CHANNEL, WIFI_CHANNEL_WEIGHT, channelScore)
        }
        return scores
    }

    private fun calculateNetworkQualityScore(
        networkType: NetworkType,
        scores: List<MetricScore>
    ): Int? {
        // Null when there is no network or no metric, for example on cellular with a null latency.
        if (networkType == NetworkType.NONE || scores.isEmpty()) {
            return null
        }

        // Weighted mean over the weights present: latency 85 (w40), RSSI 65 (w30), link 80 (w15)
        // and channel 65 (w15) give 7525 / 100 = 75.25, which rounds to 75.
        val totalWeight = scores.sumOf { score -> score.weight }
        val weightedScoreTotal = scores.sumOf { score -> score.score * score.weight }
        return (weightedScoreTotal.toDouble() / totalWeight).roundToInt().coerceIn(0, 100)
    }

    /**
     * Upper bounds are inclusive: 60 ms scores 85, 61 ms scores 65.
     */
    private fun scoreLatency(latencyMs: Long): Int {
        return when {
            latencyMs <= 30L -> 100
            latencyMs <= 60L -> 85
            latencyMs <= 100L -> 65
            latencyMs <= 200L -> 35
            else -> 0
        }
    }

    /**
     * Lower bounds are inclusive, in dBm: −65 scores 85, −66 scores 65.
     */
    private fun scoreWifiSignal(rssiDbm: Int): Int {
        return when {
            rssiDbm >= -55 -> 100
            rssiDbm >= -65 -> 85
            rssiDbm >= -72 -> 65
            rssiDbm >= -80 -> 35
            else -> 0
        }
    }

    private fun scoreLinkSpeed(linkSpeedMbps: Int, wifiBand: WifiBand?): Int {
        // Only 2.4 GHz uses the lower table. 5 GHz, 6 GHz, UNKNOWN and null all use the stricter
        // one, so 72 Mbps scores 80 on 2.4 GHz but 60 elsewhere.
        return if (wifiBand == WifiBand.BAND_2_4_GHZ) {
            when {
                linkSpeedMbps >= 100 -> 100
                linkSpeedMbps >= 50 -> 80
                linkSpeedMbps >= 20 -> 60
                linkSpeedMbps >= 10 -> 30
                else -> 0
            }
        } else {
            when {
                linkSpeedMbps >= 300 -> 100
                linkSpeedMbps >= 100 -> 80
                linkSpeedMbps >= 50 -> 60
                linkSpeedMbps >= 20 -> 30
                else -> 0
            }
        }
    }

    /**
     * UNKNOWN returns null, which drops the channel metric from scoring entirely.
     */
    private fun scoreChannelRating(channelRating: ChannelRating): Int? {
        return when (channelRating) {
            ChannelRating.EXCELLENT -> 100
            ChannelRating.GOOD -> 85
            ChannelRating.FAIR -> 65
            ChannelRating.POOR -> 35
            ChannelRating.VERY_POOR -> 0
            ChannelRating.UNKNOWN -> null
        }
    }

    private fun createManualErrorResult(
        snapshot: NetworkSnapshot,
        errorCode: String,
        errorMessage: String,
        sampleCount: Int = 0
    ): NetworkManualCheckResult {
        // Passes no latency or success counts, only the snapshot fields and the error code and
        // message.
        return NetworkManualCheckResult(
            success = false,
            timestamp = System.currentTimeMillis(),
            networkType = snapshot.networkType,
            sampleCount = sampleCount,
            rssiDbm = snapshot.rssiDbm,
            frequencyMhz = snapshot.frequencyMhz,
            wifiBand = snapshot.wifiBand,
            channel = snapshot.channel,
            linkSpeedMbps = snapshot.linkSpeedMbps,
            channelRating = snapshot.channelRating,
            errorCode = errorCode,
            errorMessage = errorMessage
        )
    }

    private fun readNetworkSnapshot(): NetworkSnapshot {
        // A missing active network or missing capabilities both count as NONE, which the manual
        // check treats as unavailable.
        val activeNetwork = connectivityManager.activeNetwork
            ?: return NetworkSnapshot(networkType = NetworkType.NONE)
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return NetworkSnapshot(networkType = NetworkType.NONE)

        val networkType = resolveNetworkType(networkCapabilities)
        // Non-Wi-Fi types keep the snapshot defaults: no radio fields and channelRating UNKNOWN.
        if (networkType != NetworkType.WIFI) {
            return NetworkSnapshot(networkType = networkType)
        }

        val wifiInfo = resolveWifiInfo(networkCapabilities) ?: return NetworkSnapshot(networkType = networkType)
        // Out-of-range readings become null so they are left out of scoring: RSSI outside −126..0,
        // and frequency or link speed of 0 or below.
        val rssiDbm = wifiInfo.rssi.takeIf { value -> value in -126..0 }
        val frequencyMhz = wifiInfo.frequency.takeIf { value -> value > 0 }
        val linkSpeedMbps = wifiInfo.linkSpeed.takeIf { value -> value > 0 }
        // A Wi-Fi snapshot with an unknown frequency gets band UNKNOWN, while non-Wi-Fi snapshots
        // keep band null.
        val wifiBand = frequencyMhz?.let(::resolveWifiBand) ?: WifiBand.UNKNOWN
        val channel = frequencyMhz?.let(::frequencyToChannel)
        val channelRating = estimateChannelRating(rssiDbm = rssiDbm, linkSpeedMbps = linkSpeedMbps)

        return NetworkSnapshot(
            networkType = networkType,
            rssiDbm = rssiDbm,
            frequencyMhz = frequencyMhz,
            wifiBand = wifiBand,
            channel = channel,
            linkSpeedMbps = linkSpeedMbps,
            channelRating = channelRating
        )
    }

    private fun resolveNetworkType(capabilities: NetworkCapabilities): NetworkType {
        return when {
            // VPN is checked first, so a VPN over Wi-Fi is reported as VPN and skips the Wi-Fi
            // details.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.OTHER
        }
    }

    /** API 封装：Android 12 起优先从网络能力读取 Wi-Fi 信息。 */
    private fun resolveWifiInfo(capabilities: NetworkCapabilities): WifiInfo? {
        // Falls back to the deprecated WifiManager.connectionInfo on older releases, or when
        // transportInfo is not a WifiInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (capabilities.transportInfo as? WifiInfo)?.let { return it }
        }
        @Suppress("DEPRECATION")
        return wifiManager.connectionInfo
    }

    private fun resolveWifiBand(frequencyMhz: Int): WifiBand {
        // Frequencies from 5901 to 5924 MHz, or outside all ranges, give UNKNOWN.
        return when (frequencyMhz) {
            in 2400..2500 -> WifiBand.BAND_2_4_GHZ
            in 4900..5900 -> WifiBand.BAND_5_GHZ
            in 5925..7125 -> WifiBand.BAND_6_GHZ
            else -> WifiBand.UNKNOWN
        }
    }

    private fun frequencyToChannel(frequencyMhz: Int): Int? {
        // For example, 2437 → (2437 − 2407) / 5 = 6, 5180 → 36, and 5955 → 1. On 2.4 GHz, only
        // 2484 and 2412..2472 map to a channel.
        return when (frequencyMhz) {
            2484 -> 14
            in 2412..2472 -> (frequencyMhz - 2407) / 5
            in 5000..5900 -> (frequencyMhz - 5000) / 5
            in 5955..7115 -> (frequencyMhz - 5950) / 5
            else -> null
        }
    }

    /**
     * Estimated only from RSSI and link speed, each mapped to 0..4 and averaged over those
     * present. RSSI −60 (3) with 72 Mbps (2) averages 2.5, giving GOOD; RSSI −78 alone gives 1,
     * POOR. These link speed steps ignore the band.
     */
    private fun estimateChannelRating(rssiDbm: Int?, linkSpeedMbps: Int?): ChannelRating {
        if (rssiDbm == null && linkSpeedMbps == null) {
            return ChannelRating.UNKNOWN
        }
        val score = listOfNotNull(
            rssiDbm?.let { value ->
                when {
                    value >= -55 -> 4
                    value >= -65 -> 3
                    value >= -72 -> 2
                    value >= -80 -> 1
                    else -> 0
                }
            },
            linkSpeedMbps?.let { value ->
                when {
                    value >= 300 -> 4
                    value >= 100 -> 3
                    value >= 50 -> 2
                    value >= 20 -> 1
                    else -> 0
                }
            }
        ).average()

        return when {
            score >= 3.5 -> ChannelRating.EXCELLENT
            score >= 2.5 -> ChannelRating.GOOD
            score >= 1.5 -> ChannelRating.FAIR
            score >= 0.5 -> ChannelRating.POOR
            else -> ChannelRating.VERY_POOR
        }
    }

    /**
     * Defaults describe a snapshot with no Wi-Fi details.
     */
    private data class NetworkSnapshot(
        val networkType: NetworkType,
        val rssiDbm: Int? = null,
        val frequencyMhz: Int? = null,
        val wifiBand: WifiBand? = null,
        val channel: Int? = null,
        val linkSpeedMbps: Int? = null,
        val channelRating: ChannelRating = ChannelRating.UNKNOWN
    )

    companion object {
        private const val TAG = "NetworkDiagnostic"

        /**
         * Pause between the end of one realtime tick and the start of the next, so the real period
         * also includes the probe time.
         */
        private const val REALTIME_INTERVAL_MS = 3_000L

        /**
         * With 10 samples, each timeout adds 10.0% to the loss rate.
         */
        private const val MANUAL_SAMPLE_COUNT = 10

        private const val MANUAL_SAMPLE_INTERVAL_MS = 500L

        /** 分数低于该值的指标列为检测问题。 */
        private const val ISSUE_SCORE_THRESHOLD = 80

        // 各项指标在综合评分中的权重。
        private const val LATENCY_WEIGHT = 40
        private const val WIFI_SIGNAL_WEIGHT = 30
        private const val LINK_SPEED_WEIGHT = 15
        private const val WIFI_CHANNEL_WEIGHT = 15
    }

    private data class MetricScore(
        val issue: NetworkIssue,
        val weight: Int,
        val score: Int
    ) {
        /**
         * The points lost, scaled by weight: weight 15 with score 0 gives 1500. This value orders
         * the issues.
         */
        val deductionContribution: Int
            get() = weight * (100 - score)
    }
}
