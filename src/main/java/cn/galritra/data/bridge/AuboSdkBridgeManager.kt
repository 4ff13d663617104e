/*
 * Connects a WebView page to a RobotProxy robot SDK client and keeps that connection alive. The
 * page can run reflective call chains against the proxy, and RTDE topic callbacks and script
 * events are forwarded to the page through JsBridgeManager. connectSdk saves the settings and
 * starts a reconnect job. That job probes the RPC, RTDE and script ports, then runs connect, login
 * and robot selection under a mutex. Once connected, a polling job checks hasConnect every second;
 * any drop goes through updateSdkConnectState, which starts a new session id and schedules a
 * reconnect unless disconnectSdk was called. Per-topic RTDE counters are logged every minute and
 * on each connection change.
 */
package cn.galritra.data.bridge

import android.os.SystemClock
import android.webkit.WebView
import cn.galritra.aubo_sdk.robot_proxy.RobotProxy
import cn.galritra.baseframe.util.Logger
import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Aubo SDK 桥接管理器（单例）
 */
class AuboSdkBridgeManager private constructor() {

    /**
     * Immutable pair published as one volatile reference, so a reader never sees connected from
     * one update and sessionId from another. sessionId rises by one only on a false-to-true change
     * in updateSdkConnectState: connect, drop, connect gives 1 and then 2. A caller can compare
     * ids to tell a fresh session from a session that dropped and came back.
     */
    data class SdkConnectionSnapshot(
        val connected: Boolean,
        val sessionId: Long
    )

    /**
     * Single client shared by every call here: executeSdkCall starts each chain from it, and
     * connect, polling, RTDE and script-event registration all use it.
     */
    val proxy = RobotProxy()

    /**
     * Written only inside synchronized(this) in updateSdkConnectState; volatile so that lock-free
     * readers such as sdkConnected and the reconnect loop see the latest value.
     */
    @Volatile
    private var currentSdkConnectionSnapshot = SdkConnectionSnapshot(
        connected = false,
        sessionId = 0L
    )
    /**
     * Reads the volatile snapshot once, so it reflects whichever update was published last.
     */
    private val sdkConnected: Boolean
        get() = currentSdkConnectionSnapshot.connected
    /**
     * Serialises connect, disconnect and each poll's hasConnect call, so none of them overlaps
     * another on the proxy.
     */
    private val sdkConnectionMutex = Mutex()

    /**
     * Set and cleared from the UI side but read from RTDE callbacks on SDK threads, hence
     * volatile.
     */
    @Volatile
    private var webView: WebView? = null


    // 连接管理
    private var savedHost: String? = null
    /**
     * These defaults match connectSdk's parameter defaults. Each connectSdk overwrites them, and
     * the reconnect loop and executeConnectSdk reread them on every round.
     */
    private var savedRpcPort: Int = 9012
    private var savedRtdePort: Int = 9013
    private var savedScriptPort: Int = 30003
    private var savedUsername: String = "aubo_studio_app"
    private var savedPassword: String = "YOUR_SDK_PASSWORD"
    /**
     * Set by disconnectSdk and cleared by connectSdk. While it is true, the reconnect loop,
     * executeConnectSdk, polling and updateSdkConnectState all stop trying to reconnect.
     */
    @Volatile
    private var manualDisconnect = false
    /**
     * Written back after each successful selectRobot with the clamped index, so the next reconnect
     * selects the same robot.
     */
    private var savedLastRobotIndex = 0
    /**
     * Only accessed through startConnectPolling and stopConnectPolling, and each start cancels the
     * previous job first.
     */
    private var connectPollingJob: Job? = null

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * A single listener, told only about actual changes of the connected flag.
     */
    private var sdkConnectStateCallback: SdkConnectStateCallback? = null

    // RTDE 订阅注册表：topicName -> 回调
    private val rtdeCallbacks = ConcurrentHashMap<String, Consumer<Any?>>()
    /**
     * Kept beside rtdeCallbacks under the same topic key. dispatchRtdeToWeb passes it to
     * JsBridgeManager as a Long, using 0 for a topic with no recorded frequency.
     */
    private val rtdeTopicFrequencies = ConcurrentHashMap<String, Int>()

    /**
     * Volatile because RTDE callbacks read it off the thread that toggles it.
     */
    @Volatile
    private var rtdeJsBridgeEnabled: Boolean = true

    /**
     * An entry is created lazily by the first message for a topic and removed together with that
     * topic's subscription.
     */
    private val rtdeTopicHealth = ConcurrentHashMap<String, RtdeTopicHealth>()

    init {
        // The one-minute health timer starts as soon as getInstance first builds the instance,
        // whether or not anything is subscribed.
        startRtdeHealthLogging()
    }

    /**
     * Equality decides whether the target changed: setting the same WebView again leaves
     * JsBridgeManager's RTDE dispatch state alone, while a different one resets it for the new
     * target.
     */
    fun setWebView(webView: WebView) {
        val changed = this.webView != webView
        this.webView = webView
        if (changed) {
            JsBridgeManager.resetRtdeDispatchForWebViewChange(webView)
        }
        Logger.i(TAG, "RTDE WebView target updated")
    }

    /**
     * The identity check means a WebView that has already been replaced cannot clear the newer
     * target when it is torn down.
     */
    fun clearWebView(webView: WebView) {
        if (this.webView === webView) {
            this.webView = null
            JsBridgeManager.resetRtdeDispatchForWebViewChange(null)
            Logger.i(TAG, "RTDE WebView target cleared")
        }
    }

    /**
     * A no-op when the value is unchanged. Turning the bridge off also discards messages
     * JsBridgeManager still holds, and later messages are only counted, not queued.
     */
    fun setRtdeJsBridgeEnabled(enabled: Boolean) {
        if (rtdeJsBridgeEnabled == enabled) {
            return
        }
        rtdeJsBridgeEnabled = enabled
        if (!enabled) {
            JsBridgeManager.clearPendingRtdeMessages()
        }
        Logger.i(TAG, "RTDE JsBridge enabled: $enabled")
    }

    /**
     * Every message is counted as received before either gate, so received = forwarded +
     * droppedWhileDisabled + droppedWithoutWebView for each topic. The disabled check comes first,
     * so a message dropped for both reasons counts only as disabled. Topic callbacks pass
     * preserveAllMessages false; script errors and variable changes pass true.
     */
    private fun dispatchRtdeToWeb(topic: String, params: Any?, preserveAllMessages: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        val health = rtdeTopicHealth.computeIfAbsent(topic) { RtdeTopicHealth() }
        health.received.incrementAndGet()
        health.lastReceivedAtMs.set(now)

        if (!rtdeJsBridgeEnabled) {
            health.droppedWhileDisabled.incrementAndGet()
            return
        }

        // The volatile is copied once, so the null check and the send use the same WebView even if
        // clearWebView runs in between.
        val targetWebView = webView
        if (targetWebView == null) {
            health.droppedWithoutWebView.incrementAndGet()
            return
        }

        health.forwarded.incrementAndGet()
        health.lastForwardedAtMs.set(now)
        JsBridgeManager.sendRtdeToWeb(
            targetWebView,
            topic,
            params,
            rtdeTopicFrequencies[topic]?.toLong() ?: 0L,
            preserveAllMessages
        )
    }

    /**
     * The delay comes before the first log, so the first periodic line appears one interval after
     * construction. The loop runs until the scope is cancelled.
     */
    private fun startRtdeHealthLogging() {
        scope.launch {
            while (isActive) {
                delay(RTDE_HEALTH_LOG_INTERVAL_MS)
                logRtdeHealth("periodic")
            }
        }
    }

    private fun logRtdeHealth(reason: String) {
        // Stays quiet when there are no subscriptions and no topic has ever received anything.
        if (rtdeCallbacks.isEmpty() && rtdeTopicHealth.isEmpty()) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Counters here are cumulative and are not reset by logging. Example: received at 10_000
        // ms and logged at 12_500 ms gives lastReceivedAgeMs=2500, while a topic with no message
        // yet shows -1. Topics are sorted by name, so lines from different minutes line up.
        val topicSummary = rtdeTopicHealth.entries
            .sortedBy { it.key }
            .joinToString(separator = ";") { (topic, health) ->
                val lastReceivedAtMs = health.lastReceivedAtMs.get()
                val lastReceivedAgeMs = if (lastReceivedAtMs > 0L) now - lastReceivedAtMs else -1L
                "$topic(received=${health.received.get()}, forwarded=${health.forwarded.get()}, " +
                    "droppedWhileDisabled=${health.droppedWhileDisabled.get()}, " +
                    "droppedWithoutWebView=${health.droppedWithoutWebView.get()}, lastReceivedAgeMs=$lastReceivedAgeMs)"
            }

        Logger.i(
            TAG,
            "RTDE_HEALTH reason=$reason, sdkConnected=${sdkConnected}, bridgeEnabled=$rtdeJsBridgeEnabled, webViewPresent=${webView != null}, " +
                "subscribedTopics=${rtdeCallbacks.keys.sorted()}, topics=[$topicSummary], jsProbe=${JsBridgeManager.getRtdeBridgeProbeSummary()}"
        )
    }

    /**
     * Counters are atomics because SDK callback threads increment them while the logger reads
     * them. Timestamps use SystemClock.elapsedRealtime milliseconds, and 0 means the event never
     * happened.
     */
    private data class RtdeTopicHealth(
        val received: AtomicLong = AtomicLong(0),
        val forwarded: AtomicLong = AtomicLong(0),
        val droppedWhileDisabled: AtomicLong = AtomicLong(0),
        val droppedWithoutWebView: AtomicLong = AtomicLong(0),
        val lastReceivedAtMs: AtomicLong = AtomicLong(0),
        val lastForwardedAtMs: AtomicLong = AtomicLong(0)
    )

    /**
     * Ignores the topic name; every call builds a fresh health record.
     */
    private object DefaultRtdeTopicHealth : (String) -> AuboSdkBridgeManager.RtdeTopicHealth {
        override fun invoke(it: String): AuboSdkBridgeManager.RtdeTopicHealth =
            AuboSdkBridgeManager.RtdeTopicHealth()
    }

    /**
     * Sorts entries by topic name alone; values never affect order.
     */
    private class RtdeTopicKeyOrder<T> : Comparator<Map.Entry<String, *>> {
        override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int =
            compareValues(o1.key, o2.key)
    }

    private class RtdeTopicSummaryFormatter(private val now: Long) :
        (Map.Entry<String, AuboSdkBridgeManager.RtdeTopicHealth>) -> CharSequence {
        override fun invoke(entry: Map.Entry<String, AuboSdkBridgeManager.RtdeTopicHealth>): CharSequence {
            val topic = entry.key
            val health = entry.value
            // Reading resets each counter, so every summary covers only events since the previous
            // summary.
            var received = health.received.getAndSet(0)
            var forwarded = health.forwarded.getAndSet(0)
            var droppedDisabled = health.droppedWhileDisabled.getAndSet(0)
            var droppedMissingWebView = health.droppedWithoutWebView.getAndSet(0)
            // A timestamp never set (zero or less) reports -1, not an age.
            var lastInAgo = health.lastReceivedAtMs.get().takeIf { it > 0 }?.let { now - it } ?: -1L
            var lastOutAgo = health.lastForwardedAtMs.get().takeIf { it > 0 }?.let { now - it } ?: -1L
            return "$topic{in=$received,toBridge=$forwarded,dropDisabled=$droppedDisabled,dropNoWebView=$droppedMissingWebView,lastInAgoMs=$lastInAgo,lastToBridgeAgoMs=$lastOutAgo}"
        }
    }

    /**
     * Each step is invoked on the result of the previous step, starting from proxy. With two
     * steps, the first runs on proxy and the second runs on whatever the first returned. An empty
     * list returns proxy itself, and a null from the last step is returned as null. Null args mean
     * a call with no arguments.
     */
    fun executeSdkCall(steps: List<AuboBridgeData.SdkCallStep>): Any? {
        var current: Any? = proxy
        for (step in steps) {
            // A null in the middle of the chain stops it here, before the next step is looked up.
            current = current ?: throw IllegalStateException("Previous step returned null, cannot continue")
            current = try {
                invokeMethod(current, step.name, step.args ?: emptyList())
            } catch (e: java.lang.reflect.InvocationTargetException) {
                // The SDK's own exception, so the page gets its message rather than null.
                throw (e.cause as? Exception) ?: e
            }
        }
        return current
    }

    fun registerScriptError() {
        Logger.i("registerScriptError")
        // Every script error is forwarded under one fixed topic with preserveAllMessages set, and
        // also written to the log.
        proxy.registerScriptError { params ->
            dispatchRtdeToWeb(
                "ProgramScriptErrorTopic",
                params,
                preserveAllMessages = true
            )
            Logger.i(params.toString())
        }
    }

    fun registerVariableChangeEvent() {
        Logger.i("ProgramScriptVariableChangeTopic")
        // The three callback values reach the page as one list in the order method, paramName,
        // value.
        proxy.registerVariableChangeEvent { method, paramName, value ->
            dispatchRtdeToWeb(
                "ProgramScriptVariableChangeTopic",
                listOf(method, paramName, value),
                preserveAllMessages = true
            )
        }
    }

    /**
     * Finds an overload whose parameters fit the raw args, converts each arg to that overload's
     * declared type and invokes it. An exception thrown inside the SDK method goes to
     * invokeWithObjectTypeFallback, which either returns a retry's result or rethrows an
     * InvocationTargetException. executeSdkCall then unwraps that exception.
     */
    private fun invokeMethod(obj: Any, methodName: String, args: List<Any?>): Any? {
        val method = findCompatibleMethod(obj.javaClass, methodName, args)
            ?: throw NoSuchMethodException("Method $methodName not found with compatible parameters")

        // Indexes line up because findCompatibleMethod only accepts methods with exactly args.size
        // parameters.
        val convertedArgs = args.mapIndexed { index, arg ->
            convertToTargetType(arg, method.parameterTypes[index])
        }
        method.isAccessible = true

        return try {
            method.invoke(obj, *convertedArgs.toTypedArray())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            invokeWithObjectTypeFallback(obj, method, methodName, convertedArgs, e)
        }
    }

    /**
     * Null and already-assignable values pass through unchanged. Enum parameters take a constant
     * name, and Double, Int and Long are narrowed or widened to the declared numeric type with
     * Kotlin's conversions. Examples: 2.9 to Int gives 2, since toInt truncates toward zero, and
     * Long 3_000_000_000 to Int keeps the low 32 bits, giving -1_294_967_296.
     */
    private fun convertToTargetType(arg: Any?, targetType: Class<*>): Any? {
        if (arg == null) return null

        val argType = arg.javaClass
        if (targetType.isAssignableFrom(argType)) return arg

        return when {
            // An unmatched enum name leaves the String as it is, so the later invoke receives the
            // String.
            targetType.isEnum && arg is String -> parseEnumValue(targetType, arg) ?: arg
            arg is Double -> when (targetType) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> arg.toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> arg.toLong()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> arg.toFloat()
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> arg.toInt().toShort()
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> arg.toInt().toByte()
                else -> arg
            }
            arg is Int -> when (targetType) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> arg
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> arg.toLong()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> arg.toFloat()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> arg.toDouble()
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> arg.toShort()
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> arg.toByte()
                else -> arg
            }
            arg is Long -> when (targetType) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> arg.toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> arg
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> arg.toFloat()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> arg.toDouble()
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> arg.toInt().toShort()
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> arg.toInt().toByte()
                else -> arg
            }
            else -> arg
        }
    }

    // SDK 报参数类型错误时，按报错中的期望类型转换 Object 参数后逐个重试
    private fun invokeWithObjectTypeFallback(
        obj: Any,
        method: Method,
        methodName: String,
        args: List<Any?>,
        originalException: java.lang.reflect.InvocationTargetException
    ): Any? {
        // The expected type comes from the text of the SDK's exception. If no message names a
        // type, the original exception is rethrown untouched.
        val expectedType = parseExpectedObjectType(originalException)
        if (expectedType == null) {
            Logger.w(TAG, "Skip SDK Object arg fallback, no parsable type message: ${getRootCauseMessage(originalException)}")
            throw originalException
        }
        // Only parameters declared as Object are ever rewritten; a method without one rethrows
        // straight away.
        val objectArgCount = method.parameterTypes.count { it == Any::class.java }
        if (objectArgCount == 0) {
            throw originalException
        }

        // This is a breadth-first search over argument lists. Each queued candidate yields one
        // retry per Object parameter, changing only that parameter to the type its error named. A
        // retry that fails with another parseable type error is queued in turn, so two Object
        // parameters needing different types can both be fixed over two rounds.
        var lastException = originalException
        val queuedCandidates = mutableListOf<Pair<List<Any?>, java.lang.reflect.InvocationTargetException>>()
        queuedCandidates.add(args to originalException)
        // Holds a key for every argument list already tried, so the same list is never invoked
        // twice, even when two different paths produce it.
        val visitedStates = mutableSetOf<List<Pair<String, String>>>()
        visitedStates.add(buildArgsStateKey(args))
        // The retry budget is four per Object parameter, clamped to 6..24: one Object parameter
        // allows 6 attempts, three allow 12, and seven allow 24 rather than 28.
        val maxAttempts = (objectArgCount * 4).coerceIn(6, 24)
        var attempts = 0

        var index = 0
        while (index < queuedCandidates.size && attempts < maxAttempts) {
            val (candidateArgs, candidateException) = queuedCandidates[index]
            // Parsed again for each candidate, because each candidate carries the exception its
            // own arguments produced.
            val currentExpectedType = parseExpectedObjectType(candidateException)
            if (currentExpectedType == null) {
                index++
                continue
            }

            val retryArgs = buildObjectTypeRetryArgs(method.parameterTypes, candidateArgs, currentExpectedType)
            for ((objectArgIndex, retryArg) in retryArgs) {
                if (attempts >= maxAttempts) {
                    break
                }
                val stateKey = buildArgsStateKey(retryArg)
                // A repeated argument list is skipped without using up an attempt.
                if (!visitedStates.add(stateKey)) {
                    continue
                }
                // The attempt is counted before invoking, so a retry rejected with
                // IllegalArgumentException still uses up budget.
                attempts++
                try {
                    Logger.w(
                        TAG,
                        "Retry SDK call with Object arg type: $methodName, index=$objectArgIndex, type=$currentExpectedType"
                    )
                    // The first retry that returns normally ends the whole search with its result.
                    return method.invoke(obj, *retryArg.toTypedArray())
                } catch (e: java.lang.reflect.InvocationTargetException) {
                    lastException = e
                    // A failure whose message names no type becomes lastException, but no further
                    // retries are built from it.
                    if (parseExpectedObjectType(e) != null) {
                        queuedCandidates.add(retryArg to e)
                    }
                } catch (e: IllegalArgumentException) {
                    Logger.w(
                        TAG,
                        "Skip SDK Object arg fallback candidate: $methodName, index=$objectArgIndex, reason=${e.message}"
                    )
                }
            }
            index++
        }
        Logger.w(
            TAG,
            "SDK Object arg fallback exhausted: $methodName, attempts=$attempts, queued=${queuedCandidates.size}"
        )
        // This is the latest SDK failure seen, which is still the original exception when no retry
        // threw inside the SDK.
        throw lastException
    }

    /**
     * Returns null when the throwable has no cause.
     */
    private object ExpectedTypeCause : (Throwable) -> Throwable? {
        override fun invoke(it: Throwable): Throwable? = it.cause
    }

    /**
     * Yields null when the throwable was built without a message.
     */
    private object ExpectedTypeMessage : (Throwable) -> String? {
        override fun invoke(it: Throwable): String? = it.message
    }

    /**
     * Strips surrounding whitespace; an all-whitespace string becomes empty.
     */
    private object ExpectedTypeTrimmed : (String) -> String {
        override fun invoke(it: String): String = it.trim()
    }

    /**
     * Whitespace-only strings pass unless trimmed first.
     */
    private object ExpectedTypeNotEmpty : (String) -> Boolean {
        override fun invoke(it: String): Boolean = it.isNotEmpty()
    }

    /**
     * Walks the exception and its causes, keeps trimmed non-blank messages, and tries them from
     * the innermost outward. Example: an InvocationTargetException without a message, wrapping
     * "Param must be int but is string", yields INTEGER.
     */
    private fun parseExpectedObjectType(
        exception: java.lang.reflect.InvocationTargetException
    ): RpcObjectExpectedType? {
        val messages = generateSequence(exception as Throwable) { it.cause }
            .mapNotNull { it.message }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        return messages.asReversed().firstNotNullOfOrNull { parseExpectedObjectTypeFromMessage(it) }
    }

    /**
     * Returns null at the end of the cause chain.
     */
    private object RootCauseNext : (Throwable) -> Throwable? {
        override fun invoke(it: Throwable): Throwable? = it.cause
    }

    /**
     * Yields null when the throwable carries no message.
     */
    private object RootCauseMessageText : (Throwable) -> String? {
        override fun invoke(it: Throwable): String? = it.message
    }

    /**
     * Returns the message of the deepest throwable that has one, or the simple class name when
     * none has. It is used only in the skip log line.
     */
    private fun getRootCauseMessage(
        exception: java.lang.reflect.InvocationTargetException
    ): String {
        return generateSequence(exception as Throwable) { it.cause }
            .mapNotNull { it.message }
            .lastOrNull()
            ?: exception.javaClass.simpleName
    }

    /**
     * Lowercasing first lets the lowercase patterns match any casing. Patterns are tried in list
     * order, and a pattern whose captured phrase maps to no type falls through to the next one.
     * Example: "Expected Boolean, got String" becomes "expected boolean, got string", the second
     * pattern captures "boolean", and the result is BOOLEAN.
     */
    private fun parseExpectedObjectTypeFromMessage(message: String): RpcObjectExpectedType? {
        val normalized = message
            .lowercase()
        RPC_EXPECTED_TYPE_PATTERNS.forEach { pattern ->
            pattern.find(normalized)?.groupValues?.getOrNull(1)?.let { typeText ->
                parseExpectedObjectTypeFromText(typeText)?.let { return it }
            }
        }
        return null
    }

    /**
     * The order of checks matters for mixed phrases. "unsigned int" hits the integer regex first,
     * and "number" is treated as FLOATING.
     */
    private fun parseExpectedObjectTypeFromText(typeText: String): RpcObjectExpectedType? = when {
        RPC_INTEGER_TYPE_REGEX.containsMatchIn(typeText) -> RpcObjectExpectedType.INTEGER
        RPC_BOOLEAN_TYPE_REGEX.containsMatchIn(typeText) -> RpcObjectExpectedType.BOOLEAN
        RPC_STRING_TYPE_REGEX.containsMatchIn(typeText) -> RpcObjectExpectedType.STRING
        RPC_FLOATING_TYPE_REGEX.containsMatchIn(typeText) -> RpcObjectExpectedType.FLOATING
        else -> null
    }

    /**
     * Builds one candidate per Object parameter, each a copy of baseArgs with just that index
     * converted. Values that cannot convert, or that are already the converted value of the same
     * class, are skipped. Example: ["5", true] with INTEGER gives [(0, [5L, true])], because true
     * has no integral form.
     */
    private fun buildObjectTypeRetryArgs(
        parameterTypes: Array<Class<*>>,
        baseArgs: List<Any?>,
        expectedType: RpcObjectExpectedType
    ): List<Pair<Int, List<Any?>>> {
        val candidates = mutableListOf<Pair<Int, List<Any?>>>()

        for (index in parameterTypes.indices) {
            if (parameterTypes[index] != Any::class.java) {
                continue
            }
            val newValue = convertObjectArgForExpectedType(baseArgs[index], expectedType) ?: continue
            // An argument already in the target form, such as Long 5 for INTEGER, would only
            // repeat the failed call, so it yields no retry.
            if (newValue == baseArgs[index] && newValue.javaClass == baseArgs[index]?.javaClass) {
                continue
            }

            val retryArgs = baseArgs.toMutableList()
            retryArgs[index] = newValue
            candidates.add(index to retryArgs)
        }

        return candidates
    }

    /**
     * Every branch returns null when the argument has no form of the requested type, and the
     * caller treats that null as no retry.
     */
    private fun convertObjectArgForExpectedType(
        arg: Any?,
        expectedType: RpcObjectExpectedType
    ): Any? = when (expectedType) {
        RpcObjectExpectedType.INTEGER -> normalizeIntegralNumber(arg)
        RpcObjectExpectedType.BOOLEAN -> normalizeBoolean(arg)
        RpcObjectExpectedType.STRING -> normalizeString(arg)
        RpcObjectExpectedType.FLOATING -> normalizeFloatingNumber(arg)
    }

    /**
     * Trimmed strings are parsed as Long first, then as Double if they hold a whole value: "12"
     * and "12.0" give 12, while "12.5" gives null. Long is returned as is, the other boxed numbers
     * go through the double check, and anything else, including Boolean, gives null.
     */
    private fun normalizeIntegralNumber(arg: Any?): Long? {
        if (arg is String) {
            val trimmed = arg.trim()
            return trimmed.toLongOrNull() ?: trimmed.toDoubleOrNull()?.let { normalizeIntegralDouble(it) }
        }

        val numericValue = when (arg) {
            is Byte -> arg.toDouble()
            is Short -> arg.toDouble()
            is Int -> arg.toDouble()
            is Long -> return arg
            is Float -> arg.toDouble()
            is Double -> arg
            else -> return null
        }
        return normalizeIntegralDouble(numericValue)
    }

    /**
     * Rejects NaN, infinities and values outside the Long range, then accepts only values within
     * 1e-9 of a whole number. 3.0000000001 becomes 3, while 2.5 becomes null.
     */
    private fun normalizeIntegralDouble(value: Double): Long? {
        if (value.isNaN() || value.isInfinite()) {
            return null
        }

        if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
            return null
        }

        val rounded = kotlin.math.round(value)
        return if (kotlin.math.abs(value - rounded) <= INTEGRAL_NUMBER_EPSILON) {
            rounded.toLong()
        } else {
            null
        }
    }

    /**
     * Accepts a Boolean or the words true and false in any case with whitespace trimmed; "1",
     * "yes" and numbers give null.
     */
    private fun normalizeBoolean(arg: Any?): Boolean? {
        if (arg is Boolean) {
            return arg
        }
        if (arg is String) {
            return when (arg.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }
        return null
    }

    /**
     * Numbers use toString, so Int 5 becomes "5" and Double 5.0 becomes "5.0". Other objects give
     * null and produce no retry.
     */
    private fun normalizeString(arg: Any?): String? {
        return when (arg) {
            is String -> arg
            is Number, is Boolean, is Char -> arg.toString()
            else -> null
        }
    }

    /**
     * Any Number is widened to Double, and strings are trimmed and parsed. The string "NaN" parses
     * but is then rejected along with infinities.
     */
    private fun normalizeFloatingNumber(arg: Any?): Double? {
        val numericValue = when (arg) {
            is Number -> arg.toDouble()
            is String -> arg.trim().toDoubleOrNull()
            else -> null
        }

        if (numericValue == null || numericValue.isNaN() || numericValue.isInfinite()) {
            return null
        }
        return numericValue
    }

    /**
     * Each argument is keyed by its class name and a value key, so Int 5 and Long 5 count as
     * different states. Values without a simple text form are keyed by identity, so two distinct
     * objects are always different states.
     */
    private fun buildArgsStateKey(args: List<Any?>): List<Pair<String, String>> = args.map { arg ->
        if (arg == null) {
            "null" to "null"
        } else {
            val valueKey = when (arg) {
                is String -> "string:${compactStateValue(arg)}"
                is Number, is Boolean, is Char -> "value:${compactStateValue(arg.toString())}"
                is Enum<*> -> "enum:${arg.name}"
                else -> "identity:${System.identityHashCode(arg)}"
            }
            arg.javaClass.name to valueKey
        }
    }

    /**
     * Strings up to 64 characters are kept whole; a 65-character string becomes "len=65,hash=…" so
     * keys stay short.
     */
    private fun compactStateValue(value: String): String {
        return if (value.length <= 64) {
            value
        } else {
            "len=${value.length},hash=${value.hashCode()}"
        }
    }

    /**
     * Scans public methods, inherited ones included, for the first with a matching name, a
     * matching parameter count and every argument compatible. When several overloads fit, the
     * winner follows the order Class.getMethods returns, which Java does not specify.
     */
    private fun findCompatibleMethod(
        clazz: Class<*>,
        methodName: String,
        args: List<Any?>
    ): Method? {
        return clazz.methods.firstOrNull { method ->
            if (method.name != methodName || method.parameterTypes.size != args.size) {
                false
            } else {
                args.indices.all { index ->
                    val paramType = method.parameterTypes[index]
                    val argType = args[index]?.javaClass
                    isCompatibleType(paramType, argType)
                }
            }
        }
    }

    private fun isCompatibleType(paramType: Class<*>, argType: Class<*>?): Boolean {
        // A null argument fits any reference parameter but no primitive one, since a primitive
        // cannot receive null.
        if (argType == null) return !paramType.isPrimitive
        if (paramType.isAssignableFrom(argType)) return true

        if (paramType.isEnum && argType == String::class.java) return true
        // Any numeric argument fits any numeric parameter, so a Double from the page can match an
        // int parameter; convertToTargetType then narrows it.
        if (isNumericType(paramType) && isNumericType(argType)) return true

        // Reached, for example, by a boxed Boolean against a primitive boolean parameter, because
        // isAssignableFrom does not unbox.
        if (paramType.isPrimitive) {
            return when (paramType) {
                Int::class.javaPrimitiveType -> argType == Int::class.javaPrimitiveType || argType == Int::class.javaObjectType
                Long::class.javaPrimitiveType -> argType == Long::class.javaPrimitiveType || argType == Long::class.javaObjectType
                Boolean::class.javaPrimitiveType -> argType == Boolean::class.javaPrimitiveType || argType == Boolean::class.javaObjectType
                Float::class.javaPrimitiveType -> argType == Float::class.javaPrimitiveType || argType == Float::class.javaObjectType
                Double::class.javaPrimitiveType -> argType == Double::class.javaPrimitiveType || argType == Double::class.javaObjectType
                else -> false
            }
        } else {
            return paramType == Int::class.javaObjectType &&
                (argType == Long::class.javaPrimitiveType || argType == Long::class.javaObjectType)
        }
    }

    /**
     * An exact constant name wins over a case-insensitive match; a class with no enum constants
     * gives null.
     */
    private fun parseEnumValue(enumType: Class<*>, value: String): Any? {
        val enumConstants = enumType.enumConstants ?: return null

        enumConstants.firstOrNull { (it as Enum<*>).name == value }?.let { return it }
        return enumConstants.firstOrNull { (it as Enum<*>).name.equals(value, ignoreCase = true) }
    }

    /**
     * Counts the six numeric kinds in primitive and boxed form; other Number subclasses are not
     * treated as numeric.
     */
    private fun isNumericType(clazz: Class<*>): Boolean = listOf<Class<*>?>(
        Int::class.javaPrimitiveType, Int::class.javaObjectType,
        Long::class.javaPrimitiveType, Long::class.javaObjectType,
        Float::class.javaPrimitiveType, Float::class.javaObjectType,
        Double::class.javaPrimitiveType, Double::class.javaObjectType,
        Short::class.javaPrimitiveType, Short::class.javaObjectType,
        Byte::class.javaPrimitiveType, Byte::class.javaObjectType
    ).contains(clazz)

    // ==================== RTDE 订阅 ====================

    /**
     * 添加 RTDE topic 回调订阅
     */
    fun addRtdeTopicCallback(robotIndex: Int, topicName: String, frequency: Int): Boolean = try {
        // The proxy registration comes first. If it throws, neither map is touched and false is
        // returned. Adding a topic again replaces its stored callback and frequency.
        val callback = createRtdeCallback(topicName)
        proxy.addRtdeTopicCallback(robotIndex, topicName, callback, frequency, null)
        rtdeCallbacks[topicName] = callback
        rtdeTopicFrequencies[topicName] = frequency
        Logger.i(
            TAG,
            "RTDE subscription added, topic=$topicName, robotIndex=$robotIndex, frequency=$frequency"
        )
        true
    } catch (e: Exception) {
        Logger.e(TAG, "Failed to add RTDE callback for $topicName", e)
        false
    }

    /**
     * 批量添加 RTDE topic 回调订阅
     */
    fun batchAddRtdeTopicCallbacks(robotIndex: Int, topicNames: List<String>, frequency: Int): Boolean = try {
        // Duplicate names are removed before registration, so callbacks[index] belongs to
        // distinctTopics[index]. All topics in the batch share one frequency, and nothing is
        // recorded when the proxy call throws.
        val distinctTopics = topicNames.distinct()
        val callbacks = distinctTopics.map { createRtdeCallback(it) }
        proxy.batchAddRtdeTopicCallbacks(robotIndex, ArrayList(distinctTopics), callbacks, frequency, ArrayList())
        distinctTopics.forEachIndexed { index, topic ->
            rtdeCallbacks[topic] = callbacks[index]
            rtdeTopicFrequencies[topic] = frequency
        }
        Logger.i(
            TAG,
            "RTDE subscriptions added, topics=$distinctTopics, robotIndex=$robotIndex, frequency=$frequency"
        )
        true
    } catch (e: Exception) {
        Logger.e(TAG, "Failed to batch add RTDE callbacks", e)
        false
    }

    /**
     * Each callback captures its topic name, so the SDK's parameters are routed to the right topic
     * without a lookup.
     */
    private fun createRtdeCallback(topicName: String): Consumer<Any?> = Consumer<Any?> { params ->
        dispatchRtdeToWeb(
            topicName,
            params,
            preserveAllMessages = false
        )
    }

    /**
     * 移除本地记录的 RTDE topic 回调
     */
    fun removeRtdeTopicCallback(topicName: String) {
        // The health record goes too, so periodic logs stop listing the topic. A later message for
        // it, if one still arrives, recreates the record through computeIfAbsent.
        rtdeCallbacks.remove(topicName)
        rtdeTopicFrequencies.remove(topicName)
        rtdeTopicHealth.remove(topicName)
    }

    fun clearAllRtdeCallbacks() {
        // Clears the local maps and the bridge's queued messages; no proxy call is made here.
        rtdeCallbacks.clear()
        rtdeTopicFrequencies.clear()
        rtdeTopicHealth.clear()
        JsBridgeManager.clearPendingRtdeMessages()
    }

    // ==================== SDK 连接生命周期 ====================

    fun setSdkConnectStateCallback(callback: SdkConnectStateCallback?) {
        // Replaces any previous listener, and null removes it. In the flows shown it is called
        // from scope coroutines on Dispatchers.IO, not the main thread.
        sdkConnectStateCallback = callback
    }

    fun isSdkConnected(): Boolean = currentSdkConnectionSnapshot.connected

    fun getSdkConnectionSnapshot(): SdkConnectionSnapshot = currentSdkConnectionSnapshot

    fun connectSdk(
        host: String,
        rpcPort: Int = 9012,
        rtdePort: Int = 9013,
        scriptPort: Int = 30003,
        username: String = "aubo_studio_app",
        password: String = "YOUR_SDK_PASSWORD",
        lastRobotIndex: Int
    ) {
        // A session already up ends first; its end schedules the connect with the settings below.
        if (sdkConnected) disconnectSdk()
        // These are stored before manualDisconnect is cleared, so the reconnect job never sees the
        // flag cleared together with the previous host.
        savedHost = host
        savedRpcPort = rpcPort
        savedRtdePort = rtdePort
        savedScriptPort = scriptPort
        savedUsername = username
        savedPassword = password
        savedLastRobotIndex = lastRobotIndex
        manualDisconnect = false
        // Stops any running reconnect job or poll, so the immediate scheduleReconnect below starts
        // a fresh job with the new settings.
        cancelReconnectJob()
        stopConnectPolling()
        scheduleReconnect(immediate = true)
    }

    /**
     * Runs connect, login, robot-name check and robot selection in that order under the mutex, and
     * stops at the first failure after reporting disconnected. That report does not start a second
     * reconnect while the calling reconnect job is still active. A timeout from any five-second
     * future wait lands in the Exception branch. After each blocking call, ensureActive lets a
     * cancelled job stop before the next step.
     */
    private suspend fun executeConnectSdk() {
        sdkConnectionMutex.withLock {
            // Returns silently when disconnectSdk has cleared the host, the user disconnected, or
            // another path already connected.
            val host = savedHost ?: return
            if (manualDisconnect) return
            if (sdkConnected) return

            try {
                val stepStartAt = SystemClock.elapsedRealtime()
                Logger.i(
                    TAG,
                    "Start connecting SDK, host=$host, rpcPort=$savedRpcPort, rtdePort=$savedRtdePort, scriptPort=$savedScriptPort"
                )
                // An older poll job is cancelled so it cannot report on the session being
                // replaced.
                stopConnectPolling()
                val connectResult = proxy.connectServer(host, savedRpcPort, savedRtdePort, savedScriptPort)
                    .get(5, TimeUnit.SECONDS) as Boolean
                currentCoroutineContext().ensureActive()
                if (!connectResult) {
                    Logger.e(TAG, "connectServer failed")
                    updateSdkConnectState(false)
                    return
                }
                val connectElapsedMs = SystemClock.elapsedRealtime() - stepStartAt
                Logger.i(TAG, "connectServer succeeded, elapsedMs=$connectElapsedMs")

                val loginResult = proxy.login(savedUsername, savedPassword)
                    .get(5, TimeUnit.SECONDS) as Boolean
                currentCoroutineContext().ensureActive()
                val loginElapsedMs = SystemClock.elapsedRealtime() - stepStartAt
                Logger.i(TAG, "login result: $loginResult, elapsedMs=$loginElapsedMs")
                if (!loginResult) {
                    Logger.e(TAG, "login failed")
                    updateSdkConnectState(false)
                    return
                }

                val robotNames = ensureRobotNamesReady()
                currentCoroutineContext().ensureActive()
                if (robotNames.isEmpty()) {
                    Logger.e(TAG, "Robot name list is empty, SDK has not fully recovered yet")
                    updateSdkConnectState(false)
                    return
                }

                // A saved index beyond the list is clamped: index 3 with two robots selects 1, and
                // a negative index selects 0.
                val targetRobotIndex = savedLastRobotIndex.coerceIn(0, robotNames.lastIndex)
                val selectResult = proxy.selectRobot(targetRobotIndex)
                currentCoroutineContext().ensureActive()
                // Only 0 counts as a successful selection here.
                if (selectResult != 0) {
                    Logger.e(TAG, "selectRobot failed, result=$selectResult, targetRobotIndex=$targetRobotIndex")
                    updateSdkConnectState(false)
                    return
                }
                savedLastRobotIndex = targetRobotIndex
                val selectElapsedMs = SystemClock.elapsedRealtime() - stepStartAt
                Logger.i(TAG, "selectRobot succeeded, lastRobotIndex=$savedLastRobotIndex, elapsedMs=$selectElapsedMs")
                // State turns true before polling starts; the new poll coroutine waits on the
                // mutex until this block returns.
                updateSdkConnectState(true)
                startConnectPolling()
            } catch (e: CancellationException) {
                Logger.i(TAG, "SDK connect task canceled")
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to connect SDK", e)
                updateSdkConnectState(false)
            }
        }
    }

    /**
     * Uses the cached names when the proxy has them; an empty list or a throwing read triggers
     * exactly one more login and one more read. A failed retry login, or a list that is still
     * empty, gives an empty list, and a login timeout propagates to executeConnectSdk's catch.
     */
    private suspend fun ensureRobotNamesReady(): List<String> {
        val cachedRobotNames = try {
            proxy.robotNames
        } catch (e: Exception) {
            emptyList()
        }
        if (cachedRobotNames.isNotEmpty()) {
            return cachedRobotNames
        }

        Logger.w(TAG, "Robot name list is empty, retry login once to refresh the cache")
        val retryLoginResult = proxy.login(savedUsername, savedPassword)
            .get(5, TimeUnit.SECONDS) as Boolean
        currentCoroutineContext().ensureActive()
        if (!retryLoginResult) {
            return emptyList()
        }

        return try {
            proxy.robotNames
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The flags and host are cleared synchronously, so the reconnect loop and polling stop at
     * their next check. The server disconnect runs later under the mutex, after any in-flight
     * connect or poll. Either way the state ends false, and manualDisconnect keeps that from
     * scheduling a reconnect.
     */
    fun disconnectSdk() {
        manualDisconnect = true
        cancelReconnectJob()
        stopConnectPolling()
        savedHost = null
        scope.launch {
            sdkConnectionMutex.withLock {
                try {
                    proxy.disConnectFromServer().get(5, TimeUnit.SECONDS)
                    Logger.i(TAG, "SDK disconnected successfully")
                    updateSdkConnectState(false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.e(TAG, "Failed to disconnect SDK", e)
                    updateSdkConnectState(false)
                }
            }
        }
    }

    private suspend fun findUnavailableSdkPorts(host: String, ports: List<Int>): List<Int> = coroutineScope {
        ports.map { port ->
            async(Dispatchers.IO) { port to isTcpPortReachable(host, port) }
        }.awaitAll()
            .filterNot { (_, reachable) -> reachable }
            .map { (port, _) -> port }
    }

    /**
     * Returns the ports that did not accept a connection, in input order; an empty list means
     * every port answered.
     */
    private suspend fun unavailablePortsOf(
        manager: AuboSdkBridgeManager,
        ports: List<Int>,
        host: String
    ): List<Int> = coroutineScope {
        // Probes all ports concurrently; awaitAll keeps input order, so equal outages compare equal.
        val checks = ports.map { port ->
            async(Dispatchers.IO) { port to manager.isTcpPortReachable(host, port) }
        }
        checks.awaitAll().filterNot { it.second }.map { it.first }
    }

    /**
     * A plain TCP connect with a 500 ms timeout, closed right away. Refusal, timeout, unknown host
     * and any other exception all count as unreachable.
     */
    private fun isTcpPortReachable(host: String, port: Int): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), SDK_PORT_CONNECT_TIMEOUT_MS)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replaces any earlier poll. Each round holds the mutex only for hasConnect(3000), waited on
     * for at most 3500 ms, then sleeps one interval. The first false result, or any exception such
     * as a timeout, reports disconnected and ends the poll; updateSdkConnectState then schedules
     * the reconnect.
     */
    private fun startConnectPolling() {
        stopConnectPolling()
        connectPollingJob = scope.launch {
            try {
                while (isActive && !manualDisconnect) {
                    val connected = sdkConnectionMutex.withLock {
                        proxy.hasConnect(3000).get(3500, TimeUnit.MILLISECONDS) as Boolean
                    }
                    // A poll cancelled while it was waiting on the mutex or the future stops here
                    // instead of publishing a stale state.
                    ensureActive()
                    updateSdkConnectState(connected)
                    if (!connected) {
                        Logger.i(TAG, "Polling detected SDK disconnected")
                        return@launch
                    }
                    delay(SDK_PORT_CHECK_INTERVAL_MS)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.e(TAG, "Polling SDK connection state failed", e)
                updateSdkConnectState(false)
            }
        }
    }

    /**
     * Pads each round out to one interval measured from its start. A probe that took 500 ms waits
     * another 500, while a round with a seven-second connect attempt continues at once.
     */
    private suspend fun waitForNextPortCheck(startedAtNs: Long) {
        val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNs)
        val delayMs = (SDK_PORT_CHECK_INTERVAL_MS - elapsedMs).coerceAtLeast(0L)
        if (delayMs > 0L) {
            delay(delayMs)
        }
    }

    private fun stopConnectPolling() {
        // Only cancels; a poll blocked in a future wait notices at its next check of cancellation.
        connectPollingJob?.cancel()
        connectPollingJob = null
    }

    private fun cancelReconnectJob() {
        // The same lock as scheduleReconnect, so a cancel and a new launch cannot interleave.
        synchronized(reconnectJobLock) {
            reconnectJob?.cancel()
            reconnectJob = null
        }
    }

    /**
     * Guards reconnectJob only. It is separate from the monitor updateSdkConnectState uses and
     * from the connection mutex.
     */
    private val reconnectJobLock = Any()
    private var reconnectJob: Job? = null

    /**
     * Body of the reconnect job: each pass probes the three saved ports and, if all answer, makes
     * one connect attempt, with at most one pass per interval.
     */
    private suspend fun CoroutineScope.scheduleReconnectLoop(manager: AuboSdkBridgeManager, immediate: Boolean) {
        // A non-immediate reconnect waits one second before the first port check.
        val delayMs = if (immediate) 0L else 1000L
        if (delayMs > 0L) {
            Logger.i(
                TAG,
                "Prepare SDK reconnect, delay=${delayMs}ms"
            )
            delay(delayMs)
        }
        // Null before the first round, so ports found down in the first round are always logged.
        var lastUnavailablePorts: List<Int>? = null
        // Stops silently once cancelled, manually disconnected, without a host or already connected
        while (isActive && !manager.manualDisconnect && manager.savedHost != null && !manager.sdkConnected) {
            // Gives a non-null local; a host cleared since the loop check ends the loop.
            val host = manager.savedHost ?: return
            val requiredPorts = listOf(
                manager.savedRpcPort,
                manager.savedRtdePort,
                manager.savedScriptPort
            )
            val intervalStartAt = System.nanoTime()
            val unavailablePorts = unavailablePortsOf(manager, requiredPorts, host)
            // Cancellation during the probe stops here, before any logging or waiting.
            currentCoroutineContext().ensureActive()
            if (unavailablePorts.isNotEmpty()) {
                // Logs only when the unavailable set changes, not every interval.
                if (unavailablePorts != lastUnavailablePorts) {
                    Logger.i(
                        TAG,
                        "SDK ports not ready, host=$host, unavailablePorts=$unavailablePorts"
                    )
                }
                lastUnavailablePorts = unavailablePorts
                manager.waitForNextPortCheck(intervalStartAt)
                continue
            }

            // Announces readiness only after a round that found ports down.
            if (!lastUnavailablePorts.isNullOrEmpty()) {
                Logger.i(
                    TAG,
                    "All SDK ports are ready, start reconnecting, host=$host"
                )
            }
            lastUnavailablePorts = emptyList()
            Logger.i(
                TAG,
                "Execute SDK reconnect"
            )
            // After a failed connect, probing restarts once the interval is over, as after ports
            // found down.
            manager.executeConnectSdk()
            // updateSdkConnectState(true) inside the connect has already cancelled this job
            // through cancelReconnectJob; this return ends it before any further suspension.
            if (manager.sdkConnected) {
                Logger.i(
                    TAG,
                    "SDK reconnected successfully, stop reconnect job"
                )
                return
            }
            // After a failed connect the report of disconnection saw this job still active, so no
            // second job was started and this loop retries by itself.
            manager.waitForNextPortCheck(intervalStartAt)
        }
    }

    /**
     * Does nothing after a manual disconnect or without a host. A still-active job is kept, and
     * its original immediate setting stays in force; a finished or cancelled job is replaced.
     */
    private fun scheduleReconnect(immediate: Boolean) {
        synchronized(reconnectJobLock) {
            if (manualDisconnect || savedHost == null) return
            reconnectJob?.let {
                if (it.isActive) {
                    Logger.i(TAG, "Reconnect job already exists, skip duplicate creation")
                    return@synchronized
                }
            }
            reconnectJob = scope.launch {
                scheduleReconnectLoop(this@AuboSdkBridgeManager, immediate)
            }
        }
    }

    /**
     * The snapshot is swapped under this instance's monitor, while the listener, the health log
     * and reconnect handling run outside it. Example: (false, 2) plus true gives (true, 3); a
     * repeated true keeps 3; a drop gives (false, 3).
     */
    private fun updateSdkConnectState(connected: Boolean) {
        val previousConnected: Boolean
        val updatedSnapshot: SdkConnectionSnapshot
        synchronized(this) {
            previousConnected = currentSdkConnectionSnapshot.connected
            val nextSessionId = currentSdkConnectionSnapshot.sessionId + if (connected && !previousConnected) 1L else 0L
            updatedSnapshot = SdkConnectionSnapshot(
                connected = connected,
                sessionId = nextSessionId
            )
            currentSdkConnectionSnapshot = updatedSnapshot
        }

        if (previousConnected != connected) {
            Logger.i(TAG, "SDK connection state changed: $connected, sdkSessionId=${updatedSnapshot.sessionId}")
            sdkConnectStateCallback?.onConnectStateChanged(connected)
            // The health line is logged in a coroutine, so the caller is not held up by building
            // it.
            scope.launch {
                logRtdeHealth("connection_changed_$connected")
            }
        }

        // Being connected ends any reconnect job, including the one that made this call.
        if (connected) {
            cancelReconnectJob()
            return
        }

        // Skipped after a manual disconnect, when the host is cleared, or while a reconnect job is
        // already running.
        if (!manualDisconnect && savedHost != null && !isReconnectJobActive()) {
            Logger.i(TAG, "SDK disconnected, schedule reconnect")
            scheduleReconnect(immediate = true)
        }
    }

    private fun isReconnectJobActive(): Boolean = synchronized(reconnectJobLock) {
        reconnectJob?.isActive == true
    }

    /**
     * Types the SDK's type-error messages are mapped to; each selects one normalize function.
     */
    private enum class RpcObjectExpectedType {
        INTEGER,
        BOOLEAN,
        STRING,
        FLOATING
    }

    /**
     * Called only on a change of the connected flag, never for a repeated state.
     */
    interface SdkConnectStateCallback {
        fun onConnectStateChanged(connected: Boolean)
    }

    companion object {
        private const val TAG = "AuboSdkBridgeManager"
        /**
         * Shared by the port-probe rhythm and the pause between polls.
         */
        private const val SDK_PORT_CHECK_INTERVAL_MS = 1000L
        /**
         * Per-port timeout for the TCP probe in milliseconds; the ports are probed concurrently,
         * so a round with ports down takes about this long.
         */
        private const val SDK_PORT_CONNECT_TIMEOUT_MS = 500
        /**
         * Tolerance for accepting a double as a whole number in normalizeIntegralDouble.
         */
        private const val INTEGRAL_NUMBER_EPSILON = 1e-9
        /**
         * Each pattern wraps this in its own outer group, so group 1 holds the whole phrase, with
         * "unsigned " included when present.
         */
        private const val RPC_EXPECTED_TYPE_PART =
            """(unsigned\s+)?(integer|int|long|short|byte|boolean|bool|string|str|float|double|number)"""
        private const val RTDE_HEALTH_LOG_INTERVAL_MS = 60_000L

        @Volatile
        private var instance: AuboSdkBridgeManager? = null
        /**
         * These regexes run on text captured from lowercased messages, so they need only lowercase
         * words; word boundaries stop "int" from matching inside "point".
         */
        private val RPC_INTEGER_TYPE_REGEX = Regex(
            """\b(?:unsigned\s+)?(?:integer|int|long|short|byte)\b"""
        )
        private val RPC_BOOLEAN_TYPE_REGEX = Regex("""\b(?:boolean|bool)\b""")
        private val RPC_STRING_TYPE_REGEX = Regex("""\b(?:string|str)\b""")
        private val RPC_FLOATING_TYPE_REGEX = Regex("""\b(?:float|double|number)\b""")
        /**
         * Accepts three phrasings: "must be X but is", "expected X got/actual/found" and "expect X
         * got/actual/found". An optional comma or semicolon and "but" may come between the type
         * and the following word.
         */
        private val RPC_EXPECTED_TYPE_PATTERNS = listOf(
            Regex("""\bmust\s+be\s+($RPC_EXPECTED_TYPE_PART)\b\s*(?:,|;)?\s*but\s+is\b"""),
            Regex("""\bexpected\s+($RPC_EXPECTED_TYPE_PART)\b\s*(?:,|;)?\s*(?:but\s+)?(?:got|actual|found)\b"""),
            Regex("""\bexpect\s+($RPC_EXPECTED_TYPE_PART)\b\s*(?:,|;)?\s*(?:but\s+)?(?:got|actual|found)\b""")
        )

        /**
         * Double-checked creation on the volatile field: the first caller builds the instance
         * inside the lock, and later callers return it without locking.
         */
        fun getInstance(): AuboSdkBridgeManager = instance ?: synchronized(this) {
            instance ?: AuboSdkBridgeManager().also { instance = it }
        }
    }
}
