package cn.galritra.ui.activity

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.addCallback
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.R
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.config.FrontendPageUrlResolver
import cn.galritra.connect.CommonInfo
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkDiagnosticManager
import cn.galritra.ui.widget.WebLayout
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.util.FrontendThemeSettings
import cn.galritra.util.LegacyImeLayoutTracker
import cn.galritra.viewmodel.RobotMainViewModel
import cn.galritra.voicewake.VoiceAudioArbitrator
import cn.galritra.voicewake.VoiceWakeManager
import java.util.ArrayList
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.greenrobot.eventbus.EventBus

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    private val mainPageUrl by lazy(LazyThreadSafetyMode.NONE) {
        val selectedTheme = FrontendThemeSettings.getSelectedTheme(this)
        FrontendPageUrlResolver.resolve(
            this,
            FrontendPageUrlResolver.WebConfig(pageTheme = selectedTheme.code)
        ).also {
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
    private var auboWeb: AuboWeb? = null

    var commonInfoServer: CommonInfo? = null

    override fun initView(savedInstanceState: Bundle?) {
        running = true
        try {
            val configuration = resources.configuration
            legacyImeWindowSize = Triple(
                configuration.orientation,
                configuration.screenWidthDp,
                configuration.screenHeightDp
            )
            // 根据设备类型选择不同的系统UI初始化方式
            when {
                isHuaweiOrHonor() -> {
                    // 华为/荣耀系统使用特殊处理
                    initHuaWeiSystemUI()
                }
                isXiaomiImeCompatMode() -> {
                    initStableSystemUI()
                }
                else -> {
                    // 其他厂商使用标准处理
                    initSystemUI()
                }
            }
            initData()
            EventBus.getDefault().register(this)
            initWebShell()
            startMainPageOnce()
            registerWifiStateManager()
            observeUploadLogResult()
        } catch (e: Exception) {
            Logger.e(TAG, "initView failed", e)
            finish()
        }
    }

    private fun initWebShell() {
        mWebChromeClient = AuboWebChromeCLient(
            this,
            { newProgress -> Logger.i(TAG, " $newProgress") },
            voiceAudioArbitrator::onWebPermissionRequest,
            { callback -> requestDirectoryPermissionAndOpen(callback) }
        )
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
        auboWeb?.webCreator?.webView?.let { webView ->
            mWebView = webView
            mWebView.isFocusable = true
            mWebView.isFocusableInTouchMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isXiaomiImeCompatMode()) {
                mWebView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            mWebView.settings?.apply {
                setAllowFileAccess(true)
                setAllowFileAccessFromFileURLs(true)
                setAllowUniversalAccessFromFileURLs(true)
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
            }
            addJsBridge(webView)
        }
        // 系统返回键交给前端页面处理
        onBackPressedDispatcher.addCallback(this) {
            if (::mWebView.isInitialized) {
                JsBridgeManager.sendEvent(
                    mWebView, BridgeMethod.ON_NATIVE_BACK.methodName, null
                )
            }
        }
    }

    private fun startMainPageOnce() {
        if (mainPageStarted) {
            return
        }
        mainPageStarted = true
        if (::mWebView.isInitialized) {
            mWebView.loadUrl(mainPageUrl)
        }
        initConnectionManagers()
    }

    private val endDevices: MutableList<AuboBridgeData.DeviceInfoByUDP> = ArrayList()

    var jsPostData: AuboBridgeData.JSPostData? = null
    lateinit var mWebChromeClient: AuboWebChromeCLient
    lateinit var mWebView: WebView
    var addJsBridge = false
    private var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    private var voiceWakeManager: VoiceWakeManager? = null
    private var imeVisible = false
    private val legacyImeVisibleFrame = Rect()
    private val legacyImeLocation = IntArray(2)
    private val legacyImeDisplayMetrics = DisplayMetrics()
    private val legacyImeLayoutTracker = LegacyImeLayoutTracker()
    private val legacyImeCloseCheckRunnable = Runnable {
        if (!isFinishing && !isDestroyed && window.decorView.hasWindowFocus()) {
            applyLegacyHuaweiImePadding(mBind.root)
        }
    }
    private val restoreSystemUiRunnable = Runnable {
        restoreSystemUiIfImeHidden()
    }
    private var pageInForeground = false
    private var connectStatePushJob: Job? = null
    private var disconnectedPushJob: Job? = null
    private var testNetworkRestartJob: Job? = null
    private var networkDisconnectionSimulationActive = false
    private var legacyImeLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var legacyImeWindowSize: Triple<Int, Int, Int>? = null
    private var mainPageStarted = false
    private val connectionScope = CoroutineScope(Dispatchers.Main + Job())
    private val networkDiagnosticManager by lazy {
        NetworkDiagnosticManager(
            applicationContext,
            { commonInfoServer },
            { null }
        )
    }
    private val pendingEvents = ArrayDeque<PendingMessage>()
    private val pendingTextToSpeechRequests = ArrayDeque<PendingTextToSpeechRequest>()
    private var bootDone: Boolean = false
    private var pendingLatestConnectState: AuboBridgeData.ConnectStateData? = null
    private var pendingInstallApkName: String? = null
    private var pendingDirectoryPicker: DirectoryPickerRequest? = null
    private var splashImagePath: String? = null
    @Volatile
    private var connectionsCleanedUp = false
    private var currentCloseCode: Int? = null
    @Volatile
    private var delayTime: Long? = null
    @Volatile
    private var returningToSearchDevice = false
    @Volatile
    private var rtdeBridgeLifecycleGeneration = 0
    @Volatile
    private var webLifecycleGeneration = 0
    private val rtdeBridgeLifecycleMutex = Mutex()
    private val MAX_CACHE = 100

    // 启动超时后不再等待连接信息，直接加载主页面
    private val bootTimeoutRunnable = Runnable {
        if (bootDone) {
            return@Runnable
        }
        bootDone = true
        Logger.w("bootstrap timeout -> keep commonInfoServer from intent and start page")
        startMainPageOnce()
    }

    companion object {
        private const val TAG = "RobotMainActivity"
        private const val BOOT_TIMEOUT_MS = 2500L
        private const val REQUEST_INSTALL_UNKNOWN_APPS = 1002
        private const val REQUEST_PICK_DIRECTORY = 1003
        private const val PENDING_FLUSH_BATCH_SIZE = 10
        private const val TTS_INIT_TIMEOUT_MS = 5000L
        private const val VOICE_WAKE_TEST_MODE = false
        @Volatile
        private var running = false
        fun isRunning() = running
    }

    private val textToSpeechHandler by lazy { Handler(Looper.getMainLooper()) }
    private var textToSpeechInitTimeoutRunnable: Runnable? = null

    private val voiceAudioArbitrator by lazy {
        VoiceAudioArbitrator(
            false,
            { muted: Boolean -> if (muted) textToSpeech?.stop() },
            { textToSpeech?.isSpeaking == true },
            { pageInForeground }
        )
    }

    // 渲染进程崩溃时销毁旧 WebView 并重新创建
    private var safeWebViewClient = object : WebViewClient() {
        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
        ): Boolean {
            if (detail.didCrash()) {
                Logger.e("WebView", "render process gone: " + detail.rendererPriorityAtExit())
                runOnUiThread {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.loadUrl("about:blank")
                    view.removeAllViews()
                    view.destroy()
                    addJsBridge = false
                    mBind.linMainWeb.removeAllViews()
                    initWeb()
                }

                return true
            }
            return super.onRenderProcessGone(view, detail)
        }
    }
}
