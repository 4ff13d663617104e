/*
 * Keeps one OkHttp WebSocket connection to the configured URL open, reconnecting one second after
 * failures and recording the server and client ids the peer pushes. Callers call initialize with
 * the URL and PingPongCallback, then start; close stops everything. Each start or close bumps a
 * generation counter under connectionLifecycleLock, and every listener event, scheduled reconnect
 * and socket assignment compares its captured generation, so events from replaced sockets are
 * ignored. Text frames are routed by a JSON "type" field, and each up or down change of the
 * connection is reported once to WebSocketConnectStateCallback.
 */
package cn.galritra.connect

import cn.galritra.baseframe.util.Logger
import cn.galritra.util.GsonUtil
import com.google.gson.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A singleton whose state is shared by the caller's thread, OkHttp's listener threads and the
 * reconnect executor thread, which is why the flags are volatile and the lifecycle changes run
 * under locks.
 */
object WebSocketPingPong {
    val TAG = "WebSocketPingPong"

    /**
     * Values of the message "type" field whose "data" carries the client id and the server id;
     * type 1 is handled directly in onMessage.
     */
    private const val TYPE_CLIENT_ID = 0
    private const val TYPE_SERVER_ID = 3

    /**
     * Replaced as a whole under socketIdentityLock; empty strings mean the id has not been
     * received on the current connection.
     */
    data class SocketIdentity(
        val serverId: String = "",
        val clientId: String = ""
    )

    /**
     * Set by close, setIsClosed(true) and by closing frames that do not lead to a reconnect; while
     * true, sends, reconnects and adoption of new sockets are refused.
     */
    @Volatile
    var isClosed = false

    @Volatile
    var isBackendConnected = false
        private set
    @Volatile
    var socketIdentity = SocketIdentity()
        private set

    /**
     * Read again on every startInternal attempt and by measureTcpLatency, so a later initialize
     * changes the target of the next reconnect.
     */
    private var url: String? = null
    /**
     * Cleared only by start; while set, failures skip the PingPongCallback and state notifications
     * and reconnect refuses to schedule.
     */
    @Volatile
    internal var isManuallyClosing = false
    @Volatile
    var webSocket: WebSocket? = null

    private const val RECONNECT_INTERVAL_SECONDS = 1L

    private const val MANUAL_CLOSE_CODE = 4002
    private const val MANUAL_CLOSE_REASON = "Closing Connection"

    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val connectionLifecycleLock = Any()
    private val socketIdentityLock = Any()
    /**
     * Incremented by start and close. Example: start makes it 1, close makes it 2, so a late
     * onFailure from the generation 1 socket is ignored. Reconnects reuse the same generation.
     */
    private var connectionGeneration = 0L
    /**
     * At most one reconnect is pending, because every scheduling first cancels the previous one.
     */
    private var reconnectFuture: ScheduledFuture<*>? = null

    /**
     * Start before initialize finds url null and returns after logging, so this is read only after
     * initialize has set both.
     */
    private lateinit var callback: PingPongCallback
    private var webSocketConnectStateCallback: WebSocketConnectStateCallback? = null

    /**
     * With the ping interval set, a peer that stops answering pings makes OkHttp fail the socket,
     * which goes through onFailure and the one second reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(1000, java.util.concurrent.TimeUnit.MILLISECONDS) // 每秒发送一次ping
        .retryOnConnectionFailure(true) // 自动重试连接
        .connectTimeout(2, TimeUnit.SECONDS) // 连接超时2秒
        .readTimeout(5, TimeUnit.SECONDS) // 读取超时5秒
        .writeTimeout(5, TimeUnit.SECONDS) // 写入超时5秒
        .build()
    private val gson = GsonUtil.getGsonInstance()

    /**
     * Setting true also cancels a pending reconnect but neither closes the socket nor bumps the
     * generation; setting false leaves isManuallyClosing set, so only start re-enables sending and
     * reconnecting.
     */
    fun setIsClosed(closed: Boolean) {
        synchronized(connectionLifecycleLock) {
            isClosed = closed
            if (closed) {
                isManuallyClosing = true
                cancelReconnectLocked()
            }
        }
    }

    fun initialize(url: String, callback: PingPongCallback) {
        this.url = url
        this.callback = callback
    }

    fun setWebSocketConnectStateCallback(callback: WebSocketConnectStateCallback?) {
        this.webSocketConnectStateCallback = callback
    }

    /**
     * Kotlin's "." does not match line breaks here, so text that contains one fails the match and
     * is forwarded as a plain string.
     */
    fun isJsonFormat(text: String): Boolean {
        // 简单检查是否以 "{" 开头和以 "}" 结尾，这表明它可能是一个 JSON 对象
        return Regex("^\\s*\\{.*\\}\\s*$").matches(text)
    }

    /**
     * The previous socket is detached and its generation retired under the lock, then cancelled
     * outside it; its resulting failure callback sees a stale generation and is ignored.
     */
    fun start() {
        var oldWebSocket: WebSocket? = null
        val generation = synchronized(connectionLifecycleLock) {
            connectionGeneration++
            val newGeneration = connectionGeneration
            cancelReconnectLocked()
            oldWebSocket = webSocket
            webSocket = null
            isManuallyClosing = false
            isClosed = false
            newGeneration
        }
        oldWebSocket?.cancel()
        startInternal(generation)
    }

    private fun startInternal(generation: Long) {
        if (!isGenerationActive(generation)) {
            Logger.i(TAG, "忽略已失效连接世代的启动任务, generation=$generation")
            return
        }

        val targetUrl = url
        if (targetUrl.isNullOrEmpty()) {
            Logger.e("Url错误")
            return
        }

        val validSchemes = listOf("ws://", "wss://", "http://", "https://")
        // 验证URL格式
        if (!validSchemes.any { targetUrl.startsWith(it, ignoreCase = true) } || !targetUrl.contains(".")) {
            Logger.e("WebSocket URL格式不合法: $targetUrl")
            return
        }

        // An unparseable URL makes Request.Builder throw; the catch below only logs, so no
        // reconnect follows and the connection stays down until the next start.
        try {
            val request = Request.Builder()
                .url(targetUrl)
                .build()

            // 回调在创建连接时固定，旧连接的事件不会转发给之后设置的回调
            val connectionCallback = callback

            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (!isGenerationActive(generation)) {
                        webSocket.cancel()
                        return
                    }
                    // onOpen can run before startInternal has stored newWebSocket, so the socket
                    // is adopted here as well.
                    setCurrentSocket(generation, webSocket)
                    Logger.i(TAG, "WebSocket opened, generation=$generation")
                    // Ids from an earlier connection must not survive; the peer sends fresh ones
                    // with types 0 and 3.
                    clearSocketIdentity()
                    connectionCallback.onOpen(webSocket)
                    // close() may have run since the check above; only a still current connection
                    // is reported open.
                    synchronized(connectionLifecycleLock) {
                        if (!isGenerationActive(generation)) {
                            webSocket.cancel()
                            return
                        }
                        isClosed = false
                        updateBackendConnectState(true)
                    }
                }

                // Example routing: {"type":0,"data":"abc"} sets clientId to "abc",
                // {"type":3,"data":12} sets serverId to "12", a type 1 frame is sent back
                // unchanged through sendMessage, and {"type":2} or an object without "type" goes
                // to onMessageString. A non-numeric "type" such as "x" makes asInt throw, and the
                // frame is only logged.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!isGenerationActive(generation)) return
                    super.onMessage(webSocket, text)
                    try {
                        if (!isJsonFormat(text)) {
                            connectionCallback.onMessageString(text)
                            return
                        }
                        // Text that matches the brace check but is malformed JSON throws here and
                        // is dropped by the catch below.
                        val jsonElement = gson.fromJson(text, JsonElement::class.java)
                        if (!jsonElement.isJsonObject) {
                            connectionCallback.onMessageString(text)
                            return
                        }
                        val jsonObject = jsonElement.asJsonObject
                        val typeElement = jsonObject.get("type")
                        if (typeElement == null || !typeElement.isJsonPrimitive) {
                            connectionCallback.onMessageString(text)
                            return
                        }
                        val type = typeElement.asInt
                        val dataElement = jsonObject.get("data")
                        when (type) {
                            TYPE_CLIENT_ID -> updateSocketIdentity(clientId = dataElement.asSocketIdentityValue())
                            1 -> sendMessage(text)
                            TYPE_SERVER_ID -> updateSocketIdentity(serverId = dataElement.asSocketIdentityValue())
                            else -> {
                                connectionCallback.onMessageString(text)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.e("WebSocket消息处理异常: ${e.message}, raw=$text")
                    }
                }

                // Binary frames are not processed; the base listener does nothing with them.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (!isGenerationActive(generation)) return
                    super.onMessage(webSocket, bytes)
                }

                // Uses isCurrentGeneration rather than isGenerationActive so the socket is still
                // cleared after setIsClosed(true) within the same generation.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (!isCurrentGeneration(generation)) {
                        Logger.i(TAG, "忽略旧连接失败回调, generation=$generation")
                        return
                    }
                    clearCurrentSocket(generation, webSocket)
                    if (!isClosed) {
                        Logger.i(TAG, "WebSocket failed: ${t.message}, generation=$generation")
                        clearSocketIdentity()
                        if (!isManuallyClosing) {
                            connectionCallback.onFailure(webSocket)
                            updateBackendConnectState(false)
                        }
                        // Retries every second for as long as failures keep arriving, until close,
                        // start or a closed flag stops them.
                        reconnect(generation)
                    }
                }

                // No reconnect is decided here; onClosing has already chosen. If onClosing already
                // reported the disconnect, the state callback is not called again.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (!isCurrentGeneration(generation)) {
                        Logger.i(TAG, "忽略旧连接关闭回调, generation=$generation, code=$code")
                        return
                    }
                    Logger.i(TAG, "WebSocket onClosed: $reason, generation=$generation")
                    clearCurrentSocket(generation, webSocket)
                    clearSocketIdentity()
                    updateBackendConnectState(false, code, reason)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (!isCurrentGeneration(generation)) {
                        Logger.i(TAG, "忽略旧连接正在关闭回调, generation=$generation, code=$code")
                        return
                    }
                    super.onClosing(webSocket, code, reason)
                    // OkHttp answers the peer's close frame only when asked; answering completes
                    // the closing handshake, after which onClosed reports the peer's code.
                    webSocket.close(1000, null)
                    Logger.i(TAG, "WebSocket onClosing: code=$code, reason=$reason, generation=$generation")
                    clearSocketIdentity()
                    when {
                        // close bumps the generation, so its own socket's closing events stop at
                        // the check above; this branch handles the peer sending the manual close
                        // code while isManuallyClosing is set in the current generation.
                        code == MANUAL_CLOSE_CODE && isManuallyClosing -> {
                            isClosed = true
                            updateBackendConnectState(false, code, reason)
                        }
                        // 4002 is MANUAL_CLOSE_CODE, so the peer sending it with no manual close
                        // under way reconnects here; the socket is cleared later by onClosed.
                        code == 4002 || code == 4003 -> reconnect(generation)
                        else -> {
                            // Any other code ends the connection for good: isClosed blocks
                            // reconnects until start is called.
                            connectionCallback.onClosed(webSocket, code, reason)
                            isClosed = true
                            updateBackendConnectState(false, code, reason)
                        }
                    }
                }
            }

            // Connects asynchronously; the socket is kept only if this generation is still active
            // once the call returns, otherwise it is cancelled outside the lock.
            val newWebSocket = client.newWebSocket(request, listener)
            var shouldCancelNewWebSocket = false
            synchronized(connectionLifecycleLock) {
                if (generation == connectionGeneration && !isClosed && !isManuallyClosing) {
                    webSocket = newWebSocket
                } else {
                    shouldCancelNewWebSocket = true
                }
            }
            if (shouldCancelNewWebSocket) {
                newWebSocket.cancel()
            }
        } catch (e: Exception) {
            Logger.e("WebSocket URL不合法: $targetUrl - ${e.message}")
        }
    }

    /**
     * The scheduled task checks the generation and flags again, because start or close may run
     * during the one second delay.
     */
    private fun reconnect(generation: Long) {
        synchronized(connectionLifecycleLock) {
            if (generation != connectionGeneration || isClosed || isManuallyClosing) {
                Logger.i(TAG, "忽略已关闭或已失效连接的重连, generation=$generation")
                return
            }
            cancelReconnectLocked()
            Logger.i(TAG, "WebSocket reconnect, generation=$generation")
            reconnectFuture = executorService.schedule({
                val shouldReconnect = synchronized(connectionLifecycleLock) {
                    if (generation != connectionGeneration || isClosed || isManuallyClosing) {
                        false
                    } else {
                        reconnectFuture = null
                        true
                    }
                }
                if (shouldReconnect) {
                    startInternal(generation)
                } else {
                    Logger.i(TAG, "取消已失效的 WebSocket 重连, generation=$generation")
                }
            }, RECONNECT_INTERVAL_SECONDS, TimeUnit.SECONDS)
        }
    }

    /**
     * Bumping the generation first makes every later event of the old socket stale, and the
     * disconnect is reported at once with MANUAL_CLOSE_CODE. cancel then releases the socket
     * without waiting for the closing handshake.
     */
    fun close() {
        val oldWebSocket = synchronized(connectionLifecycleLock) {
            connectionGeneration++
            cancelReconnectLocked()
            isManuallyClosing = true
            isClosed = true
            val oldWebSocket = webSocket
            webSocket = null
            oldWebSocket
        }
        clearSocketIdentity()
        updateBackendConnectState(false, MANUAL_CLOSE_CODE, MANUAL_CLOSE_REASON)
        oldWebSocket?.close(MANUAL_CLOSE_CODE, MANUAL_CLOSE_REASON)
        oldWebSocket?.cancel()
    }

    /**
     * The socket is read under the lock and used outside it; between start and newWebSocket
     * returning, or once closed, the message is dropped with a log.
     */
    fun sendMessage(message: String) {
        val socket = synchronized(connectionLifecycleLock) {
            if (isClosed || isManuallyClosing) null else webSocket
        }
        if (socket == null) {
            Logger.e(TAG, "WebSocket is not open or is closed")
        } else {
            socket.send(message)
        }
    }

    private fun isCurrentGeneration(generation: Long): Boolean {
        synchronized(connectionLifecycleLock) {
            return generation == connectionGeneration
        }
    }

    /**
     * Needs both flags clear as well, unlike isCurrentGeneration, so it gates opening, messages
     * and starts, while failure and close events only need the generation.
     */
    private fun isGenerationActive(generation: Long): Boolean {
        synchronized(connectionLifecycleLock) {
            return generation == connectionGeneration && !isClosed && !isManuallyClosing
        }
    }

    private fun setCurrentSocket(generation: Long, socket: WebSocket) {
        synchronized(connectionLifecycleLock) {
            if (generation == connectionGeneration && !isClosed && !isManuallyClosing) {
                webSocket = socket
            }
        }
    }

    private fun clearCurrentSocket(generation: Long, socket: WebSocket) {
        synchronized(connectionLifecycleLock) {
            // Reconnects keep the generation, so the identity check stops a late event from the
            // previous socket of that generation from wiping the newer one.
            if (generation == connectionGeneration && webSocket === socket) {
                webSocket = null
            }
        }
    }

    /**
     * The caller must hold connectionLifecycleLock; cancel(false) does not interrupt a task
     * already running, which rechecks the state under the lock.
     */
    private fun cancelReconnectLocked() {
        reconnectFuture?.cancel(false)
        reconnectFuture = null
    }

    /**
     * A null argument keeps the current value: identity ("s1", "") updated with clientId "c7"
     * becomes ("s1", "c7").
     */
    private fun updateSocketIdentity(serverId: String? = null, clientId: String? = null) {
        val updatedIdentity = synchronized(socketIdentityLock) {
            val current = socketIdentity
            socketIdentity = current.copy(
                serverId = serverId ?: current.serverId,
                clientId = clientId ?: current.clientId
            )
            socketIdentity
        }
        Logger.i(TAG, "socket identity updated: serverId=${updatedIdentity.serverId}, clientId=${updatedIdentity.clientId}")
    }

    private fun clearSocketIdentity() {
        synchronized(socketIdentityLock) {
            socketIdentity = SocketIdentity()
        }
    }

    /**
     * A string primitive gives its content and a number or boolean its text; a missing, null,
     * object or array "data" gives "", which still overwrites the stored id.
     */
    private fun JsonElement?.asSocketIdentityValue(): String {
        return if (this != null && isJsonPrimitive) {
            try {
                asString ?: ""
            } catch (_: Exception) {
                toString()
            }
        } else {
            ""
        }
    }

    fun measureTcpLatency(timeoutMillis: Int = 2000): Long? {
        val targetUrl = url.takeUnless { it.isNullOrEmpty() } ?: return null
        return try {
            val uri = URI(targetUrl)
            val host = uri.host ?: return null
            val secure = uri.scheme.equals("wss", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)
            val port = if (uri.port > 0) uri.port else if (secure) 443 else 80

            val socket = Socket()
            socket.use {
                val startTime = System.nanoTime()
                // The address is created after startTime, so host name resolution is included in
                // the measured time; the division truncates, so 1.9 ms gives 1.
                it.connect(InetSocketAddress(host, port), timeoutMillis)
                val endTime = System.nanoTime()
                (endTime - startTime) / 1_000_000           // 转换为 ms
            }
        } catch (e: Exception) {
            Logger.w(TAG, "TCP延迟测量失败: ${e.message}")
            null
        }
    }

    /**
     * Repeated reports of the same state are dropped, so onClosing followed by onClosed notifies
     * once. A disconnect maps to onClosed only when both code and reason are given, otherwise to
     * onFailure.
     */
    private fun updateBackendConnectState(connected: Boolean, code: Int? = null, reason: String? = null) {
        if (isBackendConnected == connected) return
        isBackendConnected = connected
        Logger.i(TAG, "WebSocket连接状态变化: $connected")
        if (connected) {
            webSocketConnectStateCallback?.onOpen()
        } else if (code != null && reason != null) {
            webSocketConnectStateCallback?.onClosed(code, reason)
        } else {
            webSocketConnectStateCallback?.onFailure()
        }
    }
}
