package cn.galritra.ui.activity

import cn.galritra.connect.WebSocketPingPong

/**
 * 通过 WebSocketPingPong 测量 TCP 延迟。
 */
internal suspend fun measureLatency(): Long? = WebSocketPingPong.measureTcpLatency()
