package cn.galritra.network

/**
 * 实时网络状态结果。
 */
data class NetworkRealtimeResult(
    val timestamp: Long,
    val networkType: NetworkType,
    val networkQualityScore: Int?,
    val latencyMs: Long?,
    val rssiDbm: Int?,
    val frequencyMhz: Int?,
    val wifiBand: WifiBand?,
    val channel: Int?,
    val linkSpeedMbps: Int?,
    val channelRating: ChannelRating,
    val issues: List<NetworkIssue>,
)
