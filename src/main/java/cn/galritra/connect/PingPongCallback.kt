/*
 * Receives a WebSocket's lifecycle events and its incoming messages, as raw text, as parsed JSON
 * data, or as an unrecognised type with its payload.
 */
package cn.galritra.connect

import com.google.gson.JsonElement
import okhttp3.WebSocket

interface PingPongCallback {
    fun onOpen(webSocket: WebSocket)

    fun onWS(webSocket: WebSocket)

    fun onClosed(webSocket: WebSocket, code: Int, reason: String)

    fun onFailure(webSocket: WebSocket)

    fun onMessageString(messageString: String)

    fun onMessageData(data: JsonElement)

    fun onUnknownType(type: String, data: JsonElement)
}
