package cn.galritra.apptest

/**
 * 连接状态模拟。
 */
data class ConnectionSimulationConfig(
    val enabled: Boolean = false,
    val networkDisconnected: Boolean = false,
    val sdkConnected: Boolean = true,
    val backendConnected: Boolean = true
)
