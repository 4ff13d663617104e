/*
 * Hosts the robot control page in a WebView and connects it to native features. Page JavaScript
 * calls webToNativeRpcBridge or webToNativeWsBridge through the object registered as auboJsBridge,
 * and each RPC is dispatched by method name; most handlers answer with
 * JsBridgeManager.sendResponse under the caller's id. initView reads the robot IP from the intent
 * and builds the WebView on about:blank. startMainPageOnce then loads the real page and starts the
 * SDK connection, the backend WebSocket and a connect-state push loop that runs about once a
 * second. Responses and events produced while the page is backgrounded or detached wait in a
 * bounded queue (only the newest connect state is kept), and the resume step posted by onResume
 * flushes them. Teardown runs once through cleanUpConnections, which finish, returnToSearchDevice
 * and onDestroy all reach.
 */
package cn.galritra.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import cn.galritra.activity.QRCodeScanActivity
import cn.galritra.api.NetUrl
import cn.galritra.apptest.ConnectionSimulationConfig
import cn.galritra.apptest.ConnectionStateSnapshot
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.R
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.getCurrentActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.baseframe.util.getIpAndTypePreferEthernetTether
import cn.galritra.baseframe.util.getNetworkTypeFromCM
import cn.galritra.config.FrontendPageUrlResolver
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.PingPongCallback
import cn.galritra.connect.RobotNetworkBinder
import cn.galritra.connect.WebSocketConnectStateCallback
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.enum_.ActivityLifecycleState
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkDiagnosticManager
import cn.galritra.network.NetworkMonitorOperationResult
import cn.galritra.ui.widget.WebLayout
import cn.galritra.ui.widget.showSingleButtonDialog
import cn.galritra.util.AuboWebChromeClient
import cn.galritra.util.DownloadManager
import cn.galritra.util.FrontendLanguageSettings
import cn.galritra.util.FrontendThemeSettings
import cn.galritra.util.GsonUtil
import cn.galritra.util.LegacyImeLayoutTracker
import cn.galritra.util.LogStorageUtil
import cn.galritra.util.UsbStorageUtil
import cn.galritra.util.WifiStateManager
import cn.galritra.util.copyFile
import cn.galritra.util.copyTextToClipboard
import cn.galritra.util.pasteTextFromClipboard
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceAudioArbitrator
import cn.galritra.voicewake.VoiceWakeManager
import com.google.gson.JsonElement
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * 机器人主页面 Activity，嵌入 WebView 页面。
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    /**
     * Resolved on first read, using the theme selected at that moment, so a later theme change
     * does not alter the URL for this instance. LazyThreadSafetyMode.NONE adds no locking, so the
     * first read must stay on one thread; startMainPageOnce and initWeb both read it on the UI
     * thread.
     */
    private val mainPageUrl by lazy(LazyThreadSafetyMode.NONE) {
        val selectedTheme = FrontendThemeSettings.getSelectedTheme(this)
        FrontendPageUrlResolver.resolve(
            this,
            FrontendPageUrlResolver.WebConfig(nativeTheme = selectedTheme.code)
        ).also {
            // Logged once, when the URL is first resolved, to show whether a remote frontend or
            // the bundled page is in use.
            Logger.i(
                TAG,
                if (FrontendPageUrlResolver.isUsingRemoteFrontend(this)) {
                    "使用远程前端服务: $it"
                } else {
                    "使用内置前端页面"
                }
            )
        }
    }
    /**
     * Holds the result of the AuboWeb builder. initWeb replaces it on every rebuild, onStop and
     * onResume drive its webLifeCycle, and onDestroy sets it to null.
     */
    private var auboWeb: AuboWeb? = null

    /**
     * Filled from the "commonServerInfo" intent extra. It supplies lastRobotIndex to connectSdk
     * and is returned unchanged for GET_COMMON_SERVER_INFO, so the page may receive null.
     */
    var commonInfoServer: CommonInfo? = null

    /**
     * The order of steps matters. initData must set AUBOSingle.IPAddress before startMainPageOnce,
     * because that leads to startConnections, which reads the IP. The system UI mode is chosen
     * before the WebView is built, so its inset listeners are in place before the first layout.
     * Any exception along the way is logged and the activity finishes.
     */
    override fun initView(savedInstanceState: Bundle?) {
        // Set first, so isRunning() already reports true while the rest of initialization runs.
        // The flag is process-wide, not per instance.
        running = true
        try {
            val configuration = resources.configuration
            // Baseline window shape (orientation, width dp, height dp). onConfigurationChanged
            // compares new values against it to decide whether the IME layout tracker must be
            // reset.
            legacyImeWindowSize = Triple(
                configuration.orientation,
                configuration.screenWidthDp,
                configuration.screenHeightDp
            )
            // 根据设备类型选择不同的系统UI初始化方式
            when {
                // The when takes the first branch that matches. The first vendor check gets
                // root-container IME padding, the API 35+ brand check gets the stable-insets mode,
                // and all other devices get fully hidden system bars.
                isHuaweiOrHonor() -> {
                    // 华为/荣耀系统使用特殊处理
                    initHuaWeiSystemUI()
                }
                // Keeps the navigation bar visible and resizes the window for the keyboard,
                // instead of hiding every bar and padding by hand.
                isXiaomiImeCompatMode() -> {
                    initStableSystemUI()
                }
                else -> {
                    // 其他厂商使用标准处理
                    initSystemUI()
                }
            }
            // Must run before startMainPageOnce (see above). It also decides whether the splash
            // background image is applied.
            initData()
            // Registered before the page exists, so a scan result can arrive at any time
            // afterwards; onScanResultEvent drops it while the WebView is missing. onDestroy
            // unregisters it.
            EventBus.getDefault().register(this)
            // Builds the WebView on about:blank only; the real page is loaded by the next call, so
            // the bridge is registered before any page script runs.
            initWebShell()
            startMainPageOnce()
            registerWifiStateManager()
            // Upload results arrive asynchronously from the view model and are forwarded to the
            // page as responses.
            observeUploadLogResult()
        } catch (e: Exception) {
            Logger.e(TAG, "initView failed", e)
            // Goes through the overridden finish(), so any connection work already started is
            // cleaned up too.
            finish()
        }
    }

    /**
     * Creates the first WebView. Its chrome client forwards audio permission requests, audio
     * capture state and console messages to this activity and the voice arbitrator. Loading only
     * about:blank leaves the choice of the real URL to startMainPageOnce.
     */
    private fun initWebShell() {
        mWebChromeClient = AuboWebChromeClient(
            this,
            WebShellAudioPermissionRequest(this),
            WebShellAudioCaptureStateForwarder(voiceAudioArbitrator),
            WebShellConsoleMessageRecorder(this)
        )
        // A layout size of -1 is MATCH_PARENT, so the web view fills linMainWeb. The builder
        // applies strict security checks, asks before opening other pages and intercepts unknown
        // URL schemes.
        auboWeb = AuboWeb.with(this)
            .setAuboWebParent(mBind.linMainWeb, LinearLayout.LayoutParams(-1, -1))
            .closeIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(safeWebViewClient)
            .setMainFrameErrorView(R.layout.auboweb_error_page, -1)
            .setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAuboWeb()
            .ready()
            .go("about:blank")
        // If the creator yields no WebView, mWebView stays unassigned, and every later
        // isInitialized check skips its WebView work.
        auboWeb?.webCreator?.webView?.let { webView ->
            mWebView = webView
            mWebView.isFocusable = true
            mWebView.isFocusableInTouchMode = true
            // On the API 35+ brand mode (and API 26+, where the call exists), autofill is turned
            // off for the WebView and everything inside it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isXiaomiImeCompatMode()) {
                mWebView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            // Pages may load local files, but a page loaded from a file URL cannot read other
            // files or reach other origins. Mixed HTTP content is always allowed on HTTPS pages.
            mWebView.settings?.apply {
                setAllowFileAccess(true)
                setAllowFileAccessFromFileURLs(false)
                setAllowUniversalAccessFromFileURLs(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
            }
            // Exposes this activity to page JavaScript. jsBridgeAdded keeps this to one
            // registration until a rebuild resets it.
            addJsBridge(webView)
        }
        // 系统返回键交给前端页面处理
        onBackPressedDispatcher.addCallback(this) {
            // The callback always consumes the back key, so the activity never closes on back by
            // itself. The page decides what back means, and back does nothing while there is no
            // WebView.
            if (::mWebView.isInitialized) {
                JsBridgeManager.sendEvent(
                    mWebView, BridgeMethod.ON_NATIVE_BACK.methodName, null
                )
            }
        }
    }

    /**
     * Guarded by mainPageStarted, so the page load and the connection managers start at most once
     * per instance. The flag is set before any work, so a second caller returns at once.
     */
    private fun startMainPageOnce() {
        if (mainPageStarted) {
            return
        }
        mainPageStarted = true
        if (::mWebView.isInitialized) {
            mWebView.loadUrl(mainPageUrl)
        }
        // Started even when no WebView exists; in that case connect-state pushes are skipped until
        // one is assigned.
        initConnectionManagers()
    }

    /**
     * Reused list for the UDP device response; it is cleared and refilled on each
     * GET_DEVICELIST_BY_UDP request.
     */
    private val endDevices: MutableList<AuboBridgeData.DeviceInfoByUDP> = ArrayList()

    var jsPostData: AuboBridgeData.JSPostData? = null
    /** WebView 使用的 WebChromeClient。 */
    lateinit var mWebChromeClient: AuboWebChromeClient
    //主 WebView 实例
    lateinit var mWebView: WebView
    /**
     * Set by addJsBridge and reset to false whenever the WebView is destroyed for a rebuild, so
     * the new WebView gets the interface registered again.
     */
    var jsBridgeAdded = false
    /**
     * Null means no engine exists. Non-null while textToSpeechReady is false means initialization
     * is still in progress.
     */
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    /**
     * Created on the first startVoiceWakeListening call and reused afterwards; onDestroy drops the
     * reference.
     */
    private var voiceWakeManager: VoiceWakeManager? = null
    /**
     * Last keyboard visibility passed to onImeVisibilityChanged. It stops repeated reports and
     * tells restoreSystemUiIfImeHidden whether the bars may be hidden.
     */
    private var imeVisible = false
    /**
     * Scratch objects reused on every legacy layout pass so that no new objects are allocated per
     * layout.
     */
    private val legacyImeVisibleFrame = Rect()
    private val legacyImeLocation = IntArray(2)
    private val legacyImeDisplayMetrics = DisplayMetrics()
    private val legacyImeLayoutTracker = LegacyImeLayoutTracker()
    /**
     * Re-runs the legacy padding calculation after the delay the tracker asks for. It does nothing
     * once the activity is finishing or destroyed, or while the window lacks focus.
     */
    private val legacyImeCloseCheckRunnable = Runnable {
        if (!isFinishing && !isDestroyed && window.decorView.hasWindowFocus()) {
            applyLegacyHuaweiImePadding(mBind.root)
        }
    }
    /**
     * Posted 120 ms after the keyboard hides or focus returns, and cancelled whenever visibility,
     * focus or pause state changes first.
     */
    private val restoreSystemUiRunnable = Runnable {
        restoreSystemUiIfImeHidden()
    }
    /**
     * True between onResume and onPause. Direct delivery of responses and events needs it;
     * otherwise they are buffered.
     */
    private var pageInForeground = false
    /**
     * The connect-state push loop. startConnectStatePush cancels any earlier loop so that only one
     * runs.
     */
    private var connectStatePushJob: Job? = null
    private var disconnectedPushJob: Job? = null
    /**
     * Delayed reconnect after a simulated network toggle; replaced on each toggle and cancelled
     * during cleanup.
     */
    private var testNetworkRestartJob: Job? = null
    /**
     * Last networkDisconnected value from the test panel. The delayed reconnect compares against
     * it to tell whether a newer toggle came in.
     */
    private var networkDisconnectionSimulationActive = false
    /** 旧版软键盘显隐布局监听器，在 [onDestroy] 中移除。 */
    private var legacyImeLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var legacyImeWindowSize: Triple<Int, Int, Int>? = null
    private var mainPageStarted = false
    /**
     * Main dispatcher, so connection callbacks and the push loop update activity state and the
     * WebView on the UI thread. It is separate from lifecycleScope and is stopped through the
     * individual jobs it launches.
     */
    private val connectionScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Created lazily on first use. It receives two suspending lambdas that call
     * suspendCurrentDelayTime and suspendMeasureTcpLatency, and onDestroy releases it.
     */
    private val networkDiagnosticManager by lazy {
        NetworkDiagnosticManager(
            applicationContext,
            { suspendCurrentDelayTime() },
            { suspendMeasureTcpLatency() }
        )
    }
    /**
     * 页面未就绪时最多 MAX_CACHE 条，溢出丢队首（FIFO）。
     */
    private val pendingEvents = ArrayDeque<PendingMessage>()
    /**
     * Callers waiting for the TTS engine. Each entry is answered exactly once, through onReady or
     * onFailed, and the queue is touched only on the UI thread.
     */
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()
    private var bootDone: Boolean = false
    /** 只保留最新连接态。 */
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null
    /** 引导授权安装未知应用时待安装的 APK 名称 */
    private var pendingInstallApkName: String? = null
    /**
     * Non-null while a directory picker is open. Only one picker may be pending; a second request
     * gets "picker_busy".
     */
    private var pendingDirectoryPicker: DirectoryPickerRequest? = null
    /**
     * Path to a splash image handed over by the previous screen; when absent, the splash view is
     * shown without that background.
     */
    private var splashImagePath: String? = null
    /**
     * One-way flag. Once set, cleanUpConnections returns early and simulated-network toggles no
     * longer rebuild connections.
     */
    @Volatile
    private var connectionsCleanedUp = false
    /**
     * Reported to the page as backendClose. onClosed and closeBackendSocket set it, and an open or
     * a failure clears it.
     */
    private var currentCloseCode: Int? = null
    /**
     * Latest measured latency, or null when none is valid. It is marked volatile because callbacks
     * and the push loop write it while other code reads it.
     */
    @Volatile
    internal var delayTime: Long? = null
    /**
     * Set once by returnToSearchDevice, so the exit path runs only once even if the page asks
     * several times.
     */
    @Volatile
    private var returningToSearchDevice = false
    /** 每次切换 RTDE 桥接状态时递增，只让最新一次请求生效。 */
    @Volatile
    private var rtdeBridgeLifecycleGeneration = 0
    /** 每次投递 WebView 生命周期同步时递增，只让最新一次投递生效。 */
    @Volatile
    private var webLifecycleGeneration = 0
    /**
     * Serializes setRtdeJsBridgeEnabled calls. Together with the generation counter, only the
     * newest requested state is applied.
     */
    private val rtdeBridgeLifecycleMutex = Mutex()
    /**
     * Upper bound on pendingEvents; the oldest entry is evicted when a new one would exceed it.
     */
    private val MAX_CACHE = BridgeEventCacheSpec.MAX_CACHE

    // 启动超时后不再等待连接信息，直接加载主页面
    private val bootTimeoutRunnable = Runnable {
        if (bootDone) {
            return@Runnable
        }
        bootDone = true
        Logger.w("bootstrap timeout -> keep commonInfoServer from intent and start page")
        startMainPageOnce()
    }

    /**
     * running lives in the companion, so it is shared by every instance: initView of any instance
     * sets it and onDestroy of any instance clears it.
     */
    companion object {
        private const val TAG = "RobotMainActivity"
        private const val BOOT_TIMEOUT_MS = 2500L
        /**
         * Request codes that onActivityResult routes itself; every other code is handed to the
         * chrome client.
         */
        private const val REQUEST_INSTALL_UNKNOWN_APPS = 1002
        private const val REQUEST_PICK_DIRECTORY = 1003
        /**
         * Maximum number of buffered messages sent per posted block while flushing.
         */
        private const val PENDING_FLUSH_BATCH_SIZE = 10
        /**
         * Time allowed for TTS initialization before queued requests are failed and the engine is
         * discarded.
         */
        private const val TTS_INIT_TIMEOUT_MS = 5000L
        private const val VOICE_WAKE_TEST_MODE = false
        @Volatile
        private var running = false
        fun isRunning() = running
    }

    /**
     * Bound to the main looper, so the TTS timeout runnable runs on the UI thread, the same thread
     * that owns the request queue.
     */
    private val textToSpeechHandler by lazy { Handler(Looper.getMainLooper()) }
    private var textToSpeechInitTimeoutRunnable: Runnable? = null

    /**
     * Created on first use with references back to this activity for requesting microphone
     * permission and for starting and stopping wake-word listening. The first argument is passed
     * as false, and onDestroy releases it.
     */
    private val voiceAudioArbitrator by lazy {
        VoiceAudioArbitrator(
            false,
            RequestRecordAudioRef(this),
            StartVoiceWakeRef(this),
            StopVoiceWakeRef(this)
        )
    }

    // 渲染进程崩溃时销毁旧 WebView 并重新创建
    private var safeWebViewClient = object : WebViewClient() {
        // Only an actual crash (didCrash) triggers a rebuild and returns true, which tells WebView
        // the app handled the loss; without that the app process is terminated. Renderer kills
        // that are not crashes go to the default handling.
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            if (detail.didCrash()) {
                Logger.e("WebView", "render process gone: " + detail.rendererPriorityAtExit())
                // Runs on the UI thread and repeats the RELOAD_WEBVIEW steps: detach, blank,
                // destroy, reset jsBridgeAdded, empty the container, and let initWeb build a new
                // WebView that loads the main page directly.
                runOnUiThread {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.loadUrl("about:blank")
                    view.removeAllViews()
                    view.destroy()
                    jsBridgeAdded = false
                    mBind.linMainWeb.removeAllViews()
                    initWeb()
                }

                return true
            }
            return super.onRenderProcessGone(view, detail)
        }
    }

    /**
     * Both state callbacks are registered before the loops start, so the very first connection
     * transitions are already seen. Each callback hands its work to connectionScope on the main
     * thread.
     */
    private fun initConnectionManagers() {
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(object : AuboSdkBridgeManager.SdkConnectStateCallback {
            override fun onConnectStateChanged(connected: Boolean) {
                // Callbacks are re-dispatched onto the main thread so state handling runs serially
                // there.
                connectionScope.launch { suspendPushConnectStateOnConnectStateChanged() }
            }
        })
        // The close code and latency are updated right away on the callback's thread, and the
        // main-thread push coroutine then reads the new values.
        WebSocketPingPong.setWebSocketConnectStateCallback(object : WebSocketConnectStateCallback {
            override fun onOpen() {
                Logger.i("RobotMainActivity", "WebSocket连接打开")
                // The close code is kept only after a close. An open or failure clears it, and the
                // latency is reset on every transition.
                currentCloseCode = null
                delayTime = null
                connectionScope.launch { suspendPushConnectStateOnOpen() }
            }
 
            override fun onFailure() {
                Logger.i("RobotMainActivity", "WebSocket连接失败")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch { suspendPushConnectStateOnFailure() }
            }
 
            override fun onClosed(code: Int, reason: String) {
                Logger.i("RobotMainActivity", "WebSocket连接关闭, code=$code, reason=$reason")
                currentCloseCode = code
                delayTime = null
                connectionScope.launch { suspendPushConnectStateOnClosed() }
            }
        })

        // Both loops run concurrently as children of lifecycleScope, so they end with the
        // activity's lifecycle.
        lifecycleScope.launch {
            launch { suspendStartConnectStatePush() }
            launch { suspendStartConnections() }
        }
    }

    /**
     * Used at startup and again after each simulated-network toggle. Every call binds the network
     * to the robot IP, connects the SDK, and creates and starts a new WebSocket client for that
     * IP.
     */
    internal fun startConnections() {
        val ip = AUBOSingle.IPAddress
        // Falls back to 0 when commonInfoServer is null.
        val lastRobotIndex = commonInfoServer?.lastRobotIndex ?: 0
        Logger.i("RobotMainActivity", "启动连接, robotIp=$ip, lastRobotIndex=$lastRobotIndex")
        // The binding result is only logged, and connecting continues even if binding failed.
        val bound = RobotNetworkBinder.bindForRobot(applicationContext, ip)
        Logger.i("RobotMainActivity", "机器人网络绑定结果: success=$bound, robotIp=$ip")
        // lastRobotIndex tells the SDK which robot to select on connect. For example,
        // commonInfoServer with lastRobotIndex 1 connects to robot 1, and no commonInfoServer
        // gives 0.
        AuboSdkBridgeManager.getInstance().connectSdk(ip, lastRobotIndex = lastRobotIndex)
        
        // The WebSocket uses the same robot IP as the SDK connection.
        val webSocketUrl = "ws://$ip:8091"
        // Only text frames reach the page, as WebSocket messages through JsBridgeManager. The
        // other callbacks are left empty because connection state arrives through
        // setWebSocketConnectStateCallback instead.
        WebSocketPingPong.initialize(webSocketUrl, object : PingPongCallback {
            override fun onMessageString(messageString: String) {
                Logger.i("WebSocket message received")
                // Messages that arrive before mWebView is assigned are dropped, not queued.
                if (::mWebView.isInitialized) {
                    JsBridgeManager.sendWSToWeb(mWebView, messageString)
                }
            }

            override fun onWS(webSocket: WebSocket) {
            }

            override fun onOpen(webSocket: WebSocket) {
            }

            override fun onMessageData(data: JsonElement) {
            }

            override fun onFailure(webSocket: WebSocket) {
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            }

            override fun onUnknownType(type: String, data: JsonElement) {
            }
        })
        // Starts the client that initialize just configured; each startConnections call repeats
        // both steps.
        WebSocketPingPong.start()
    }

    internal fun startConnectStatePush() {
        // Stopping first keeps at most one push loop running.
        stopConnectStatePush()
        Logger.i("RobotMainActivity", "启动连接状态持续推送")
        connectStatePushJob = connectionScope.launch {
            // Runs until the job is cancelled by stopConnectStatePush or cleanup; cancellation
            // takes effect at the delay or the IO switch.
            while (isActive) {
                val controller = appTestPanel
                // Latency is measured only with simulation off and the backend connected.
                // Otherwise null is pushed, never an old value.
                if (controller?.isSimulationEnabled != true && WebSocketPingPong.isBackendConnected) {
                    // The measurement runs on the IO dispatcher so the main-thread loop is not
                    // held up. Each cycle therefore lasts 1 s plus the measurement time.
                    delayTime = withContext(Dispatchers.IO) {
                        measureLatency()
                    }
                } else {
                    delayTime = null
                }
                // Pushed on every cycle, whether or not anything changed, so the page gets a
                // steady heartbeat of connection state.
                pushConnectState()
                delay(1000)
            }
        }
    }

    private fun stopConnectStatePush() {
        connectStatePushJob?.cancel()
        connectStatePushJob = null
    }

    /**
     * Does nothing until a WebView is assigned; in that case the state is neither sent nor
     * buffered.
     */
    internal fun pushConnectState() {
        val connectStateData = getCurrentConnectStateData()
        if (::mWebView.isInitialized) {
            postOrBufferConnectState(connectStateData)
        }
    }

    /**
     * Builds the state from live sources on each call. For example, SDK connected, backend closed
     * with code 1000 and no latency produce sdkConnect true, backendConnect false, backendClose
     * 1000 and delay null.
     */
    private fun getCurrentConnectStateData(): AuboBridgeData.ConnectStateData {
        val backendConnected = WebSocketPingPong.isBackendConnected
        val sdkSnapshot = AuboSdkBridgeManager.getInstance().getSdkConnectionSnapshot()
        val debugSnapshot = ConnectionStateSnapshot(
            sdkConnected = sdkSnapshot.connected,
            backendConnected = backendConnected,
            closeCode = currentCloseCode,
            delayTime = delayTime
        )
        // The test panel, when present, may replace the real snapshot. The sessionId still always
        // comes from the real SDK snapshot.
        val state = appTestPanel?.resolveState(debugSnapshot) ?: debugSnapshot
        return AuboBridgeData.ConnectStateData(
            sdkConnect = state.sdkConnected,
            backendConnect = state.backendConnected,
            backendClose = state.closeCode,
            delay = state.delayTime,
            sessionId = sdkSnapshot.sessionId.toString()
        )
    }

    /**
     * Example: previous false, new config with networkDisconnected true, so connections are
     * rebuilt into the blackhole network. The same config sent again changes no flag and only
     * triggers a state push.
     */
    override fun onAppTestSimulationChanged(config: ConnectionSimulationConfig) {
        val previous = networkDisconnectionSimulationActive
        networkDisconnectionSimulationActive = config.networkDisconnected
        // Connections are rebuilt only when the flag actually flips and cleanup has not run. The
        // state push below happens on every config change.
        if (config.networkDisconnected != previous && !connectionsCleanedUp) {
            restartConnectionsForTestNetwork(config.networkDisconnected)
        }
        // Launched on the main-thread scope so the push runs on the UI thread even if the test
        // panel calls from elsewhere.
        connectionScope.launch {
            pushConnectState()
        }
    }

    private fun restartConnectionsForTestNetwork(blackholeEnabled: Boolean) {
        Logger.i(
            "RobotMainActivity",
            if (blackholeEnabled) {
                "底层断网已开启，重建 SDK 和 WebSocket 以进入黑洞网络"
            } else {
                "底层断网已关闭，重建 SDK 和 WebSocket 以恢复真实网络"
            }
        )
        // Cancelling any pending restart first means a rapid series of toggles leaves only the
        // latest restart able to reconnect.
        testNetworkRestartJob?.cancel()
        // Both connections are torn down right away. closeBackendSocket keeps the state callback
        // attached here, so the page still sees the backend drop.
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        closeBackendSocket()
        // Clear the latency so state pushed during the reconnect gap carries no stale value.
        delayTime = null
        testNetworkRestartJob = connectionScope.launch {
            // The 200 ms gap between teardown and reconnect also lets a quick toggle back cancel
            // this job before it reconnects.
            delay(200)
            // Reconnect only if the simulation state has not changed again meanwhile
            if (!connectionsCleanedUp && networkDisconnectionSimulationActive == blackholeEnabled) {
                startConnections()
            }
        }
    }

    /**
     * Reads three intent extras. The robot IP is applied only when it is non-empty; otherwise
     * AUBOSingle.IPAddress keeps whatever value it already had.
     */
    private fun initData() {
        // 接收 Intent 传递的参数
        splashImagePath = intent.getStringExtra("extra_seamless_bg_path")
        commonInfoServer = intent.getParcelableExtra("commonServerInfo")
        
        // 从 Intent 接收 IP 地址并设置
        val robotIp = intent.getStringExtra("extra_robot_ip")
        if (!robotIp.isNullOrEmpty()) {
            // Both the global IP and the REST base URL are switched to the entry IP before any
            // connection starts.
            AUBOSingle.IPAddress = robotIp
            NetUrl.updateRobotBaseUrl(robotIp)
            // 仅在 commonInfo 和其 serverIp 存在时比较
            val serverIp = commonInfoServer?.serverIp
            // A mismatch is only logged; the IP from the intent is still the one used.
            if (!serverIp.isNullOrEmpty() && commonInfoServer?.serverIp != robotIp) {
                Logger.w("RobotMainActivity initData, IP mismatch. entryIp=$robotIp, commonInfo.serverIp=${commonInfoServer?.serverIp}")
            } else {
                Logger.i("RobotMainActivity initData, ip=$robotIp, commonInfo.id=${commonInfoServer?.id}")
            }
        }
        
        // The splash view is made visible in both branches; only the background image depends on
        // the path.
        if (!splashImagePath.isNullOrEmpty()) {
            applySplashBackground(splashImagePath!!)

            // 显示闪屏 view
            mBind.flSplashView.visibility = View.VISIBLE
        } else {
            mBind.flSplashView.visibility = View.VISIBLE
        }
    }

    /**
     * Bound to this activity's lifecycle. Each upload result is posted as a response under
     * UPLOAD_LOG_TO_WORKSPACE with its own callbackId, or buffered while the page is in the
     * background.
     */
    private fun observeUploadLogResult() {
        mViewModel.uploadLogToWebLiveData.observe(this) {
            postOrBuffer(it.callbackId, GsonUtil.toJson(it.data), System.currentTimeMillis().toString(), BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName)
        }
    }

    /**
     * Downsamples by powers of two until the next halving would drop below the target. Example: a
     * 4320x7680 image on a 1080x1920 target has halves of 2160x3840, so the sample size goes 1 to
     * 2 to 4 and stops at 4, decoding at 1080x1920. RGB_565 uses half the memory of ARGB_8888 and
     * has no alpha.
     */
    private fun applySplashBackground(path: String) {
        // The root may not be laid out yet during initView, so a width or height of 0 falls back
        // to the display size.
        val targetWidth = mBind.root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val targetHeight = mBind.root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Reads only the image size. When the file cannot be decoded, outWidth and outHeight are
        // -1, the halves become 0, the loop never runs and the full decode below returns null.
        BitmapFactory.decodeFile(path, bounds)
        val halfWidth = bounds.outWidth / 2
        val halfHeight = bounds.outHeight / 2
        var sampleSize = 1
        while (halfWidth / sampleSize >= targetWidth && halfHeight / sampleSize >= targetHeight) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = sampleSize.coerceAtLeast(1)
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // A failed decode leaves the splash without a background instead of throwing.
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return
        val drawable = BitmapDrawable(resources, bitmap)
        mBind.flSplashView.background = drawable
    }

    private fun isHuaweiOrHonor(): Boolean =
        Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) ||
            Build.BRAND.equals("HONOR", ignoreCase = true)

    /**
     * The legacy IME compat mode applies only to the first vendor group below API 30 (R).
     */
    private fun isLegacyHuaweiImeCompatMode(): Boolean =
        isHuaweiOrHonor() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    /**
     * True only for the listed brands on API 35 and later.
     */
    private fun isXiaomiImeCompatMode(): Boolean =
        (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("Redmi", ignoreCase = true)) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    /**
     * Edge-to-edge with the status bar hidden and the navigation bar shown. The keyboard resizes
     * the window, and the stable-insets listener pads the web container.
     */
    private fun initStableSystemUI() {
        immersive(0, false)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).apply {

            val behavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            systemBarsBehavior = behavior

            show(Type.navigationBars())
            hide(Type.statusBars())

            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // 弹出输入法时调整窗口大小，并默认隐藏输入法
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        applyStableInsetsTo(mBind.linMainWeb)
    }

    /**
     * Bottom padding is the larger of the system bar and keyboard insets. For example, a 48 px
     * navigation bar with an 800 px keyboard gives 800, and 48 once the keyboard hides; top
     * padding stays 0 because the status bar is hidden. The insets are returned unconsumed so
     * children still receive them.
     */
    private fun applyStableInsetsTo(target: View) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            val isVisible = insets.isVisible(Type.ime())
            onImeVisibilityChanged(isVisible)
            val sys = insets.getInsets(Type.systemBars())
            val ime = insets.getInsets(Type.ime())

            v.setPadding(
                sys.left,
                0,
                sys.right,
                maxOf(sys.bottom, ime.bottom)
            )
            insets
        }
    }

    /**
     * Hides all system bars and pads the root container for the keyboard. The legacy mode uses
     * ADJUST_RESIZE plus a global layout listener; newer versions use ADJUST_NOTHING and rely on
     * insets alone.
     */
    fun initHuaWeiSystemUI() {
        immersive(0, false)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        hideSystemUI()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The IME listener is placed on the root container here, not on the web container used by
        // the other modes.
        val root = findViewById<View>(cn.galritra.R.id.root_container)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            applyImePadding(v, insets)
            insets
        }

        val imeCompatMode = if (isLegacyHuaweiImeCompatMode()) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        }
        window.setSoftInputMode(imeCompatMode or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Starts from zero bottom padding so no padding left from an earlier layout stays in
        // place.
        root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, 0)

        if (isLegacyHuaweiImeCompatMode()) {
            // Clears any keyboard state the tracker kept before its listener is attached again.
            legacyImeLayoutTracker.reset()
            // Any earlier listener is removed first, so at most one stays registered if this
            // method runs again.
            legacyImeLayoutListener?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                applyLegacyHuaweiImePadding(root)
            }
            // Runs the legacy calculation on every layout pass, because on that mode the keyboard
            // shows up as a change in window size rather than as reliable IME insets.
            root.viewTreeObserver.addOnGlobalLayoutListener(listener)
            legacyImeLayoutListener = listener
        }
        // Forces an inset dispatch now, so the first padding is computed without waiting for a
        // system event.
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * Returns false, changing nothing, when the target is not laid out, the decor has no height or
     * the visible frame is empty; applyImePadding then falls back to plain IME insets. Otherwise
     * the tracker receives the window geometry, the target's bottom edge on screen, a 100 dp value
     * in pixels (200 at density 2.0), the system bar and IME bottoms and the current uptime, and
     * it returns the keyboard state, the padding and any follow-up delay.
     */
    private fun applyLegacyHuaweiImePadding(
        target: View,
        rootInsets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(target)
    ): Boolean {
        val decorView = window.decorView
        if (!ViewCompat.isLaidOut(target) || decorView.height <= 0) return false

        decorView.getWindowVisibleDisplayFrame(legacyImeVisibleFrame)
        if (legacyImeVisibleFrame.isEmpty) return false

        // legacyImeLocation is reused: the decor's screen Y is read out here, before the target's
        // location overwrites the same array below.
        decorView.getLocationOnScreen(legacyImeLocation)
        val topInWindow = legacyImeLocation[1]

        val systemInsets = rootInsets?.getInsetsIgnoringVisibility(Type.systemBars())
        val imeBottom = when {
            // IME height counts only while the insets report the keyboard visible; otherwise 0 is
            // passed.
            rootInsets != null && rootInsets.isVisible(Type.ime()) -> rootInsets.getInsets(Type.ime()).bottom
            else -> 0
        }
        target.getLocationOnScreen(legacyImeLocation)
        val layout = legacyImeLayoutTracker.update(
            topInWindow,
            decorView.height,
            getLegacyImeWindowHeight(rootInsets),
            legacyImeVisibleFrame.bottom,
            legacyImeLocation[1] + target.height,
            target.height,
            (100 * resources.displayMetrics.density).toInt(),
            systemInsets?.bottom ?: 0,
            imeBottom,
            SystemClock.uptimeMillis()
        )

        // Logs only when the keyboard state or the padding changes, not on every layout pass.
        if (imeVisible != layout.keyboardShowing || target.paddingBottom != layout.paddingBottom) {
            Logger.i("RobotMainActivity", "旧华为输入法: showing=${layout.keyboardShowing}, " +
                "decorHeight=${decorView.height}, visibleBottom=${legacyImeVisibleFrame.bottom}, " +
                "padding=${layout.paddingBottom}")
        }
        if (target.paddingBottom != layout.paddingBottom) {
            target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, layout.paddingBottom)
        }
        onImeVisibilityChanged(layout.keyboardShowing)
        // Only one close check stays queued. A new one is posted only when the tracker asks for a
        // positive delay.
        decorView.removeCallbacks(legacyImeCloseCheckRunnable)
        if (layout.closeCheckDelayMillis > 0L) {
            decorView.postDelayed(legacyImeCloseCheckRunnable, layout.closeCheckDelayMillis)
        }
        return true
    }

    /**
     * Full screen uses the physical display height, system bars included. In multi-window mode it
     * is derived instead; for example 600 dp at density 2.0 is 1200 px, and with 0 px top and 96
     * px bottom system bars it gives 1296 px.
     */
    @Suppress("DEPRECATION")
    private fun getLegacyImeWindowHeight(rootInsets: WindowInsetsCompat?): Int {
        if (!isInMultiWindowMode) {
            windowManager.defaultDisplay.getRealMetrics(legacyImeDisplayMetrics)
            return legacyImeDisplayMetrics.heightPixels
        }
        val systemInsets = rootInsets?.getInsetsIgnoringVisibility(Type.systemBars())
        val contentHeight = (resources.configuration.screenHeightDp * resources.displayMetrics.density).toInt()
        return contentHeight + (systemInsets?.top ?: 0) + (systemInsets?.bottom ?: 0)
    }

    /**
     * Hides every system bar and uses ADJUST_NOTHING, so the window never resizes for the
     * keyboard; the web container is padded from IME insets instead.
     */
    fun initSystemUI() {
        immersive(0, false)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        WindowInsetsControllerCompat(
            window,
            window.decorView
        ).apply {

            val behavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            systemBarsBehavior = behavior
            hide(Type.systemBars())
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // The first vendor group pads the root container through its own listener, so it does not
        // get this second one.
        if (!isHuaweiOrHonor()) {
            applyImeInsetsTo(mBind.linMainWeb)
        }
    }

    /**
     * Tries the legacy calculation first and falls back to raw IME insets when that is not in use
     * or returns false. For example, a visible 760 px keyboard gives a bottom padding of 760, and
     * a hidden one gives 0.
     */
    fun applyImePadding(target: View, insets: WindowInsetsCompat) {
        if (isLegacyHuaweiImeCompatMode() && applyLegacyHuaweiImePadding(target, insets)) {
            return
        }
        val isKeyboardVisible = insets.isVisible(Type.ime())
        val bottom = if (isKeyboardVisible) {
            insets.getInsets(Type.ime()).bottom
        } else {
            0
        }

        // Padding is changed only when the value differs, so repeated inset dispatches do not
        // trigger extra relayouts.
        if (target.paddingBottom != bottom) {
            target.setPadding(
                target.paddingLeft,
                target.paddingTop,
                target.paddingRight,
                bottom
            )
        }
        onImeVisibilityChanged(isKeyboardVisible)
    }

    /**
     * Uses both an insets listener and an animation callback for the keyboard. Padding starts at
     * zero, and requestApplyInsets computes the first value immediately.
     */
    private fun applyImeInsetsTo(target: View) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            applyImePadding(v, insets)
            insets
        }

        ViewCompat.setWindowInsetsAnimationCallback(
            target,
            ImeInsetsAnimationCallback(target, this)
        )

        target.setPadding(
            target.paddingLeft,
            target.paddingTop,
            target.paddingRight,
            0
        )

        ViewCompat.requestApplyInsets(target)
    }

    /**
     * Rebuild path after a renderer crash or a RELOAD_WEBVIEW request. The old chrome client's
     * file chooser is cancelled first so its pending callback does not stay open. Unlike
     * initWebShell, it loads mainPageUrl directly, and both callers reset jsBridgeAdded beforehand
     * so addJsBridge registers again.
     */
    fun initWeb() {
        if (this::mWebChromeClient.isInitialized) {
            mWebChromeClient.cancelPendingFileChooser()
        }
        mWebChromeClient = AuboWebChromeClient(
            this,
            WebAudioPermissionRequest(this),
            WebAudioCaptureStateForwarder(voiceAudioArbitrator),
            WebConsoleMessageRecorder(this)
        )

        auboWeb = AuboWeb.with(this)
            .setAuboWebParent(mBind.linMainWeb, LinearLayout.LayoutParams(-1, -1))
            .closeIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(safeWebViewClient)
            .setMainFrameErrorView(cn.galritra.auboweb.R.layout.auboweb_error_page, -1)
            .setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAuboWeb()
            .ready()
            .go(mainPageUrl)

        // 获取 WebView
        val webCreator = auboWeb?.webCreator
        val webView: WebView? = webCreator?.webView
        if (webView != null) {
            // Later bridge calls, lifecycle steps and buffered flushes all reach the new instance
            // through mWebView.
            mWebView = webView
            // 配置关键设置
            val webSettings = mWebView.settings
            webSettings?.allowFileAccess = true
            webSettings?.allowFileAccessFromFileURLs = false
            webSettings?.allowUniversalAccessFromFileURLs = false
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            this.addJsBridge(webView)
        }
    }

    fun addJsBridge(webView: WebView) {
        // Runs only once per activity. The flag is set last, after the WebView is configured and
        // registered as "auboJsBridge".
        if (jsBridgeAdded) {
            return
        }
        // Settings the page needs: JavaScript, scripted window opening, DOM storage and default
        // cache behaviour.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Makes every @JavascriptInterface method of this activity (webToNativeRpcBridge and
        // webToNativeWsBridge) callable from page JavaScript as auboJsBridge.
        webView.addJavascriptInterface(this, "auboJsBridge")
        // The SDK bridge manager also gets the new WebView so it can push SDK data to it.
        AuboSdkBridgeManager.getInstance().setWebView(webView)
        Logger.d("addJsBridge", "addJsBridge")
        jsBridgeAdded = true
    }

    /**
     * Each console line goes to logcat under the tag CONSOLE at a priority that matches its level,
     * and is also appended to the frontend log with a "yyyy/MM/dd HH:mm:ss.SSS" timestamp, its
     * level and "source:line".
     */
    internal fun storeWebConsoleMessage(consoleMessage: ConsoleMessage) {
        val level = consoleMessage.messageLevel().name
        // A blank source id is recorded as "unknown" so the "source:line" suffix is never empty.
        val sourceId = consoleMessage.sourceId()!!.takeIf { it.isNotBlank() } ?: "unknown"
        val msg = consoleMessage.message()
        val source = "$sourceId:${consoleMessage.lineNumber()}"
        Log.println(consoleLogPriority(consoleMessage.messageLevel()), "CONSOLE", "$msg ($source)")
        val message =
            "[${SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.CHINA).format(Date())}] [CONSOLE] [$level] $msg ($source)"
        LogStorageUtil.storeFrontendLog(applicationContext, message)
    }

    /**
     * Both LOG and TIP map to INFO. Every MessageLevel is covered, so the when needs no else.
     */
    private fun consoleLogPriority(level: ConsoleMessage.MessageLevel): Int {
        return when (level) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
            ConsoleMessage.MessageLevel.LOG -> Log.INFO
            ConsoleMessage.MessageLevel.TIP -> Log.INFO
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1003: directory picker request
        if (requestCode == REQUEST_PICK_DIRECTORY) {
            handleDirectoryPickerResult(resultCode, data)
            return
        }
        // 1002: returning from the install permission screen
        if (requestCode == REQUEST_INSTALL_UNKNOWN_APPS) {
            // The pending name is cleared before installing, so a later 1002 result cannot install
            // the same APK twice. Nothing happens if no install was pending.
            pendingInstallApkName?.let { apkName ->
                pendingInstallApkName = null
                installDownloadedApkByName(apkName)
            }
            return
        }
        // Request codes other than 1002 and 1003 go to the chrome client.
        mWebChromeClient.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleDirectoryPickerResult(resultCode: Int, data: Intent?) {
        val pendingRequest = pendingDirectoryPicker ?: return
        // Cleared before responding so each picker request gets exactly one reply, and a stray
        // 1003 result with nothing pending is ignored.
        pendingDirectoryPicker = null
        val treeUri = data?.data
        if (resultCode == Activity.RESULT_OK && treeUri != null) {
            // Only the read and write grant bits actually present on the result intent are
            // persisted. If persisting fails, it is just logged and the page is still told
            // selected=true.
            val takeFlags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            runCatching { contentResolver.takePersistableUriPermission(treeUri, takeFlags) }
                .onFailure { Logger.w("RobotMainActivity", "保存目录访问权限失败: ${it.message}") }
            JsBridgeManager.sendResponse(
                pendingRequest.webView,
                pendingRequest.id,
                pendingRequest.method,
                AuboBridgeData.DirectoryPickerResult(
                    selected = true,
                    treeUri = treeUri.toString()
                )
            )
        } else {
            // Any result other than RESULT_OK with a tree URI, including OK without data, is
            // reported as "cancelled".
            JsBridgeManager.sendResponse(
                pendingRequest.webView,
                pendingRequest.id,
                pendingRequest.method,
                AuboBridgeData.DirectoryPickerResult(
                    selected = false,
                    reason = "cancelled"
                )
            )
        }
    }

    @Suppress("CyclomaticComplexityMetric")
    @JavascriptInterface
    fun webToNativeRpcBridge(queryAction: String) {
        try {
            val webview = mWebView

            if (webview == null) {
                Logger.d("webview = null")
                return
            }

            val actionJson = JSONObject(queryAction)
            val request = actionJson.optBoolean("request", true)
            val id = actionJson.optString("id", "")
            val method = actionJson.optString("method", "")
            val params = if (actionJson.has("params")) actionJson.get("params") else null

            // Save-log calls are left out, so each saved frontend log line is not also written to
            // the debug log.
            if (method != BridgeMethod.SAVE_LOG.methodName) {
                Logger.d("Receive messages $queryAction")
            }

            // 处理通知类型请求：只处理 request=true 的消息
            // request=false 的通知类消息不作为请求处理
            if (!request) {
                // 通知类请求，不进行处理，直接返回
                Logger.w("RobotMainActivity", "忽略非请求类型 JSBridge 消息, method=$method, id=$id")
                return
            }


            // Prefers an Ethernet or tethered address, then NetUtil's preferred address, then an
            // empty string. A type of "unknown" is replaced by the type ConnectivityManager
            // reports.
            if (method == BridgeMethod.GET_NETWORK_IP.methodName) {
                val ipAndType = getCurrentActivity()!!.getIpAndTypePreferEthernetTether()
                val ip = ipAndType.ip ?: NetUtil.getPreferredIpAddress(getCurrentActivity()!!) ?: ""
                val type = if (ipAndType.type == "unknown") getCurrentActivity()!!.getNetworkTypeFromCM() else ipAndType.type

                val networkIP = AuboBridgeData.NetworkIP(ip, type)
                JsBridgeManager.sendResponse(webview, id, method, networkIP)

            } else if (method == BridgeMethod.GET_WEB_CONFIG.methodName) {
                // Fixed description of this native host; the request params are ignored.
                val config = AuboBridgeData.WebConfigData("nativeSdk", arrayOf("native"), "webview", "h5ToNative")
                JsBridgeManager.sendResponse(webview, id, method, config)

            } else if (method == BridgeMethod.GET_COMMON_SERVER_INFO.methodName) {
                JsBridgeManager.sendResponse(webview, id, method, commonInfoServer)

            } else if (method == BridgeMethod.IS_NATIVE_APP.methodName) {
                val htmlSourceData = AuboBridgeData.HtmlSourceData("webview")
                JsBridgeManager.sendResponse(webview, id, method, htmlSourceData)

            } else if (method == BridgeMethod.IS_AI_ASSISTANT_VOICE_WAKEUP_SUPPORTED.methodName) {
                // Voice wake is enabled only for an explicit voiceWakeup of true; missing or
                // unparsable params turn it off. The reply echoes the value now stored in the
                // arbitrator.
                val voiceWakeupState = GsonUtil.fromJson(params?.toString(), AuboBridgeData.VoiceWakeupState::class.java)
                voiceAudioArbitrator.voiceWakeEnabled = voiceWakeupState?.voiceWakeup == true
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.VoiceWakeupState(voiceWakeup = voiceAudioArbitrator.voiceWakeEnabled)
                )

            } else if (method == BridgeMethod.SET_WEB_AUDIO_CAPTURE_STATE.methodName) {
                // This method and the next one write the same webAudioCaptureActive flag, so the
                // last call wins. While it is true, wake-word detections are not forwarded to the
                // page.
                val webAudioCaptureState =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioCaptureState::class.java)
                voiceAudioArbitrator.webAudioCaptureActive = webAudioCaptureState?.active == true
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.WebAudioCaptureState(active = voiceAudioArbitrator.webAudioCaptureActive)
                )

            } else if (method == BridgeMethod.SET_WEB_AUDIO_RECORDING_ENABLED.methodName) {
                val webAudioRecordingState =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioRecordingState::class.java)
                voiceAudioArbitrator.webAudioCaptureActive = webAudioRecordingState?.enabled == true
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.WebAudioRecordingState(
                        enabled = voiceAudioArbitrator.webAudioCaptureActive
                    )
                )

            } else if (method == BridgeMethod.TEXT_TO_SPEECH.methodName) {
                // The reply is sent through the callback, possibly after the TTS engine has
                // finished initializing, with the original id and method.
                val textToSpeechRequest =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.TextToSpeechRequest::class.java)
                speakTextBySystemTts(
                    textToSpeechRequest,
                    WebBridgeResponseSender(webview, id, method)
                )

            } else if (method == BridgeMethod.GET_WIFI_INFO.methodName) {
                val info = WifiStateManager.getWifiInfo(this)
                Logger.i("wifiInfo" + GsonUtil.toJson(info))
                JsBridgeManager.sendResponse(webview, id, method, info)

            } else if (method == BridgeMethod.GET_CLIENT_DEVICEINFO.methodName) {
                val manufacturer = Build.MANUFACTURER
                val brand = Build.BRAND
                val model = Build.MODEL
                // Manufacturer and model joined by a space and trimmed. The OS version takes the
                // form "Android <release> / API <sdk int>".
                val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                val osVersion = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}"

                val clientDeviceInfo = AuboBridgeData.ClientDeviceInfo(
                    appId = "cn.galritra",
                    appVersionCode = "10000216",
                    appVersionName = "1.0.0-alpha.16+ddd716a",
                    deviceBrand = brand,
                    deviceModel = model,
                    deviceName = deviceName,
                    manufacturer = manufacturer,
                    osVersion = osVersion,
                    platform = "Android"
                )
                Logger.i("clientDeviceInfo " + clientDeviceInfo)
                JsBridgeManager.sendResponse(webview, id, method, clientDeviceInfo)

            } else if (method == BridgeMethod.CURRENT_CONNECTED_DEVICE.methodName) {


                // Reports the robot IP set in initData together with the current network type, not
                // this device's own address.
                val ip = AUBOSingle.IPAddress

                val networkIP = AuboBridgeData.NetworkIP(ip, getNetworkTypeFromCM())
                JsBridgeManager.sendResponse(webview, id, method, networkIP)

            } else if (method == BridgeMethod.GO_TO_WIFI_SETTING.methodName) {
                // Only opens the Wi-Fi settings screen; no response is sent.
                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))

            } else if (method == BridgeMethod.EXIT_APP.methodName) {
                returnToSearchDevice()

            } else if (method == BridgeMethod.RELOAD_WEBVIEW.methodName) {
                // Runs on the UI thread with the same steps as renderer crash recovery. The page
                // is reloaded in a fresh WebView and the bridge is registered again.
                runOnUiThread {
                    (mWebView.parent as? ViewGroup)?.removeView(mWebView)
                    mWebView.loadUrl("about:blank")
                    mWebView.removeAllViews()
                    mWebView.destroy()
                    jsBridgeAdded = false
                    mBind.linMainWeb.removeAllViews()
                    initWeb()
                }

            } else if (method == BridgeMethod.DOWNLOAD_FILE.methodName) {
                val downloadInfo = GsonUtil.fromJson(params?.toString(), AuboBridgeData.DownloadInfo::class.java)

                // Storage permission is requested only when no destinationUri is given; with a
                // destination URI the download starts at once. On denial, a status 5 event goes to
                // callbackName, and a permanent denial also opens the app's permission settings.
                if (downloadInfo.destinationUri.isNullOrBlank()) {
                    XXPermissions.with(this)
                        .permission(getStoragePermissions())
                        .request(object :OnPermissionCallback{
                            override fun onGranted(
                                permissions: MutableList<String>,
                                allGranted: Boolean
                            ) {
                                download(downloadInfo, id)
                            }

                            override fun onDenied(
                                permissions: MutableList<String>,
                                doNotAskAgain: Boolean
                            ) {
                                val downloadStatus = AuboBridgeData.DownloadStatus()
                                downloadStatus.status = 5
                                downloadStatus.timestamp = System.currentTimeMillis().toString()
                                postOrBufferEvent(
                                    downloadInfo.callbackName,
                                    downloadStatus,
                                    System.currentTimeMillis().toString()
                                )
                                if (doNotAskAgain) {
                                    XXPermissions.startPermissionActivity(this@RobotMainActivity,permissions)
                                }
                            }
                        })
                } else {
                    download(downloadInfo, id)
                }

            } else if (method == BridgeMethod.GET_DOWNLOADED_APK_LIST.methodName) {
                // A parse failure becomes a null query, which lists every readable APK.
                val query = runCatching {
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ApkDownloadQuery::class.java)
                }.getOrNull()
                val apkList = queryReadableDownloadedApks(query?.apkNames)
                val response = AuboBridgeData.DownloadedApkListResponse(
                    downloadDirectory = "/Download/",
                    apks = apkList
                )
                JsBridgeManager.sendResponse(webview, id, method, response)

            } else if (method == BridgeMethod.INSTALL_DOWNLOADED_APK.methodName) {
                val installParams =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.InstallDownloadedApkParams::class.java)
                installDownloadedApkByName(installParams.apkName, id, method)

            } else if (method == BridgeMethod.COPY_CLIPBOARD.methodName) {
                val clipboardData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.ClipboardData::class.java)
                // Copies the text and sends no response.
                copyTextToClipboard(this, clipboardData.clipboardText)

            } else if (method == BridgeMethod.SAVE_LOG.methodName) {
                val logData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.LogData::class.java)
                // Appends the page's log line to the frontend log file; no response is sent.
                LogStorageUtil.storeFrontendLog(this, logData.logStr)

            } else if (method == BridgeMethod.CLOSE_SPLASH_VIEW.methodName) {
                // The splash is hidden on the UI thread, then the effective frontend language is
                // pushed as an event so the page applies it right after the splash closes.
                runOnUiThread {
                    mBind.flSplashView.visibility = View.GONE
                }
                JsBridgeManager.sendEvent(
                    mWebView,
                    BridgeMethod.SET_LANGUAGE.methodName,
                    AuboBridgeData.LanguageData(language = FrontendLanguageSettings.getEffectiveLanguage(this))
                )

            } else if (method == BridgeMethod.JUMP_SEARCH_DEVICE_ACTIVITY.methodName) {
                returnToSearchDevice()

            } else if (method == BridgeMethod.COPY_LOG_FILE.methodName) {
                // Completion is reported as a COPY_LOG_FILE event with no data, not as a response
                // to the request id.
                val copyLogFileData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.CopyLogFileData::class.java)
                copyFile(this, copyLogFileData.sourceFileName, copyLogFileData.targetFileName)
                JsBridgeManager.sendEvent(webview, BridgeMethod.COPY_LOG_FILE.methodName, null)

            } else if (method == BridgeMethod.SHOW_GO_TO_WIFI_ALERT.methodName) {
                // Both alert methods parse the same data class. This one's button opens Wi-Fi
                // settings, and the next one's returns to device search.
                val alertData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ShowGoToWifiAlertData::class.java)
                runOnUiThread {
                    showSingleButtonDialog(
                        this,
                        alertData.title,
                        alertData.content,
                        alertData.btnTxt,
                        OpenWifiSettingsAction(this)
                    )
                }

            } else if (method == BridgeMethod.SHOW_EXIT_APP_ALERT.methodName) {
                val alertData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ShowGoToWifiAlertData::class.java)
                runOnUiThread {
                    showSingleButtonDialog(
                        this,
                        alertData.title,
                        alertData.content,
                        alertData.btnTxt,
                        ReturnToSearchAction(this)
                    )
                }

            } else if (method == BridgeMethod.EVOKE_SCAN_CODE.methodName) {
                Logger.i("params?.toString(): " + params?.toString())
                val evokeScanCode = GsonUtil.fromJson(params?.toString(), AuboBridgeData.EvokeScanCode::class.java)
                Logger.i("evokeScanCode.typeSource" + evokeScanCode.typeSource)
                Logger.i("EVOKE_SCAN_CODE  唤起相机")

                // The scanner starts only when every requested permission is granted. Its result
                // comes back through EventBus to onScanResultEvent, with typeSource passed as the
                // "evokeScanCode" extra and echoed back to the page.
                XXPermissions.with(this).permission(Permission.CAMERA).request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        if (!all) {
                            Logger.i("获取部分权限成功，但部分权限未正常授予")
                            return
                        }
                        Logger.i("获相机权限成功")
                        val intent = Intent(this@RobotMainActivity, QRCodeScanActivity::class.java)
                        intent.putExtra("evokeScanCode", evokeScanCode.typeSource)
                        this@RobotMainActivity.startActivity(intent)
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        if (never) {
                            Logger.i("被永久拒绝授权，请手动授予相机权限")
                            XXPermissions.startPermissionActivity(this@RobotMainActivity, permissions)
                        } else {
                            Logger.i("获取相机权限失败")
                        }
                    }
                })

            } else if (method == BridgeMethod.PASTE_CLIPBOARD.methodName) {

                // An empty clipboard is returned as an empty string instead of null.
                val clipboardText = pasteTextFromClipboard(this) ?: ""


                val clipboardData = AuboBridgeData.ClipboardData(clipboardText)
                JsBridgeManager.sendResponse(webview, id, method, clipboardData)

            } else if (method == BridgeMethod.GET_DEVICELIST_BY_UDP.methodName) {
                // Rebuilt from DeviceManager on each call, so the reply lists only devices known
                // right now. The trailing 0 is the last positional constructor argument.
                endDevices.clear()
                DeviceManager.getDeviceWithIPs().forEach {
                    val deviceIp = it.first
                    val commonInfo = it.second.commonInfo
                    val device = AuboBridgeData.DeviceInfoByUDP(
                        ip = deviceIp,
                        id = commonInfo.id,
                        name = commonInfo.name,
                        status = commonInfo.status,
                        runStatus = commonInfo.runStatus,
                        interfaceVersion = commonInfo.interfaceVersion,
                        serverId = it.second.serverId,
                        occupiedIp = commonInfo.occupiedIp,
                        lastRobotIndex = commonInfo.lastRobotIndex,
                        primaryHmiType = commonInfo.primaryHmiType,
                        0
                    )
                    endDevices.add(device)
                }
                JsBridgeManager.sendResponse(webview, id, method, endDevices)

            } else if (method == BridgeMethod.GET_USB_DRIVE_LIST.methodName) {
                JsBridgeManager.sendResponse(
                    webView = webview,
                    id = id,
                    method = method,
                    params = UsbStorageUtil.getUsbDriveList(this)
                )

            } else if (method == BridgeMethod.PICK_DIRECTORY.methodName) {
                // The pending request stores the WebView, id and method, so
                // handleDirectoryPickerResult can reply to the original caller once the picker
                // returns.
                if (pendingDirectoryPicker != null) {
                    JsBridgeManager.sendResponse(
                        webView = webview,
                        id = id,
                        method = method,
                        params = AuboBridgeData.DirectoryPickerResult(
                            selected = false,
                            reason = "picker_busy"
                        )
                    )
                } else {
                    pendingDirectoryPicker = DirectoryPickerRequest(
                        webView = webview,
                        id = id,
                        method = method
                    )
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                        // Asks for read, write, persistable and prefix grants, so the chosen tree
                        // can be kept across restarts.
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        )
                    }
                    // If no activity can handle the intent, the call throws; the pending slot is
                    // then cleared and the page gets "picker_unavailable".
                    runCatching {
                        // 1003: 目录选择请求码
                        startActivityForResult(intent, REQUEST_PICK_DIRECTORY)
                    }.onFailure { throwable ->
                        pendingDirectoryPicker = null
                        Logger.e("RobotMainActivity", "打开系统目录选择器失败", throwable)
                        JsBridgeManager.sendResponse(
                            webView = webview,
                            id = id,
                            method = method,
                            params = AuboBridgeData.DirectoryPickerResult(
                                selected = false,
                                reason = "picker_unavailable"
                            )
                        )
                    }
                }

            } else if (method == BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName) {
                val uploadLogToAppData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.UploadLogToAppData::class.java)
                // On grant, the view model does the upload, and its result reaches the page
                // through observeUploadLogResult under this id. On denial, UploadLogToWebData(0,
                // "") is sent as the response right away.
                XXPermissions.with(this)
                    .permission(getStoragePermissions())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {

                            mViewModel.uploadLogToWorkspace(
                                this@RobotMainActivity,
                                uploadLogToAppData.packRuleCode,
                                id
                            )

                        }

                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            val uploadLogToWebData = AuboBridgeData.UploadLogToWebData(0, "")
                            postOrBuffer(
                                id,
                                GsonUtil.toJson(uploadLogToWebData),
                                System.currentTimeMillis().toString(),
                                method
                            )
                            if (never) {
                                XXPermissions.startPermissionActivity(this@RobotMainActivity,permissions)
                            }
                        }
                    })

            } else if (method == BridgeMethod.CALL_AUBO_SDK.methodName) {
                // Any exception from parsing or from the SDK call becomes success=false with the
                // exception message, so every call gets exactly one reply.
                try {
                    val sdkParams = GsonUtil.fromJson(params?.toString(), AuboBridgeData.SdkCallParams::class.java)
                    val result = AuboSdkBridgeManager.getInstance().executeSdkCall(sdkParams.data)
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.SdkCallResponse(success = true, result = result)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "SDK call failed", e)
                    JsBridgeManager.sendResponse(
                        webview, id, method,
                        AuboBridgeData.SdkCallResponse(success = false, errorMessage = e.message)
                    )
                }

            } else if (method == BridgeMethod.CALL_AUBO_SDK_RTDE.methodName) {

                try {
                    // A missing type becomes "", falls into the unknown branch and replies
                    // success=false. The two register types always report true.
                    val type = JSONObject(params?.toString() ?: "{}").optString("type", "")
                    val success = when (type) {
                        "addRtdeTopicCallback" -> {
                            val subscription = GsonUtil.fromJson(params?.toString(), AuboBridgeData.RtdeSubscribeParams::class.java)
                            AuboSdkBridgeManager.getInstance().addRtdeTopicCallback(
                                subscription.robotIndex,
                                subscription.topicName,
                                subscription.frequency
                            )
                        }

                        "batchAddRtdeTopicCallbacks" -> {
                            val subscription = GsonUtil.fromJson(params?.toString(), AuboBridgeData.RtdeBatchSubscribeParams::class.java)
                            AuboSdkBridgeManager.getInstance().batchAddRtdeTopicCallbacks(
                                subscription.robotIndex,
                                subscription.topicName,
                                subscription.frequency
                            )
                        }
                        "registerVariableChangeEvent" -> {

                            AuboSdkBridgeManager.getInstance().registerVariableChangeEvent()
                            true
                        }
                        "registerScriptError" -> {

                            AuboSdkBridgeManager.getInstance().registerScriptError()
                            true
                        }

                        else -> {
                            Logger.w("RobotMainActivity", "Unknown RTDE type: $type")
                            false
                        }
                    }
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.RtdeSubscribeResponse(success = success)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "RTDE call failed", e)
                    JsBridgeManager.sendResponse(
                        webview, id, method,
                        AuboBridgeData.RtdeSubscribeResponse(success = false,errorMessage = e.message)
                    )
                }
            } else if ( method == BridgeMethod.GET_CONNECT_STATE.methodName) {
                // Same structure as the periodic push, computed at the moment of the request.
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    getCurrentConnectStateData()
                )
            } else if (method == BridgeMethod.START_NETWORK_REALTIME_MONITOR.methodName) {
                // Each monitoring result is delivered as an event on the UI thread, buffered while
                // the page is in the background. The start reply always reports success.
                networkDiagnosticManager.startRealtimeMonitoring { result ->
                    runOnUiThread {
                        postOrBufferEvent(
                            BridgeMethod.NETWORK_REALTIME_RESULT.methodName,
                            result,
                            System.currentTimeMillis().toString()
                        )
                    }
                }
                JsBridgeManager.sendResponse(webview, id, method, NetworkMonitorOperationResult(success = true))

            } else if (method == BridgeMethod.STOP_NETWORK_REALTIME_MONITOR.methodName) {
                networkDiagnosticManager.stopRealtimeMonitoring()
                JsBridgeManager.sendResponse(webview, id, method, NetworkMonitorOperationResult(success = true))

            } else if (method == BridgeMethod.START_NETWORK_MANUAL_CHECK.methodName) {
                // The result goes back later as a response to the original id, posted on the
                // WebView thread, and is dropped if the activity is finishing. If a check is
                // already running, started is false and the page gets CHECK_IN_PROGRESS at once.
                val started = networkDiagnosticManager.startManualCheck { result ->
                    if (isFinishing || isDestroyed) {
                        return@startManualCheck
                    }
                    mWebView.post {
                        JsBridgeManager.sendResponse(webview, id, method, result)
                    }
                }

                if (!started) {
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        NetworkMonitorOperationResult(
                            success = false,
                            errorCode = "CHECK_IN_PROGRESS",
                            errorMessage = "A manual network check is already in progress"
                        )
                    )
                }
            } else if ( method == BridgeMethod.GET_SERVER_ID_AND_CLINET_ID.methodName) {
                val socketIdentity = WebSocketPingPong.socketIdentity
                val serverIdAndClientIdData = AuboBridgeData.ServerIdAndClientIdData(
                    serverId = socketIdentity.serverId,
                    clientId = socketIdentity.clientId
                )
                Logger.i("serverIdAndClientIdData:$serverIdAndClientIdData")
                JsBridgeManager.sendResponse(webview, id, method,serverIdAndClientIdData)

            } else if (method == BridgeMethod.CLOSE_BACKEND_SOCKET.methodName) {
                try {
                    // Keeps the state callback attached, so the page also sees the resulting
                    // close. The close code is then set so pushes report it.
                    closeBackendSocket()
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.CommonOperationResponse(success = true)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "关闭后端WebSocket失败", e)
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.CommonOperationResponse(
                            success = false,
                            errorMessage = e.message
                        )
                    )
                }
            } else if (method == BridgeMethod.SET_SOFT_KEYBOARD_ENABLED.methodName) {
                // 设置软键盘开关
                val paramsJson = JSONObject(params?.toString() ?: "{}")
                // A missing "enabled" field counts as true. No response is sent.
                val enable = paramsJson.optBoolean("enabled", true)
                setSoftKeyboardEnabled(enable)

            } else {
                Logger.w("JsBridgeManager", "unhandled method: $method")
            }

        } catch (t: Throwable) {
            Logger.e("JsBridge", " error", t)
        }
    }

    /**
     * 设置软键盘启用/禁用
     * @param enabled true-启用软键盘，false-禁用软键盘
     */
    private fun setSoftKeyboardEnabled(enabled: Boolean) {
        runOnUiThread {
            // FLAG_ALT_FOCUSABLE_IM on a focusable window stops it from interacting with the input
            // method, so the keyboard cannot open. Disabling first hides any visible keyboard, and
            // enabling clears the flag.
            if (enabled) {
                // 允许显示软键盘
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            } else {
                // 禁用软键盘
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.hide(WindowInsetsCompat.Type.ime())
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
    }

    /**
     * H5 向原生发送数据，经 WebSocket 转发
     *
     * @param queryAction JS 传过来的字符串数据
     */
    @JavascriptInterface
    fun webToNativeWsBridge(queryAction: String) {
        // The page's string is forwarded to the backend WebSocket unchanged and no response is
        // sent.
        WebSocketPingPong.sendMessage(queryAction)
        Logger.i("H5 to Native WebSocket message: $queryAction")
    }

    /**
     * EventBus 扫码结果回传
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResultEvent(event: ScanResultEvent) {

        // A result that arrives before the WebView exists is dropped, not buffered.
        if (!::mWebView.isInitialized) {
            Logger.w("WebView 尚未初始化，扫码结果无法发送到前端")

            return
        }
        val scanResult = event.scanResult
        val typeSource = event.typeSource
        Logger.i("二维码结果:$scanResult")

        // The subscriber already runs on the main thread, so runOnUiThread executes the block
        // immediately.
        runOnUiThread {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.FINISH_SCAN_CODE.methodName,
                data = AuboBridgeData.FinishScanCode(
                    value = scanResult,
                    type = typeSource
                )
            )
        }
    }

    /**
     * 获取存储访问权限列表
     * targetSdk 33+ 使用 READ_MEDIA_*，低版本使用 READ_EXTERNAL_STORAGE
     */
    private fun getStoragePermissions(): List<String> {
        // Chooses by the app's targetSdkVersion, not the device's API level.
        return if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * 查询可读取的已下载 APK 信息
     */
    private fun queryReadableDownloadedApks(apkNames: List<String>?): List<AuboBridgeData.DownloadedApkInfo> {
        // Every entry is marked readable, because the scanners keep only files they could read or
        // open.
        return findReadableApkCandidates(apkNames).map { candidate ->
            AuboBridgeData.DownloadedApkInfo(
                apkName = candidate.apkName,
                filePath = candidate.filePath,
                fileSize = candidate.fileSize,
                modifiedTime = candidate.modifiedTime,
                readable = true
            )
        }
    }

    /**
     * Steps are normalize, find, then install. On API 26+ without install permission, the name is
     * stored, the unknown-sources settings screen opens, and the reply is success=false with
     * needPermission=true. onActivityResult later retries with no request id, so that attempt
     * sends no reply. success=true means the system installer was launched, not that the APK was
     * installed.
     */
    private fun installDownloadedApkByName(
        apkName: String?,
        requestId: String? = null,
        method: String? = null
    ) {
        val normalizedApkName = normalizeApkName(apkName)
        if (normalizedApkName.isNullOrBlank()) {
            sendInstallApkResponse(requestId, method, false, apkName, false, "apkName 不能为空")
            return
        }

        // Even for a single name, the matching candidate is the newest copy found by either
        // scanner.
        val candidate = findReadableApkCandidates(listOf(normalizedApkName))
            .firstOrNull { it.apkName.equals(normalizedApkName, ignoreCase = true) }
        if (candidate == null) {
            sendInstallApkResponse(requestId, method, false, normalizedApkName, false, "未找到可读取的 APK")
            return
        }

        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                pendingInstallApkName = normalizedApkName
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:$packageName".toUri()
                )
                kotlin.runCatching {
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APPS)
                }.onFailure { error ->
                    pendingInstallApkName = null
                    sendInstallApkResponse(
                        requestId,
                        method,
                        false,
                        normalizedApkName,
                        true,
                        error.message
                    )
                    return@runOnUiThread
                }

                sendInstallApkResponse(
                    requestId,
                    method,
                    false,
                    normalizedApkName,
                    true,
                    "需要授权安装未知应用"
                )
                return@runOnUiThread
            }

            kotlin.runCatching {
                // A MediaStore content URI is used when present; otherwise a FileProvider URI is
                // built for the file under the authority "<package name>.provider".
                val apkUri = candidate.uri
                    ?: candidate.file?.let {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            it
                        )
                    }
                    ?: error("APK 路径不可用")

                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // NEW_TASK starts the installer in its own task, and the read grant lets it
                    // open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(installIntent)
            }.onSuccess {
                sendInstallApkResponse(requestId, method, true, normalizedApkName, false, null)
            }.onFailure { error ->
                sendInstallApkResponse(
                    requestId,
                    method,
                    false,
                    normalizedApkName,
                    false,
                    error.message
                )
            }
        }
    }

    /**
     * Returns without sending anything when there is no request id or method (the retry from
     * onActivityResult) or no WebView.
     */
    private fun sendInstallApkResponse(
        requestId: String?,
        method: String?,
        success: Boolean,
        apkName: String?,
        needPermission: Boolean,
        error: String?
    ) {
        if (requestId.isNullOrBlank() || method.isNullOrBlank() || !::mWebView.isInitialized) {
            return
        }
        JsBridgeManager.sendResponse(
            mWebView,
            requestId,
            method,
            params = AuboBridgeData.InstallDownloadedApkResponse(
                success = success,
                apkName = apkName,
                needPermission = needPermission,
                error = error
            )
        )
    }

    /**
     * Requested names are normalized and lowercased, and an empty set means no filtering; if every
     * requested name is dropped by normalization, the set is empty and all APKs are returned.
     * Filesystem results go in first, then MediaStore results. For example, "App.apk" found on
     * disk with time 100 and "app.apk" in MediaStore with time 200 collapse to the MediaStore
     * entry, and on equal times the earlier (filesystem) entry stays. The final order comes from
     * the comparators passed to sortedWith.
     */
    private fun findReadableApkCandidates(apkNames: List<String>?): List<ApkFileCandidate> {
        val requestedNames = apkNames
            ?.mapNotNull { normalizeApkName(it) }
            ?.filter { it.isNotBlank() }
            ?.map { it.lowercase() }
            ?.toSet()
            .orEmpty()

        // 按小写名称去重，保留修改时间最新的文件
        fun putCandidate(
            requestedNames: Set<String>,
            resultByName: LinkedHashMap<String, ApkFileCandidate>,
            candidate: ApkFileCandidate
        ) {
            val key = candidate.apkName.lowercase()
            if (requestedNames.isNotEmpty() && key !in requestedNames) {
                return
            }
            val existing = resultByName[key]
            if (existing == null || candidate.modifiedTime > existing.modifiedTime) {
                resultByName[key] = candidate
            }
        }

        val resultByName = linkedMapOf<String, ApkFileCandidate>()
        queryReadableApksByFile().forEach { candidate ->
            putCandidate(requestedNames, resultByName, candidate)
        }
        queryReadableApksByMediaStore().forEach { candidate ->
            putCandidate(requestedNames, resultByName, candidate)
        }
        return resultByName.values.sortedWith(
            ApkCandidateThenByNameComparator(
                ApkCandidateNewestFirstComparator()
            )
        )
    }

    /**
     * Scans only the top level of the "00RLogs" subfolder and then of Download itself. A missing
     * or unlistable directory makes listFiles return null, which becomes an empty list.
     */
    private fun queryReadableApksByFile(): List<ApkFileCandidate> {
        @Suppress("DEPRECATION")
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val candidateDirs = listOf(
            File(downloadDir, "00RLogs"),
            downloadDir
        )
        return candidateDirs.flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && it.canRead() && it.name.endsWith(".apk", ignoreCase = true) }
                ?.map { file ->
                    ApkFileCandidate(
                        apkName = file.name,
                        filePath = file.absolutePath,
                        fileSize = file.length(),
                        modifiedTime = file.lastModified(),
                        file = file
                    )
                }
                .orEmpty()
        }
    }

    /**
     * Available only on API 29+. The SQL LIKE pre-filter is rechecked with endsWith, and each row
     * is opened once to prove it is readable. DATE_MODIFIED is in seconds, so it is multiplied by
     * 1000 to match File.lastModified milliseconds. A relative path "Download/" with "a.apk" gives
     * "Download/a.apk", and a blank path falls back to the content URI string.
     */
    private fun queryReadableApksByMediaStore(): List<ApkFileCandidate> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_MODIFIED,
            MediaStore.Downloads.RELATIVE_PATH
        )
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
        val selectionArgs = arrayOf("%.apk")
        val sortOrder = "${MediaStore.Downloads.DATE_MODIFIED} DESC"
        val candidates = mutableListOf<ApkFileCandidate>()

        contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
            val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)

            while (cursor.moveToNext()) {
                val apkName = cursor.getString(nameIndex).orEmpty()
                if (!apkName.endsWith(".apk", ignoreCase = true)) continue

                val uri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex))
                // openInputStream may return null or throw; either case counts as unreadable and
                // the row is skipped.
                val canOpen = kotlin.runCatching {
                    contentResolver.openInputStream(uri)?.use { true } ?: false
                }.getOrDefault(false)
                if (!canOpen) continue

                val relativePath = cursor.getString(pathIndex).orEmpty()
                candidates.add(
                    ApkFileCandidate(
                        apkName = apkName,
                        filePath = if (relativePath.isBlank()) uri.toString() else "$relativePath$apkName",
                        fileSize = cursor.getLong(sizeIndex),
                        modifiedTime = cursor.getLong(modifiedIndex) * 1000L,
                        uri = uri
                    )
                )
            }
        }
        return candidates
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

    /**
     * Kept as a public entry point; it shares the guarded exit path.
     */
    fun exitAPP() {
        returnToSearchDevice()
    }

    /**
     * Cleans up connections, brings the search screen forward without animation, and calls
     * super.finish() directly, because this class's finish() override would only repeat the
     * cleanup that has already run.
     */
    internal fun returnToSearchDevice() {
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
        // After the close, 4002 is stored as the close code and the latency is cleared, so the
        // next pushed state reports that code with no delay.
        WebSocketPingPong.close()
        currentCloseCode = 4002
        delayTime = null
    }

    /**
     * Each listener step is sent to the page as an event named by callbackName, or buffered while
     * the page is in the background. The request id is passed to the download manager and used in
     * failure logs.
     */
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
                    // Sent with the final byte count as download and the file name actually
                    // written to disk.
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
        // The manager is initialized before its receiver is set; onDestroy removes the receiver
        // and releases the manager.
        Logger.i("registerWifiStateManager")
        // 初始化 WiFi 状态管理器
        WifiStateManager.init(this)
        WifiStateManager.setWifiStateReceiver(WifiStateListener())
    }

    override fun onStop() {
        super.onStop()
        // Pausing timers stops JavaScript timers in every WebView of the process, not only this
        // one.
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
        // The diagnostic manager is told the page is in the background, and RTDE delivery to the
        // page is turned off until resume.
        networkDiagnosticManager.setForeground(false)
        voiceAudioArbitrator.pageInForeground = false
        setRtdeJsBridgeEnabledAsync(false)
    }

    /**
     * The WebView is resumed and the page told RESUMED directly, then the same steps are posted
     * together with flushing of buffered messages. RTDE delivery is enabled again through the
     * generation-checked async call.
     */
    override fun onResume() {
        super.onResume()
        auboWeb?.webLifeCycle?.onResume()
        pageInForeground = true
        networkDiagnosticManager.setForeground(true)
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
        voiceAudioArbitrator.pageInForeground = true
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

    /**
     * Lifecycle sync is skipped, with a warning, when no WebView has been assigned yet.
     */
    private fun getReadyWebView(): WebView? {
        return if (::mWebView.isInitialized) {
            mWebView
        } else {
            Logger.w("RobotMainActivity", "WebView 尚未初始化，跳过生命周期同步")
            null
        }
    }

    /**
     * Sends the enum's name, such as "STOPPED" or "RESUMED", as the lifecycle state.
     */
    private fun sendWebActivityState(webView: WebView, state: ActivityLifecycleState) {
        JsBridgeManager.sendEvent(
            webView,
            BridgeMethod.WEB_ACTIVITY_STATE.methodName,
            AuboBridgeData.WebActivityLifecycleState(state.name)
        )
    }

    /**
     * Teardown order matters: listeners and queued runnables go first, then voice, TTS and
     * connections, then observers, and the WebView is destroyed last. The SDK bridge releases the
     * WebView before it is destroyed.
     */
    override fun onDestroy() {
        // Cleared first so isRunning() reports false during the rest of teardown.
        running = false
        legacyImeLayoutListener?.let { listener ->
            val observer = mBind.root.viewTreeObserver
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
        // Releasing the arbitrator and dropping the wake manager means no more voice events try to
        // reach the page.
        voiceAudioArbitrator.release()
        voiceWakeManager = null
        // Pending TTS callers are failed before the engine shuts down, so none is left waiting.
        releaseTextToSpeech()
        cleanUpConnections()
        // Any failure here is ignored so the remaining teardown still runs.
        try {
            EventBus.getDefault().unregister(this)
        } catch (_: Throwable) {}
        WifiStateManager.removeWifiStateReceiver()
        WifiStateManager.release(this)
        networkDiagnosticManager.release()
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

    /**
     * The arbitrator calls this; the callback object reports a single granted or denied result
     * through onResult.
     */
    internal fun requestRecordAudioPermission(onResult: (Boolean) -> Unit) {
        XXPermissions.with(this)
            .permission("android.permission.RECORD_AUDIO")
            .request(RecordAudioPermissionCallback(onResult, this))
    }

    internal fun startVoiceWakeListening() {
        // Reuses an existing manager. Otherwise a new one is created and kept in voiceWakeManager,
        // so later calls share it.
        val manager = voiceWakeManager ?: VoiceWakeManager(
            this,
            object : VoiceWakeManager.Listener {
                override fun onWakeWordDetected(score: Float) {
                    // 仅在本页面处于前台、已启用且未被Web音频采集占用的时候触发
                    if (!voiceAudioArbitrator.pageInForeground
                        || !voiceAudioArbitrator.voiceWakeEnabled
                        || voiceAudioArbitrator.webAudioCaptureActive
                        || !::mWebView.isInitialized
                    ) {
                        return
                    }
                    // Opens the page's command dialog by sending a TOGGLE_COMMAND_DIALOG event
                    // with true.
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

        // start() is called on every request, including when the manager already existed.
        manager.start()
    }

    internal fun stopVoiceWakeListening() {
        voiceWakeManager?.stop()
    }

    /**
     * Text is trimmed first; for example "  hi " becomes "hi", and blank or missing text is
     * rejected at once. Otherwise the engine is prepared and SpeakTextTtsCallback speaks the text
     * with the request's settings.
     */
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
            onReady = SpeakTextTtsCallback(request, this, callback, text),
            onFailed = TtsErrorCallback(callback)
        )
    }

    private fun ensureTextToSpeech(onReady: (TextToSpeech) -> Unit, onFailed: (String) -> Unit) {
        runOnUiThread {
            val tts = textToSpeech
            // An engine that is already ready is used straight away, and nothing is queued.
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

            // Installed engines are queried only when a new engine is about to be created.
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

    /**
     * Lists services that handle the TTS service action as "package/class". A query failure is
     * logged and treated as no engine installed.
     */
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
        // Any earlier timeout is removed first, so only one is queued.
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
        textToSpeechHandler.postDelayed(timeoutRunnable, TTS_INIT_TIMEOUT_MS)
    }

    /**
     * Removes the queued timeout and forgets it; calling it with nothing queued does nothing.
     */
    private fun clearTextToSpeechInitTimeout() {
        textToSpeechInitTimeoutRunnable?.let {
            textToSpeechHandler.removeCallbacks(it)
        }
        textToSpeechInitTimeoutRunnable = null
    }

    /**
     * Speech is played as media content, so it follows the media volume.
     */
    private fun configureTextToSpeechEngine(tts: TextToSpeech) {
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
    }

    /**
     * The queue is copied and cleared before the callbacks run, so a callback that queues a new
     * request is not failed along with this batch.
     */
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

    /**
     * Also works when no engine exists: the timeout and the ready flag are still cleared.
     */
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
            // A single part becomes a language-only locale, for example "fr" gives Locale("fr");
            // "de_at" gives Locale("de", "AT").
            1 -> java.util.Locale(parts[0])
            else -> java.util.Locale(parts[0], parts[1].uppercase())
        }
    }

    /**
     * Every finish goes through cleanup first; the connectionsCleanedUp guard makes repeated calls
     * cheap.
     */
    override fun finish() {
        cleanUpConnections()
        super.finish()
    }

    /**
     * Hides both bars; a swipe shows them briefly, after which they hide again.
     */
    private fun hideSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * The API 35+ brand mode already keeps the navigation bar visible, so it is left alone there.
     */
    private fun showNavigationBarForIme() {
        if (isXiaomiImeCompatMode()) {
            return
        }
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.show(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * Returns without acting while the activity is finishing or destroyed, while the window lacks
     * focus, or in the API 35+ brand mode, whose bars are managed by initStableSystemUI.
     */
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
            if (!applyLegacyHuaweiImePadding(mBind.root)) {
                return
            }
        }
        // Bars are hidden only when the keyboard is known to be closed.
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
            applyLegacyHuaweiImePadding(mBind.root)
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
        // RTDE callbacks are dropped before the disconnect, so no further topic data is sent
        // toward the page.
        AuboSdkBridgeManager.getInstance().clearAllRtdeCallbacks()
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        // The socket is closed with its state callback detached, so this deliberate close does not
        // trigger any state push.
        closeBackendSocket(true)
        // The robot network binding is released last, after both connections over it are closed.
        RobotNetworkBinder.unbind(applicationContext)
    }

    // =========================
    // 通用发送：在前台且已附加则直发，否则入缓存
    // =========================
    private fun postOrBuffer(callbackId: String, params: String, timestamp: String, method: String) {
        // Parsed once, so a buffered response carries the same value type as a direct one.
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

    /**
     * Turns response text into a bridge value. For example, "{\"a\":1}" becomes a JSONObject,
     * "[1]" a JSONArray, and "42" stays the string "42", not a number.
     */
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

    /**
     * The caller a pending directory picker must answer; it is stored so the reply reaches the
     * original WebView, id and method.
     */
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
            // Only the newest state is kept, and connect-state events already queued are removed,
            // so a flush cannot replay stale states. flushPendingConnectStateIfReady sends the
            // kept state on resume, before the other buffered messages.
            pendingLatestConnectState = connectStateData
            removeBufferedConnectStateEvents()
        }
    }

    /**
     * 统一事件投递入口：只有 **pageInForeground 且 WebView 已 attach** 才 `post { send }`；否则入队（关页/未 attach 不 post）。
     */
    private fun postOrBufferEvent(eventName: String, data: Any?, ts: String) {
        // Events are held, not posted, while the page is in the background or detached, so nothing
        // runs JavaScript in a stopped page.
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
        // Keeps the relative order of every other response and event.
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
        val batch = ArrayList<PendingMessage>(PENDING_FLUSH_BATCH_SIZE)
        // At most 10 messages go out per post; 25 queued messages go out as 10, 10 and 5, about 16
        // ms apart.
        while (batch.size < PENDING_FLUSH_BATCH_SIZE && pendingEvents.isNotEmpty()) {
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

    /**
     * Responses and events keep their own bridge call shapes; the stored timestamp is not sent.
     */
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

    /**
     * Sends the single kept connect state; it is cleared first so it goes out once.
     */
    private fun flushPendingConnectStateIfReady(wv: WebView) {
        if (!::mWebView.isInitialized || !wv.isAttachedToWindow) return
        val pending = pendingLatestConnectState ?: return
        // Cleared before posting so repeated flush calls send the buffered state only once.
        pendingLatestConnectState = null
        wv.post {
            JsBridgeManager.sendEvent(wv, BridgeMethod.CONNECT_STATE_CHANGE.methodName, pending)
        }
    }

    /**
     * Resets the IME tracker only when the window shape really changed. When the frontend follows
     * the system language, the page is sent the new primary locale.
     */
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
            legacyImeLayoutTracker.reset(keepKeyboardVisible = imeVisible)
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

    /**
     * Maps a platform locale to the language code the page expects.
     */
    fun Locale.toFrontendLang(): String = FrontendLanguageSettings.toFrontendLanguage(this)

    /**
     * Both flags opt this screen into the test panel and its connection-state simulation, which
     * onAppTestSimulationChanged and getCurrentConnectStateData consume.
     */
    override fun supportsAppTestPanel(): Boolean = true

    override fun supportsAppTestStateSimulation(): Boolean = true

    /**
     * One APK found by a scanner. The filesystem scan sets file and the MediaStore scan sets uri;
     * install uses uri first. modifiedTime is in milliseconds for both sources.
     */
    data class ApkFileCandidate(
        val apkName: String,
        val filePath: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val file: File? = null,
        val uri: Uri? = null
    )

    /**
     * Pairs the two callbacks of one TTS caller; exactly one of them is invoked.
     */
    private data class PendingTextToSpeechRequest(
        val onReady: (TextToSpeech) -> Unit,
        val onFailed: (String) -> Unit
    )

    /**
     * 待就绪后再投递的消息：响应与普通事件，共用 [pendingEvents] 队列以保证 FIFO。
     */
    sealed class PendingMessage {
        /**
         * A deferred response: id is the caller's callback id and params is the already parsed
         * value.
         */
        data class Response(
            val id: String,
            val method: String,
            val params: Any?,
            val ts: String
        ) : PendingMessage()

        /**
         * A deferred event: eventName is sent as the bridge event name with data as its payload.
         */
        data class Event(
            val eventName: String,
            val data: Any?,
            val ts: String
        ) : PendingMessage()
    }
}
