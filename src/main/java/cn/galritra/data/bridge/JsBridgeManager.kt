/*
 * Pushes messages from native code into a WebView's JavaScript bridge over three channels: RPC
 * responses and events, RTDE topic pushes, and WS strings. RPC, WS and preserved RTDE sends pass
 * through enqueueOrRun. It is a token bucket that allows up to 50 immediate sends per 100 ms and
 * queues the rest, in order, for the main-thread refill loop to flush. Latest-only RTDE pushes
 * skip the bucket: each topic keeps one pending message, and a handler post sends it no sooner
 * than the topic's minimum interval after its previous send. A generation counter, bumped by the
 * clear and reset calls, turns already scheduled RTDE work into no-ops. RTDE dispatches are
 * dropped unless their WebView is the one last passed to resetRtdeDispatchForWebViewChange, so
 * that call must come first.
 */
package cn.galritra.data.bridge

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView

import cn.galritra.baseframe.ext.toJsonStr
import cn.galritra.baseframe.util.Logger

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JsBridgeManager {

    /**
     * Sends waiting for a token, in arrival order; only enqueueOrRun adds to it and only
     * flushQueue drains it.
     */
    private val queue = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Bucket size and refill period: a burst of 70 sends runs 50 at once and leaves 20 queued for
     * the next refill.
     */
    private const val MAX_TOKENS = 50
    private const val INTERVAL_MS = 100L

    @Volatile
    private var tokens = MAX_TOKENS
    private val lock = Any()
    /**
     * Main-looper handler shared by the refill loop, RTDE flush scheduling and runOnMainThread, so
     * their callbacks run one at a time on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Latest unsent message per topic; a newer send for the same topic overwrites it, so only the
     * last one before a flush goes out.
     */
    private val pendingRtdeMessages = ConcurrentHashMap<String, String>()
    /**
     * Elapsed-realtime of each topic's last latest-only dispatch, used to work out the wait before
     * the next one.
     */
    private val rtdeLastDispatchTimeMs = ConcurrentHashMap<String, Long>()
    /**
     * Last minIntervalMs given per topic; clearPendingRtdeMessages keeps it and rescheduling
     * reuses it.
     */
    private val rtdeTopicMinIntervalsMs = ConcurrentHashMap<String, Long>()
    private val rtdeLock = Any()
    /**
     * Topics that already have a flush posted, keeping at most one posted flush per topic; a plain
     * set, so it is only touched under rtdeLock.
     */
    private val rtdeScheduledTopics = mutableSetOf<String>()
    /**
     * Posted flushes and queued preserved-message tasks capture this value when scheduled and do
     * nothing if it has changed since.
     */
    private val rtdeDispatchGeneration = AtomicLong(0)
    /**
     * While this is null, every RTDE dispatch is dropped as stale.
     */
    @Volatile
    private var currentRtdeWebView: WebView? = null
    /**
     * Per-topic time of the last probe, limiting probe callbacks to one per topic per 30 s.
     */
    private val rtdeLastProbeTimeMs = ConcurrentHashMap<String, Long>()
    private val rtdeProbeResults = ConcurrentHashMap<String, RtdeBridgeProbeResult>()

    private const val RTDE_BRIDGE_PROBE_INTERVAL_MS = 30_000L

    /**
     * Runs on first use of the object; the refill runnable then keeps reposting itself, and
     * nothing here removes it.
     */
    init {
        // 启动令牌补充器
        startRefill()
    }

    private fun startRefill() {

        // Each tick resets tokens to full rather than adding to them, so unused tokens never build
        // up past 50.
        handler.postDelayed(object : Runnable {
            override fun run() {

                synchronized(lock) {
                    tokens = MAX_TOKENS
                }
                // 补充后立即flush
                flushQueue()
                // Reposting after the flush spaces ticks about 100 ms apart; a slow flush on the
                // main thread pushes later ticks back.
                handler.postDelayed(this, INTERVAL_MS)
            }
        }, INTERVAL_MS)
    }

    // 执行队列中可发送的量
    private fun flushQueue() {
        // Queued tasks run while holding lock, so a concurrent enqueueOrRun waits and cannot
        // overtake tasks still in the queue.
        synchronized(lock) {
            while (tokens > 0 && queue.isNotEmpty()) {
                tokens--
                val task = queue.poll()
                task?.invoke()   // 执行发送
            }
            // 若 tokens=0 或 queue=empty → 停止执行
        }
    }

    // ── H5 Bridge（请求-响应，严格：request=false 必须有 id+method）────────────

    /**
     * 发响应或服务器推送（nativeToWebRpcBridge；required: [request, id, method]）
     */
    fun sendResponse(webView: WebView, id: String, method: String, params: Any?) {
        // Responses carry request=false and echo the caller's id and method so the Web side can
        // match them; params is left out when null.
        val jsonObj = JSONObject().apply {
            put("request", false)
            put("id", id)
            put("method", method)
            putBridgeParams(this, method, params)
        }
        val jsonString = jsonObj.toString()
        sendToWeb(webView, jsonString)
        Logger.d("JsBridgeManager send: $jsonObj")
    }

    /**
     * 主动推送（nativeToWebRpcBridge；required: [request, id, method]）。
     *
     * 和普通 RPC 请求不同，该事件由 native 发起，不会等待 Web 返回。
     */
    fun sendEvent(webView: WebView, eventName: String, data: Any?) {
        // Events use request=true and an id from RpcIdGenerator for the event name; nothing here
        // waits for or matches a reply.
        val jsonObj = JSONObject().apply {
            put("request", true)
            put("id", RpcIdGenerator.next(eventName))
            put("method", eventName)
            putBridgeParams(this, eventName, data)
        }
        val jsonString = jsonObj.toString()
        sendToWeb(webView, jsonString)
        Logger.d("JsBridgeManager send: $jsonObj")
    }

    /**
     * Both RPC paths share the token bucket, so in a burst a response can be delayed behind
     * earlier messages but never reordered.
     */
    private fun sendToWeb(webView: WebView, jsonString: String) {
        enqueueOrRun {
            dispatchJsStringToBridge(webView, "nativeToWebRpcBridge", jsonString)
        }
    }

    // ── RTDE 推送（不期望响应）────────────────────────────────

    @JvmStatic
    fun sendRtdeToWeb(
        webView: WebView,
        topic: String,
        params: Any?,
        minIntervalMs: Long = 0L,
        preserveAllMessages: Boolean = false
    ) {
        val jsonObj = JSONObject().apply {
            put("topic", topic)
            putBridgeParams(this, topic, params)
        }
        val jsonString = jsonObj.toString()
        // preserveAllMessages sends every message through the token bucket and ignores
        // minIntervalMs; otherwise only the newest message per topic survives between flushes.
        if (preserveAllMessages) {
            enqueueRtdeEventMessage(webView, topic, jsonString)
        } else {
            enqueueLatestRtdeMessage(webView, topic, jsonString, minIntervalMs)
        }
    }

    private fun enqueueRtdeEventMessage(webView: WebView, topic: String, jsonString: String) {
        // Captured at enqueue time, so a clear that happens before the bucket releases the task
        // turns it into a no-op.
        val generation = rtdeDispatchGeneration.get()
        enqueueOrRun {
            if (generation != rtdeDispatchGeneration.get()) return@enqueueOrRun
            dispatchJsStringToBridge(webView, "nativeToWebRtdeBridge", jsonString, rtdeTopic = topic)
        }
    }

    @JvmStatic
    fun clearPendingRtdeMessages() {
        // Runs under rtdeLock so a concurrent enqueue or flush sees either the old state or the
        // fully cleared one with a new generation; per-topic intervals and probe data are kept.
        synchronized(rtdeLock) {
            pendingRtdeMessages.clear()
            rtdeLastDispatchTimeMs.clear()
            rtdeScheduledTopics.clear()
            rtdeDispatchGeneration.incrementAndGet()
        }
    }

    @JvmStatic
    fun resetRtdeDispatchForWebViewChange(webView: WebView?) {
        // Set before clearing so old-view work is stale by both generation and view; probe history
        // is dropped so old timestamps don't hold back probes for the new view.
        currentRtdeWebView = webView
        clearPendingRtdeMessages()
        rtdeLastProbeTimeMs.clear()
        rtdeProbeResults.clear()
    }

    @JvmStatic
    fun getRtdeBridgeProbeSummary(): String {
        // Entries are sorted by topic and joined with ';', e.g. a topic probed 1200 ms ago with
        // success reads name{status=ok,agoMs=1200}.
        if (rtdeProbeResults.isEmpty()) return "none"
        val now = SystemClock.elapsedRealtime()
        return rtdeProbeResults.entries
            .sortedBy { it.key }
            .joinToString(";") { (topic, result) ->
                val ageMs = (now - result.recordedAtMs).coerceAtLeast(0L)
                "$topic{status=${result.status},agoMs=$ageMs}"
            }
    }

    /**
     * The message is stored before the schedule check, so one that arrives while a flush is posted
     * simply replaces the pending message and returns.
     */
    private fun enqueueLatestRtdeMessage(webView: WebView, topic: String, jsonString: String, minIntervalMs: Long) {
        var flushDelayMs: Long? = null
        var scheduledGeneration = 0L
        synchronized(rtdeLock) {
            pendingRtdeMessages[topic] = jsonString
            rtdeTopicMinIntervalsMs[topic] = minIntervalMs.coerceAtLeast(0L)
            if (rtdeScheduledTopics.contains(topic)) return
            rtdeScheduledTopics.add(topic)
            scheduledGeneration = rtdeDispatchGeneration.get()
            val now = SystemClock.elapsedRealtime()
            val last = rtdeLastDispatchTimeMs[topic]
            val minIntervalMs = rtdeTopicMinIntervalsMs[topic] ?: 0L
            // The first send since a clear goes out on the next handler turn; otherwise it waits
            // out the rest of the interval, e.g. last=1000, interval=300, now=1100 gives 200 ms,
            // and now=1500 gives 0.
            flushDelayMs = if (last == null) {
                0L
            } else {
                (last + minIntervalMs - now).coerceAtLeast(0L)
            }
        }
        flushDelayMs?.let { delayMs ->
            scheduleRtdeFlush(webView, topic, scheduledGeneration, delayMs)
        }
    }

    private fun scheduleRtdeFlush(webView: WebView, topic: String, generation: Long, delayMs: Long) {
        val task = Runnable {
            flushLatestRtdeMessage(webView, topic, generation)
        }
        // A zero delay still posts, so the flush never runs inline on the caller's thread.
        if (delayMs <= 0L) {
            handler.post(task)
        } else {
            handler.postDelayed(task, delayMs)
        }
    }

    private fun flushLatestRtdeMessage(webView: WebView, topic: String, generation: Long) {
        val jsonString = synchronized(rtdeLock) {
            // A flush from an older generation stops here without touching state, which the clear
            // has already reset.
            if (generation != rtdeDispatchGeneration.get()) return
            // Removing the message and the scheduled flag together lets the next enqueue post a
            // new flush; the time is recorded only if a message was actually taken.
            pendingRtdeMessages.remove(topic).also {
                rtdeScheduledTopics.remove(topic)
                if (it != null) {
                    rtdeLastDispatchTimeMs[topic] = SystemClock.elapsedRealtime()
                }
            }
        } ?: return
        // Latest-only messages call the bridge directly rather than through the token bucket.
        dispatchJsStringToBridge(webView, "nativeToWebRtdeBridge", jsonString, rtdeTopic = topic)
        scheduleNextRtdeFlushIfNeeded(webView, topic, generation)
    }

    private fun scheduleNextRtdeFlushIfNeeded(webView: WebView, topic: String, generation: Long) {
        var delayMs: Long? = null
        synchronized(rtdeLock) {
            if (generation != rtdeDispatchGeneration.get()) return
            if (!pendingRtdeMessages.containsKey(topic) || rtdeScheduledTopics.contains(topic)) return
            rtdeScheduledTopics.add(topic)
            val minIntervalMs = rtdeTopicMinIntervalsMs[topic] ?: 0L
            // Waits the whole interval rather than the remainder, since a dispatch has just
            // happened.
            delayMs = minIntervalMs.coerceAtLeast(0L)
        }
        delayMs?.let { value -> scheduleRtdeFlush(webView, topic, generation, value) }
    }

    @JvmStatic
    fun sendWSToWeb(webView: WebView, str: String) {
        enqueueOrRun {
            dispatchWSJsStringToBridge(webView, "nativeToWebWsBridge", str)
        }
    }

    /**
     * Recurses into maps, collections and arrays so nested data stays real JSON rather than
     * escaped strings; null keys are skipped and other keys use toString, e.g. mapOf(1 to
     * listOf(true, null)) becomes {"1":[true,null]}.
     */
    private fun Any?.toBridgeJsonValue(): Any {
        return when (this) {
            null -> JSONObject.NULL
            is JSONObject, is JSONArray -> this
            is Boolean, is Int, is Long, is Double, is Float, is Number, is String -> this
            is Map<*, *> -> JSONObject().apply {
                forEach { (key, value) ->
                    if (key != null) put(key.toString(), value.toBridgeJsonValue())
                }
            }
            is Collection<*> -> JSONArray().apply {
                forEach { put(it.toBridgeJsonValue()) }
            }
            else -> {
                // Primitive and object arrays both go through java.lang.reflect.Array, which boxes
                // each element before it is converted.
                if (javaClass.isArray) {
                    JSONArray().apply {
                        repeat(java.lang.reflect.Array.getLength(this@toBridgeJsonValue)) { index ->
                            put(java.lang.reflect.Array.get(this@toBridgeJsonValue, index).toBridgeJsonValue())
                        }
                    }
                } else {
                    // 只有未知类型才降级成 JSON 字符串，避免 List/Map 被转成转义字符串。
                    // Read as any JSON value, so a serialized string or number keeps its type.
                    JSONTokener(toJsonStr(this)).nextValue()
                }
            }
        }
    }

    /**
     * If conversion throws, params falls back to its toString; if that fails too, the message goes
     * out without params and both errors are only logged.
     */
    private fun putBridgeParams(jsonObj: JSONObject, method: String, params: Any?) {
        if (params == null) return
        runCatching {
            jsonObj.put("params", params.toBridgeJsonValue())
        }.onFailure { error ->
            Logger.e("JsBridgeManager params convert failed, method=$method, error=${error.message}")
            runCatching {
                jsonObj.put("params", params.toString())
            }.onFailure { fallbackError ->
                Logger.e("JsBridgeManager params fallback failed, method=$method, error=${fallbackError.message}")
            }
        }
    }

    /**
     * Objects and arrays are parsed, null in any case becomes JSONObject.NULL, and anything else,
     * including malformed input such as {bad, returns as the trimmed text.
     */
    private fun parseJsonOrRaw(json: String): Any {
        val trimmed = json.trim()
        return try {
            when {
                trimmed.startsWith("{") -> JSONObject(trimmed)
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.equals("null", ignoreCase = true) -> JSONObject.NULL
                else -> trimmed
            }
        } catch (_: Exception) {
            // 兜底：防止非法 JSON 导致崩溃
            trimmed
        }
    }

    /**
     * Builds a JavaScript expression: objects and arrays are inlined as literals and anything else
     * is quoted, so even 42 arrives as the string "42".
     */
    private fun toJsMessageLiteral(message: String): String {
        return when (val value = parseJsonOrRaw(message)) {
            is JSONObject, is JSONArray -> value.toString()
            JSONObject.NULL -> "null"
            else -> JSONObject.quote(value.toString())
        }
    }

    private fun dispatchWSJsStringToBridge(webView: WebView, bridgeMethod: String, message: String) {
        val messageLiteral = toJsMessageLiteral(message)
        // Unlike dispatchJsStringToBridge, this script returns nothing and silently skips a
        // missing bridge or method.
        val script = """
            (function() {
                if (
                    window.auboJsBridge &&
                    typeof window.auboJsBridge.$bridgeMethod === 'function'
                ) {
                    window.auboJsBridge.$bridgeMethod($messageLiteral);
                }
            })();
        """.trimIndent()

        runOnMainThread {
            try {
                webView.evaluateJavascript(script, null)
            } catch (e: Exception) {
                Logger.e("JsBridgeManager dispatchJsStringToBridge error: ${e.message}")
            }
        }
    }

    /**
     * When a token is free and nothing is waiting, the task runs on the calling thread while
     * holding lock.
     */
    private fun enqueueOrRun(task: () -> Unit) {
        synchronized(lock) {
            // While older tasks wait, a new one queues behind them even if tokens are left.
            if (tokens > 0 && queue.isEmpty()) {
                tokens--
                task()
            } else {
                queue.offer(task)
            }
        }
    }

    private fun dispatchJsStringToBridge(
        webView: WebView,
        bridgeMethod: String,
        jsonString: String,
        rtdeTopic: String? = null
    ) {
        // The whole JSON text is passed as one quoted string, so the Web side receives text to
        // parse, not an object.
        val encodedMessage = JSONObject.quote(jsonString)
        // Only RTDE dispatches can probe, and shouldProbeRtdeBridge allows it at most once per
        // topic per 30 s.
        val shouldProbe = rtdeTopic?.let(::shouldProbeRtdeBridge) == true
        val script = """
            (function() {
                try {
                    if (!window.auboJsBridge) {
                        return 'bridge_missing';
                    }
                    if (typeof window.auboJsBridge.$bridgeMethod !== 'function') {
                        return 'method_missing';
                    }
                    window.auboJsBridge.$bridgeMethod($encodedMessage);
                    return 'ok';
                } catch (error) {
                    return 'error:' + String(error && error.message ? error.message : error).slice(0, 160);
                }
            })();
        """.trimIndent()

        runOnMainThread {
            // Checked when the task runs on the main thread, so a view swap after posting still
            // drops the message; non-RTDE dispatches skip this check.
            val staleRtdeWebView = rtdeTopic != null && webView !== currentRtdeWebView
            if (staleRtdeWebView) return@runOnMainThread
            try {
                val probeCallback = if (shouldProbe && rtdeTopic != null) {
                    // evaluateJavascript passes the script's return value to this callback as
                    // JSON; any status other than ok is logged with whether the view is attached.
                    ValueCallback<String> { rawResult ->
                        val result = parseJavascriptProbeResult(rawResult)
                        rtdeProbeResults[rtdeTopic] = RtdeBridgeProbeResult(
                            status = result,
                            recordedAtMs = SystemClock.elapsedRealtime()
                        )
                        if (result != "ok") {
                            Logger.w(
                                "JsBridgeManager",
                                "RTDE_BRIDGE_PROBE topic=$rtdeTopic, status=$result, attached=${webView.isAttachedToWindow}"
                            )
                        }
                    }
                } else {
                    null
                }
                webView.evaluateJavascript(script, probeCallback)
            } catch (e: Exception) {
                if (shouldProbe && rtdeTopic != null) {
                    rtdeProbeResults[rtdeTopic] = RtdeBridgeProbeResult(
                        status = "native_error:${e.javaClass.simpleName}",
                        recordedAtMs = SystemClock.elapsedRealtime()
                    )
                }
                Logger.e("JsBridgeManager dispatchJsStringToBridge error: ${e.message}")
            }
        }
    }

    /**
     * Returning true also records the time, so a second call for the same topic within 30 s
     * returns false; locking the map makes check and update one step.
     */
    private fun shouldProbeRtdeBridge(topic: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        synchronized(rtdeLastProbeTimeMs) {
            val last = rtdeLastProbeTimeMs[topic] ?: 0L
            if (now - last < RTDE_BRIDGE_PROBE_INTERVAL_MS) return false
            rtdeLastProbeTimeMs[topic] = now
            return true
        }
    }

    /**
     * A string result arrives JSON-quoted; wrapping it in brackets and reading element 0 strips
     * the quotes, e.g. "ok" becomes ok. Unparseable input is kept as is, then flattened to one
     * line and cut to 180 characters.
     */
    private fun parseJavascriptProbeResult(rawResult: String?): String {
        if (rawResult.isNullOrBlank() || rawResult == "null") return "no_result"
        val unescaped = runCatching { org.json.JSONArray("[$rawResult]").optString(0, rawResult) }
            .getOrDefault(rawResult)
        return unescaped.replace('\n', ' ').replace('\r', ' ').take(180)
    }

    /**
     * On the main thread the task runs at once and synchronously; from any other thread it is
     * posted and runs later.
     */
    private fun runOnMainThread(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            handler.post { task() }
        }
    }

    /**
     * One probe outcome, such as ok, bridge_missing, method_missing, error:… or native_error:…,
     * stamped with elapsedRealtime for the summary's age.
     */
    private data class RtdeBridgeProbeResult(
        val status: String,
        val recordedAtMs: Long
    )
}
