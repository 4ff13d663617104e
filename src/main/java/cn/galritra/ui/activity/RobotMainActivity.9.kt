package cn.galritra.ui.activity

import android.content.res.Configuration
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import cn.galritra.base.BaseActivity
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.util.FrontendLanguageSettings
import cn.galritra.util.LegacyImeLayoutTracker
import cn.galritra.viewmodel.RobotMainViewModel
import java.io.File
import java.util.Locale
import kotlin.collections.ArrayDeque

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        @Volatile
        var isRunning = false
            private set
    }

    //主 WebView 实例
    lateinit var mWebView: WebView

    private var pageInForeground: Boolean = false

    /**
     * 页面未就绪时最多 MAX_CACHE 条，溢出丢队首（FIFO）。
     */
    private val pendingEvents = ArrayDeque<PendingMessage>()

    /** 只保留最新连接态。 */
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null
    private val legacyImeLayoutTracker = LegacyImeLayoutTracker()
    private var legacyImeWindowSize: Triple<Int, Int, Int>? = null
    private var imeVisible = false
    private val MAX_CACHE = BridgeEventCacheSpec.MAX_CACHE

    private data class DirectoryPickerRequest(
        val webView: WebView,
        val id: String,
        val method: String
    )

    /**
     * 可投递时直接发送连接态；否则只记下最新连接态，并清掉队列中旧的连接态事件。
     */
    private fun postOrBufferConnectState(connectStateData: AuboBridgeData.ConnectStateData) {
        /**
         * Delivery needs both the foreground flag and an attached WebView; otherwise only the
         * newest connect state is kept and older queued ones are dropped.
         */
        val attached = ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (pageInForeground && attached) {
            // Cleared so a later flush cannot resend an older buffered state after this newer one.
            pendingLatestConnectState = null
            mWebView.post {
                JsBridgeManager.sendEvent(mWebView, BridgeMethod.CONNECT_STATE_CHANGE.methodName, connectStateData)
            }
        } else {
            pendingLatestConnectState = connectStateData
            removeBufferedConnectStateEvents()
        }
    }

    /**
     * 统一事件投递入口：只有 **pageInForeground 且 WebView 已 attach** 才 `post { send }`；否则入队（关页/未 attach 不 post）。
     */
    private fun postOrBufferEvent(eventName: String, data: Any?, ts: String) {
        val attached = ::mWebView.isInitialized && mWebView.isAttachedToWindow
        if (pageInForeground && attached) {
            mWebView.post {
                JsBridgeManager.sendEvent(mWebView, eventName, data)
            }
        } else {
            // A full queue drops its oldest entry, so at most MAX_CACHE messages are kept and they
            // stay in arrival order.
            if (pendingEvents.size >= MAX_CACHE) pendingEvents.removeFirst()
            pendingEvents.add(PendingMessage.Event(eventName, data, ts))
        }
    }

    // 从队列中移除所有连接态事件，其余消息保持原有顺序
    private fun removeBufferedConnectStateEvents() {
        if (pendingEvents.isEmpty()) return
        val filtered = pendingEvents.filterNot { message ->
            message is PendingMessage.Event &&
                message.eventName == BridgeMethod.CONNECT_STATE_CHANGE.methodName
        }
        // No connect-state events were found, so the queue is left as it is.
        if (filtered.size == pendingEvents.size) return
        pendingEvents.clear()
        filtered.forEach(pendingEvents::add)
    }

    private fun flushPendingIfReady(wv: WebView) {
        // Both mWebView and the passed wv are checked, although sending goes through wv.
        if (!::mWebView.isInitialized ||
            !wv.isAttachedToWindow ||
            pendingEvents.isEmpty()
        ) return
        // 本轮凑一批再 post 发送，再视情况追发下一批（见下）
        val batch = ArrayList<PendingMessage>(10)
        // At most 10 messages go out per post; 25 queued messages go out as 10, 10 and 5, about 16
        // ms apart.
        while (batch.size < 10 && pendingEvents.isNotEmpty()) {
            batch.add(pendingEvents.removeFirst())
        }
        // The batch is already taken off the queue, so it is sent even if the page leaves the
        // foreground before this runs.
        wv.post {
            batch.forEach { dispatchPendingMessage(wv, it) }
            // 若仍有积压，交下一帧继续，避免一次 JS 洪水
            if (pageInForeground && pendingEvents.isNotEmpty()) {
                wv.postDelayed({ flushPendingIfReady(wv) }, 16L)
            }
        }
    }

    private fun dispatchPendingMessage(wv: WebView, msg: PendingMessage) {
        when (msg) {
            is PendingMessage.Response -> {
                JsBridgeManager.sendResponse(wv, msg.id, msg.method, msg.params)
            }
            is PendingMessage.Event -> {
                JsBridgeManager.sendEvent(wv, msg.eventName, msg.data)
            }
        }
    }

    private fun flushPendingConnectStateIfReady(wv: WebView) {
        if (!::mWebView.isInitialized || !wv.isAttachedToWindow) return
        val pending = pendingLatestConnectState ?: return
        // Cleared before posting so repeated flush calls send the buffered state only once.
        pendingLatestConnectState = null
        wv.post {
            JsBridgeManager.sendEvent(wv, BridgeMethod.CONNECT_STATE_CHANGE.methodName, pending)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val latestWindowSize = Triple(
            newConfig.orientation,
            newConfig.screenWidthDp,
            newConfig.screenHeightDp
        )
        // The IME tracker is reset only when orientation or dp size really change, keeping the
        // current IME visibility.
        if (legacyImeWindowSize != latestWindowSize) {
            legacyImeWindowSize = latestWindowSize
            legacyImeLayoutTracker.reset(restoring = imeVisible)
        }

        // The first entry is the primary locale.
        val newLocale = newConfig.locales[0]

        // Only sent when the frontend language follows the system setting.
        if (::mWebView.isInitialized && FrontendLanguageSettings.isFollowSystem(this)) {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.SET_LANGUAGE.methodName,
                AuboBridgeData.LanguageData(
                    language = newLocale.toFrontendLang()
                )
            )
        }
    }

    fun Locale.toFrontendLang(): String = FrontendLanguageSettings.toFrontendLanguage(this)

    override fun supportsAppTestPanel(): Boolean = true

    override fun supportsAppTestStateSimulation(): Boolean = true

    private data class ApkFileCandidate(
        val apkName: String,
        val filePath: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val file: File? = null,
        val uri: Uri? = null
    )

    private data class PendingTextToSpeechRequest(
        val onReady: (TextToSpeech) -> Unit,
        val onFailed: (String?) -> Unit
    )

    /**
     * 待就绪后再投递的消息：响应与普通事件，共用 [pendingEvents] 队列以保证 FIFO。
     */
    sealed class PendingMessage {
        data class Response(
            val id: String,
            val method: String,
            val params: Any?,
            val ts: String
        ) : PendingMessage()

        data class Event(
            val eventName: String,
            val data: Any?,
            val ts: String
        ) : PendingMessage()
    }

}
