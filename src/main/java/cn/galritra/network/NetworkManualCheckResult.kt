/*
 * Holds the outcome of one manual network check: probe sample and success counts, latency and
 * packet-loss figures, Wi-Fi radio details, a channel rating, and an optional error code and
 * message.
 */
package cn.galritra.network

/**
 * Every measurement defaults to null, zero or UNKNOWN, so a result can be built from only success,
 * timestamp and network type.
 */
data class NetworkManualCheckResult(
    val success: Boolean,
    val timestamp: Long,
    val networkType: NetworkType,
    val probeType: String = "TCP_CONNECT",
    val sampleCount: Int = 0,
    val successCount: Int = 0,
    val averageLatencyMs: Long? = null,
    val maximumLatencyMs: Long? = null,
    val minimumLatencyMs: Long? = null,
    val packetLossRatePercent: Double? = null,
    val rssiDbm: Int? = null,
    val frequencyMhz: Int? = null,
    val wifiBand: WifiBand? = null,
    val channel: Int? = null,
    val linkSpeedMbps: Int? = null,
    val channelRating: ChannelRating = ChannelRating.UNKNOWN,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
