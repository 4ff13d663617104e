package cn.galritra.ui.activity

import android.content.Intent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import cn.galritra.auboweb.AuboWeb
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.enum_.ActivityLifecycleState
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.util.DownloadManager
import cn.galritra.util.WifiStateManager
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceWakeManager
import com.hjq.permissions.XXPermissions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus

/**
 * 机器人主页面 Activity，嵌入 WebView 页面。
 */
class RobotMainActivity :
    BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>(ActivityRobotMainBinding::inflate) {

    private var auboWeb: AuboWeb? = null

    @Volatile
    private var delayTime: Long? = null

    private var currentCloseCode: Int? = null

    lateinit var mWebView: WebView

    /** WebView 使用的 WebChromeClient。 */
    lateinit var mWebChromeClient: AuboWebChromeCLient

    private var voiceWakeManager: VoiceWakeManager? = null
    private var pageInForeground = false

    /** 旧版软键盘显隐布局监听器，在 [onDestroy] 中移除。 */
    private var legacyImeLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private val legacyImeCloseCheckRunnable: Runnable
    private val restoreSystemUiRunnable: Runnable

    /** 每次切换 RTDE 桥接状态时递增，只让最新一次请求生效。 */
    @Volatile
    private var rtdeBridgeLifecycleGeneration = 0
    private val rtdeBridgeLifecycleMutex = Mutex()

    /** 每次投递 WebView 生命周期同步时递增，只让最新一次投递生效。 */
    @Volatile
    private var webLifecycleGeneration = 0

    companion object {
        @Volatile
        private var running = false
        fun isRunning(): Boolean = running
    }

    /**
     * Keeps only the file name after the last '/' or '\', then trims it. For example,
     * "dl/sub\\App.APK " becomes "App.APK". Returns null for null input or a name not ending in
     * ".apk" (case ignored).
     */
    private fun normalizeApkName(apkName: String?): String? {
        return apkName
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()
            ?.takeIf { it.endsWith(".apk", ignoreCase = true) }
    }

    fun exitAPP() {
        returnToSearchDevice()
    }

    @Volatile
    private var returningToSearchDevice = false

    private fun returnToSearchDevice() {
        // Guards against re-entry, so connections are cleaned up and SearchDeviceActivity is
        // started only once per instance.
        if (returningToSearchDevice) return
        returningToSearchDevice = true
        cleanUpConnections()
        val intent = Intent(this, SearchDeviceActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing SearchDeviceActivity to the front,
            // finishing any activities above it, instead of stacking a new copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(intent)
        // Passing 0 and 0 disables the transition animation for this switch.
        overridePendingTransition(0, 0)
        super.finish()
    }

    /**
     * 关闭后端 WebSocket 连接并可选地解除事件回调。
     * @param detachCallback true 时摘除连接状态监听器
     */
    private fun closeBackendSocket(detachCallback: Boolean = false) {
        Logger.i("RobotMainActivity", "关闭后端WebSocket连接, detachCallback=$detachCallback")
        // Detaching first keeps the state listener from reacting to this deliberate close.
        if (detachCallback) {
            WebSocketPingPong.setWebSocketConnectStateCallback(null)
        }
        WebSocketPingPong.close()
        currentCloseCode = 4002
        delayTime = null
    }

    fun download(downloadInfo: AuboBridgeData.DownloadInfo, requestId: String) {
        DownloadManager.get().downloadToExternalStorage(
            this,
            requestId,
            downloadInfo.url,
            "",
            downloadInfo.timestamp,
            downloadInfo.path,
            downloadInfo.httpMethod,
            downloadInfo.outputName,
            downloadInfo.destinationUri,
            object : DownloadManager.OnDownloadListener {
                override fun onStart(total: Long, timestamp: String, outputFileName: String) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        // Status codes sent to the web callback are 1 on start, 2 while
                        // downloading, 3 on success and 4 on failure.
                        status = 1
                        this.total = total
                        this.timestamp = timestamp
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, timestamp)
                }

                override fun onDownloading(
                    progress: Int,
                    download: Long,
                    total: Long,
                    timestamp: String,
                    outputFileName: String,
                ) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = 2
                        this.total = total
                        this.download = download
                        this.timestamp = timestamp
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, timestamp)
                }

                override fun onDownloadSuccess(
                    sum: Long,
                    total: Long,
                    timestamp: String,
                    downloadFilePath: String,
                    outputFileName: String,
                ) {
                    val data = AuboBridgeData.DownloadStatus().apply {
                        status = 3
                        this.total = total
                        this.download = sum
                        this.timestamp = timestamp
                        // 以实际落盘的文件名为准，为空时回退到请求的文件名
                        this.outputFileName = File(downloadFilePath).name.ifBlank { outputFileName }
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, timestamp)
                }

                override fun onDownloadFailed(
                    timestamp: String,
                    error: Throwable,
                    outputFileName: String,
                ) {
                    // Falls back to fixed text when the throwable has no message.
                    val errorText = error.message ?: "Download failed"
                    Logger.e(
                        "RobotMainActivity",
                        "Download failed, requestId=$requestId, outputFileName=$outputFileName, error=$errorText",
                        error,
                    )
                    val data = AuboBridgeData.DownloadStatus().apply {
                        // A failure event carries no total or downloaded byte count.
                        status = 4
                        this.timestamp = timestamp
                        this.outputFileName = outputFileName
                    }
                    postOrBufferEvent(downloadInfo.callbackName, data, timestamp)
                }
            }
        )
    }

    /**
     * 初始化 WiFi 状态管理器并注册网络状态监听器。
     */
    private fun registerWifiStateManager() {
        Logger.i("registerWifiStateManager")
        // 初始化 WiFi 状态管理器
        WifiStateManager.init(this)
        WifiStateManager.setWifiStateReceiver(WifiStateReceiverAdapter())
    }

    override fun onStop() {
        super.onStop()
        auboWeb?.webLifeCycle?.onPause()
        if (::mWebView.isInitialized) {
            mWebView.onPause()
            // webview暂停所有的JS和网络请求
            mWebView.pauseTimers()
            // 告知 Web 侧 Activity 已进入后台
            JsBridgeManager.sendEvent(mWebView, BridgeMethod.WEB_ACTIVITY_STATE.methodName, AuboBridgeData.WebActivityLifecycleState("STOPPED"))
        }
        // The WebView was paused directly above. This also queues the same pause on the WebView's
        // thread, and that queued pause is cancelled if a resume is posted afterwards.
        postWebLifecyclePaused()
    }

    override fun onPause() {
        super.onPause()
        // Pending system UI and IME checks are dropped so they do not run while the page is in the
        // background.
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        window.decorView.removeCallbacks(legacyImeCloseCheckRunnable)
        pageInForeground = false
        getNetworkDiagnosticManager().setForeground(false)
        getVoiceAudioArbitrator().pageInForeground = false
        setRtdeJsBridgeEnabledAsync(false)
    }

    override fun onResume() {
        super.onResume()
        auboWeb?.webLifeCycle?.onResume()
        pageInForeground = true
        getNetworkDiagnosticManager().setForeground(true)
        // The WebView is lateinit. Lifecycle callbacks can arrive before it is assigned, so each
        // use checks first.
        if (::mWebView.isInitialized) {
            mWebView.onResume()
            // webview恢复所有的JS和网络请求
            mWebView.resumeTimers()
            // 告知 Web 侧 Activity 已恢复前台
            JsBridgeManager.sendEvent(mWebView, BridgeMethod.WEB_ACTIVITY_STATE.methodName, AuboBridgeData.WebActivityLifecycleState("RESUMED"))
        }
        pageInForeground = true
        getVoiceAudioArbitrator().pageInForeground = true
        setRtdeJsBridgeEnabledAsync(true)
        postWebLifecycleResumed()
    }

    /**
     * Pause and resume can arrive in quick succession, so each call takes a new generation number.
     * The work runs on Dispatchers.Default under the mutex, and a request applies only if no newer
     * call has arrived by the time it gets the lock. For example, with pause as generation 5 and
     * resume as 6, a queued pause finds 6 and does nothing, so the bridge ends up enabled.
     */
    private fun setRtdeJsBridgeEnabledAsync(enabled: Boolean) {
        val generation = ++rtdeBridgeLifecycleGeneration
        lifecycleScope.launch(Dispatchers.Default) {
            rtdeBridgeLifecycleMutex.withLock {
                if (generation == rtdeBridgeLifecycleGeneration) {
                    AuboSdkBridgeManager.getInstance().setRtdeJsBridgeEnabled(enabled)
                }
            }
        }
    }

    private fun postWebLifecyclePaused() {
        val webView = getReadyWebView() ?: return
        // A newer pause or resume post bumps the counter. This queued block then returns without
        // acting, so a stale pause cannot run after a resume.
        val generation = ++webLifecycleGeneration
        webView.post {
            if (generation != webLifecycleGeneration) return@post
            try {
                auboWeb?.webLifeCycle?.onPause()
                webView.onPause()
                webView.pauseTimers()
                sendWebActivityState(webView, ActivityLifecycleState.STOPPED)
            } catch (throwable: Throwable) {
                Logger.e("RobotMainActivity", "WebView pause lifecycle failed", throwable)
            }
        }
    }

    private fun postWebLifecycleResumed() {
        val webView = getReadyWebView() ?: return
        val generation = ++webLifecycleGeneration
        webView.post {
            if (generation != webLifecycleGeneration) return@post
            try {
                auboWeb?.webLifeCycle?.onResume()
                webView.onResume()
                webView.resumeTimers()
                sendWebActivityState(webView, ActivityLifecycleState.RESUMED)
                // Pending events are flushed only after timers resume and RESUMED is sent, so the
                // page can run JS and already knows it is in the foreground.
                flushPendingConnectStateIfReady(webView)
                flushPendingIfReady(webView)
            } catch (throwable: Throwable) {
                Logger.e("RobotMainActivity", "WebView resume lifecycle failed", throwable)
            }
        }
    }

    private fun getReadyWebView(): WebView? {
        return if (::mWebView.isInitialized) {
            mWebView
        } else {
            Logger.w("RobotMainActivity", "WebView 尚未初始化，跳过生命周期同步")
            null
        }
    }

    private fun sendWebActivityState(webView: WebView, state: ActivityLifecycleState) {
        JsBridgeManager.sendEvent(
            webView,
            BridgeMethod.WEB_ACTIVITY_STATE.methodName,
            AuboBridgeData.WebActivityLifecycleState(state.name)
        )
    }

    override fun onDestroy() {
        // Cleared first so isRunning() reports false during the rest of teardown.
        running = false
        legacyImeLayoutListener?.let { listener ->
            val observer = getMBind().root.viewTreeObserver
            // Removing a listener from a dead ViewTreeObserver throws, so removal is done only
            // while it is alive.
            if (observer.isAlive) {
                observer.removeOnGlobalLayoutListener(listener)
            }
        }
        legacyImeLayoutListener = null
        window.decorView.removeCallbacks(restoreSystemUiRunnable)
        window.decorView.removeCallbacks(legacyImeCloseCheckRunnable)

        // 取消WebChromeClient中待处理的文件选择回调
        if (::mWebChromeClient.isInitialized) {
            mWebChromeClient.cancelPendingFileChooser()
        }
        getVoiceAudioArbitrator().release()
        voiceWakeManager = null
        releaseTextToSpeech()
        cleanUpConnections()
        // Any failure here is ignored so the remaining teardown still runs.
        try {
            EventBus.getDefault().unregister(this)
        } catch (_: Throwable) {}
        WifiStateManager.removeWifiStateReceiver()
        WifiStateManager.release(this)
        getNetworkDiagnosticManager().release()
        if (::mWebView.isInitialized) {
            AuboSdkBridgeManager.getInstance().clearWebView(mWebView)
        }
        // 先从父布局移除 WebView 再销毁
        try {
            if (::mWebView.isInitialized) {
                (mWebView.parent as? android.view.ViewGroup)?.removeView(mWebView)
            }
        } catch (_: Throwable) {}
        // 释放 WebView
        try {
            if (::mWebView.isInitialized) {
                mWebView.apply {
                    // Loading a blank page and then stopping it halts page activity before
                    // destroy() is called, which must come last.
                    loadUrl("about:blank")
                    stopLoading()
                    webChromeClient = null
                    removeAllViews()
                    destroy()
                }
            }
        } catch (_: Throwable) {}
        auboWeb = null
        super.onDestroy()
    }

    private fun requestRecordAudioPermission(onResult: (Boolean) -> Unit) {
        XXPermissions.with(this)
            .permission("android.permission.RECORD_AUDIO")
            .request(RecordAudioPermissionCallback(onResult, this))
    }

    private fun startVoiceWakeListening() {
        // Reuses an existing manager. Otherwise a new one is created and kept in voiceWakeManager,
        // so later calls share it.
        val manager = voiceWakeManager ?: VoiceWakeManager(
            this,
            object : VoiceWakeManager.Listener {
                override fun onWakeWordDetected(score: Float) {
                    // 仅在本页面处于前台、已启用且未被Web音频采集占用的时候触发
                    if (!getVoiceAudioArbitrator().pageInForeground
                        || !getVoiceAudioArbitrator().voiceWakeEnabled
                        || getVoiceAudioArbitrator().webAudioCaptureActive
                        || !::mWebView.isInitialized
                    ) {
                        return
                    }
                    JsBridgeManager.sendEvent(
                        mWebView,
                        BridgeMethod.TOGGLE_COMMAND_DIALOG.methodName,
                        AuboBridgeData.CommandDialogState(true)
                    )
                }

                override fun onScore(score: Float) {
                }

                override fun onError(message: String, error: Throwable?) {
                    Logger.e("RobotMainActivity", message, error)
                }
            }
        ).also { voiceWakeManager = it }

        manager.start()
    }

}
