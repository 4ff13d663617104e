/*
 * Suspend wrapper that calls WebSocketPingPong.measureTcpLatency with 800 and passes back its
 * nullable result.
 */
package cn.galritra.ui.activity

import cn.galritra.connect.WebSocketPingPong

internal suspend fun suspendMeasureTcpLatency(): Long? {
    return WebSocketPingPong.measureTcpLatency(800)
}
