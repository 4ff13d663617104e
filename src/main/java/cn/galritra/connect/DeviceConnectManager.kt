/*
 * Opens and closes a ping-pong WebSocket session to the device at AUBOSingle.IPAddress.
 * startConnect registers callbacks, clears the closed flag and then starts the session.
 * stopPingPang sets the flag to true before it closes and cancels the socket, and only logs an
 * error when no socket exists.
 */
package cn.galritra.connect

import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import com.google.gson.JsonElement
import okhttp3.WebSocket

object DeviceConnectManager {

    fun startConnect() {

        // Connects to port 8091 on AUBOSingle.IPAddress; only data messages are handled, by
        // logging them.
        WebSocketPingPong.initialize(
            "ws://${AUBOSingle.IPAddress}:8091",
            callback = object : PingPongCallback {
                override fun onMessageData(data: JsonElement) {
                    Logger.i("===" + data)
                }

                override fun onUnknownType(type: String, data: JsonElement) {

                }

                override fun onWS(webSocket: WebSocket) {

                }

                override fun onOpen(webSocket: WebSocket) {

                }

                override fun onMessageString(messageString: String) {

                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {

                }

                override fun onFailure(webSocket: WebSocket) {

                }

            })
        // The closed flag is reset before start, because stopPingPang leaves it set to true.
        WebSocketPingPong.setIsClosed(false)
        WebSocketPingPong.start()

    }


    fun stopPingPang() {
        val web = WebSocketPingPong.webSocket
        if (web != null) {
            WebSocketPingPong.isClosed = true
            // Code 4000 falls in the range that the WebSocket standard reserves for private use,
            // and cancel runs after close.
            web.close(4000, "")
            web.cancel()
        } else {
            Logger.e("WebSocket", "WebSocket 无法关闭")
        }
    }

    }
