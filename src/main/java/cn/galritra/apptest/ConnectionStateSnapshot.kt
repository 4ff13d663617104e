package cn.galritra.apptest

/**
 * 连接状态快照。
 */
data class ConnectionStateSnapshot(
    val sdkConnected: Boolean,
    val backendConnected: Boolean,
    val closeCode: Int?,
    val delayTime: Long?
)
