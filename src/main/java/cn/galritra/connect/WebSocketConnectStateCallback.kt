/*
 * Callbacks that report a WebSocket connection opening, closing with code and reason, or failing.
 */
package cn.galritra.connect

interface WebSocketConnectStateCallback {
    fun onOpen()
    fun onClosed(code: Int, reason: String)
    fun onFailure()
}
