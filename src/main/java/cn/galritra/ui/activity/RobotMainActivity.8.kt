package cn.galritra.ui.activity

import android.content.Intent
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.RobotNetworkBinder
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceWakeManager
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        private const val TAG = "RobotMainActivity"

        fun isRunning(): Boolean {
            return running
        }

    }

    private val MAX_CACHE = 50
    private val pendingEvents = ArrayDeque<PendingMessage>()
    lateinit var mWebView: WebView
    private var pageInForeground = true
    @Volatile
    private var connectionsCleanedUp = false
    private val restoreSystemUiRunnable = Runnable {
        restoreSystemUiIfImeHidden()
    }
    private var imeVisible = false
    private val legacyImeCloseCheckRunnable = Runnable {
        if (!::mWebView.isInitialized) return@Runnable
        val webView = mWebView
        webView.requestLayout()
        webView.invalidate()
        webView.requestFocus()
        restoreSystemUiIfImeHidden()
        // Once the keyboard is closed, focus moves to the back button unless it already has it.
        if (!imeVisible && !getMBind().btBack.isFocused) {
            getMBind().btBack.requestFocus()
        }
    }
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null
    private var testNetworkRestartJob: Job? = null
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechInitTimeoutRunnable: Runnable? = null
    private var textToSpeechReady = false
    private var voiceWakeManager: VoiceWakeManager? = null
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()

    internal fun stopVoiceWakeListening() {
        voiceWakeManager?.stop()
    }

    private fun speakTextBySystemTts(
        request: AuboBridgeData.TextToSpeechRequest?,
        callback: (AuboBridgeData.TextToSpeechResponse) -> Unit
    ) {
        val text = request?.text?.trim().orEmpty()
        if (text.isEmpty()) {
            callback(AuboBridgeData.TextToSpeechResponse(false, "text 不能为空"))
            return
        }
        ensureTextToSpeech(
            onReady = { tts ->
                tts.setLanguage(resolveTextToSpeechLocale(request?.language))
                val result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, System.currentTimeMillis().toString())
                if (result == TextToSpeech.SUCCESS) {
                    callback(AuboBridgeData.TextToSpeechResponse(true, "ok"))
                } else {
                    callback(AuboBridgeData.TextToSpeechResponse(false, "TTS 播放失败"))
                }
            },
            onFailed = { error ->
                callback(AuboBridgeData.TextToSpeechResponse(false, error))
            }
        )
    }

    private fun ensureTextToSpeech(onReady: (TextToSpeech) -> Unit, onFailed: (String) -> Unit) {
        runOnUiThread {
            val tts = textToSpeech
            if (textToSpeechReady && tts != null) {
                onReady(tts)
                return@runOnUiThread
            }

            // The request is queued before checking the engine. If an engine exists but is not
            // ready yet, initialization is in progress, and its callback will serve this request.
            pendingTextToSpeechRequests.add(PendingTextToSpeechRequest(onReady, onFailed))
            if (textToSpeech != null) {
                return@runOnUiThread
            }

            val installedServices = getInstalledTextToSpeechServices()
            // Logged as "none" when the list is empty. It is embedded in the init failure message
            // to show which engines were present.
            val installedServiceLog = installedServices.ifEmpty { listOf("none") }.joinToString()
            if (installedServices.isEmpty()) {
                failPendingTextToSpeechRequests("当前设备未安装或未启用系统 TTS 引擎")
                return@runOnUiThread
            }
            scheduleTextToSpeechInitTimeout()
            // The init callback can arrive off the UI thread, so it hops back to keep the pending
            // queue and the ready flag touched only on the UI thread.
            textToSpeech = TextToSpeech(applicationContext) { status ->
                runOnUiThread {
                    clearTextToSpeechInitTimeout()
                    if (status == TextToSpeech.SUCCESS) {
                        textToSpeechReady = true
                        // The queue is copied and cleared first, so callbacks that issue new
                        // requests do not modify the list being iterated.
                        val readyRequests = ArrayList(pendingTextToSpeechRequests)
                        pendingTextToSpeechRequests.clear()
                        val tts = textToSpeech
                        // The field is null when a timeout or release reset the engine before this
                        // callback ran. The queued callers are then failed instead of served.
                        if (tts == null) {
                            readyRequests.forEach { it.onFailed("TTS 引擎初始化失败") }
                            return@runOnUiThread
                        }
                        configureTextToSpeechEngine(tts)
                        readyRequests.forEach { it.onReady(tts) }
                    } else {
                        failPendingTextToSpeechRequests("TTS 引擎初始化失败, status=$status, services=$installedServiceLog")
                        resetTextToSpeechEngine()
                    }
                }
            }
        }
    }

    private fun getInstalledTextToSpeechServices(): List<String> {
        return try {
            packageManager.queryIntentServices(
                Intent("android.intent.action.TTS_SERVICE"),
                0
            ).mapNotNull { resolveInfo ->
                val serviceInfo = resolveInfo.serviceInfo
                if (serviceInfo == null) {
                    null
                } else {
                    "${serviceInfo.packageName}/${serviceInfo.name}"
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "查询系统 TTS 服务失败", e)
            emptyList()
        }
    }

    private fun scheduleTextToSpeechInitTimeout() {
        clearTextToSpeechInitTimeout()
        val timeoutRunnable = Runnable {
            // Initialization already succeeded, so the late timeout must not fail requests or shut
            // down a working engine.
            if (textToSpeechReady) {
                return@Runnable
            }
            Logger.e(TAG, "TTS 引擎初始化超时，请检查系统文字转语音引擎是否已安装或启用")
            failPendingTextToSpeechRequests("TTS 引擎初始化超时，请检查系统文字转语音引擎是否已安装或启用")
            resetTextToSpeechEngine()
        }
        textToSpeechInitTimeoutRunnable = timeoutRunnable
        // Initialization gets 5000 ms. After that, queued requests fail and the engine is
        // discarded, so the next request starts a fresh one.
        getTextToSpeechHandler().postDelayed(timeoutRunnable, 5000)
    }

    private fun clearTextToSpeechInitTimeout() {
        textToSpeechInitTimeoutRunnable?.let {
            getTextToSpeechHandler().removeCallbacks(it)
        }
        textToSpeechInitTimeoutRunnable = null
    }

    private fun configureTextToSpeechEngine(tts: TextToSpeech) {
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
    }

    private fun failPendingTextToSpeechRequests(error: String) {
        val requests = ArrayList(pendingTextToSpeechRequests)
        pendingTextToSpeechRequests.clear()
        requests.forEach { it.onFailed(error) }
    }

    private fun releaseTextToSpeech() {
        // Pending callers are failed before the engine is shut down, so each one still receives
        // exactly one response.
        failPendingTextToSpeechRequests("页面已销毁，TTS 请求已取消")
        resetTextToSpeechEngine()
    }

    private fun resetTextToSpeechEngine() {
        clearTextToSpeechInitTimeout()
        textToSpeechReady = false
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        // Clearing the field lets the next request create a new engine instead of reusing a
        // shut-down one.
        textToSpeech = null
    }

    @Suppress("DEPRECATION")
    internal fun resolveTextToSpeechLocale(language: String?): java.util.Locale {
        // Normalization makes separators and case irrelevant. For example, " zh-HK " becomes
        // "zh_hk" and maps to Traditional Chinese, while null or blank falls back to Simplified
        // Chinese.
        val normalizedLanguage = language
            ?.trim()
            ?.replace('-', '_')
            ?.lowercase()
            .orEmpty()
        when (normalizedLanguage) {
            "", "zh", "zh_cn", "zh_hans" -> return java.util.Locale.SIMPLIFIED_CHINESE
            "zh_tw", "zh_hk", "zh_mo", "zh_hant" -> return java.util.Locale.TRADITIONAL_CHINESE
            "en", "en_us" -> return java.util.Locale.US
            "en_gb" -> return java.util.Locale.UK
            "ja", "ja_jp" -> return java.util.Locale.JAPAN
            "ko", "ko_kr" -> return java.util.Locale.KOREA
            "ru", "ru_ru" -> return java.util.Locale("ru", "RU")
        }

        // Unmapped tags are split on '_'. For example, "pt_br" gives Locale("pt", "BR"), and parts
        // after the second are dropped.
        val parts = normalizedLanguage.split('_').filter { it.isNotBlank() }
        return when (parts.size) {
            1 -> java.util.Locale(parts[0])
            else -> java.util.Locale(parts[0], parts[1].uppercase())
        }
    }

    override fun finish() {
        cleanUpConnections()
        super.finish()
    }

    private fun hideSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showNavigationBarForIme() {
        if (isXiaomiImeCompatMode()) {
            return
        }
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.show(WindowInsetsCompat.Type.navigationBars())
    }

    private fun restoreSystemUiIfImeHidden() {
        if (
            isFinishing ||
            isDestroyed ||
            !window.decorView.hasWindowFocus() ||
            isXiaomiImeCompatMode()
        ) {
            return
        }
        if (isLegacyHuaweiImeCompatMode()) {
            // When the padding is not applied, the system bars stay as they are for now.
            if (!applyLegacyHuaweiImePadding(getMBind().root)) {
                return
            }
        }
        if (!imeVisible) {
            hideSystemUI()
        }
    }

    private fun onImeVisibilityChanged(visible: Boolean) {
        // Repeated reports of the same state are ignored, so no restore is rescheduled.
        if (imeVisible == visible) {
            return
        }
        imeVisible = visible
        // A pending restore is cancelled so that a quick show/hide cannot hide the bars while the
        // keyboard is open.
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        if (visible) {
            showNavigationBarForIme()
        } else if (!isXiaomiImeCompatMode()) {
            // The 120 ms delay lets the keyboard finish closing before the system bars are hidden
            // again.
            window.decorView.postDelayed(restoreSystemUiRunnable, 120)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both queued checks are cancelled on every focus change. Only a regained focus schedules
        // a new restore.
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        window.decorView.removeCallbacks(legacyImeCloseCheckRunnable)
        if (!hasFocus) {
            return
        }
        if (isXiaomiImeCompatMode()) {
            return
        }
        if (isLegacyHuaweiImeCompatMode()) {
            applyLegacyHuaweiImePadding(getMBind().root)
        }
        window.decorView.postDelayed(restoreSystemUiRunnable, 120)
    }

    private fun cleanUpConnections() {
        // Repeated calls from finish() and other paths must not disconnect or unbind twice.
        if (connectionsCleanedUp) {
            return
        }
        connectionsCleanedUp = true
        Logger.i(TAG, "清理连接")
        stopConnectStatePush()
        testNetworkRestartJob?.cancel()
        testNetworkRestartJob = null
        pendingLatestConnectState = null
        pendingEvents.clear()
        // Callbacks are detached before the SDK disconnect, so no state change is delivered back
        // into this activity during teardown.
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(null)
        AuboSdkBridgeManager.getInstance().clearAllRtdeCallbacks()
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        closeBackendSocket(true)
        RobotNetworkBinder.unbind(applicationContext)
    }

    // =========================
    // 通用发送：在前台且已附加则直发，否则入缓存
    // =========================
    private fun postOrBuffer(callbackId: String, params: String, timestamp: String, method: String) {
        val parsedParams = parseBufferedResponseParams(params, method)
        // The lateinit check avoids an access exception when events arrive before the WebView is
        // set up.
        val isReady = pageInForeground && ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (isReady) {
            // Posting runs the bridge call on the WebView's thread, whatever thread produced the
            // event.
            mWebView.post {
                JsBridgeManager.sendResponse(mWebView, callbackId, method, parsedParams)
            }
        } else {
            // The cache holds at most 50 entries. The 51st buffered event evicts the oldest one.
            if (pendingEvents.size >= MAX_CACHE) pendingEvents.removeFirst() // 丢弃最旧，保持有界
            pendingEvents.addLast(
                PendingMessage.Response(callbackId, method, parsedParams, timestamp)
            )
        }
    }

    private fun parseBufferedResponseParams(params: String, method: String): Any? {
        val normalized = params.trim()
        // Blank input or the literal "null" (any case) is forwarded as a JSON null.
        if (normalized.isEmpty() || normalized.equals("null", ignoreCase = true)) {
            return null
        }
        return runCatching {
            when {
                normalized.startsWith("{") -> JSONObject(normalized)
                normalized.startsWith("[") -> JSONArray(normalized)
                else -> normalized
            }
        }.getOrElse { error ->
            Logger.e(TAG, "parse buffered response failed, method=$method, error=${error.message}")
            // Malformed JSON such as "{x" is logged and then passed through as the raw string, so
            // the response is never lost.
            normalized
        }
    }
}
