package cn.galritra.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.WindowInsetsControllerCompat
import cn.galritra.api.NetUrl
import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.CommonInfo
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.ui.widget.WebLayout
import cn.galritra.util.AuboWebChromeCLient
import cn.galritra.util.GsonUtil
import cn.galritra.util.LegacyImeLayoutTracker
import cn.galritra.viewmodel.RobotMainViewModel

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {
    private var addJsBridge = false
    private var auboWeb: AuboWeb? = null
    private var commonInfoServer: CommonInfo? = null
    private var splashImagePath: String? = null

    lateinit var mWebChromeClient: AuboWebChromeCLient

    private var imeVisible = false
    private var legacyImeLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private val legacyImeVisibleFrame = Rect()
    private val legacyImeLocation = IntArray(2)
    private val legacyImeDisplayMetrics = DisplayMetrics()
    private lateinit var legacyImeLayoutTracker: LegacyImeLayoutTracker
    private lateinit var legacyImeCloseCheckRunnable: Runnable
    private lateinit var safeWebViewClient: WebViewClient

    private fun initData() {
        // 接收 Intent 传递的参数
        splashImagePath = intent.getStringExtra("extra_seamless_bg_path")
        commonInfoServer = intent.getParcelableExtra("commonServerInfo")
        
        // 从 Intent 接收 IP 地址并设置
        val robotIp = intent.getStringExtra("extra_robot_ip")
        if (!robotIp.isNullOrEmpty()) {
            AUBOSingle.setIPAddress(robotIp)
            NetUrl.updateRobotBaseUrl(robotIp)
            // 仅在 commonInfo 和其 serverIp 存在时比较
            val serverIp = commonInfoServer?.serverIp
            if (!serverIp.isNullOrEmpty() && commonInfoServer?.serverIp != robotIp) {
                Logger.w("RobotMainActivity initData, IP mismatch. entryIp=$robotIp, commonInfo.serverIp=${commonInfoServer?.serverIp}")
            } else {
                Logger.i("RobotMainActivity initData, ip=$robotIp, commonInfo.id=${commonInfoServer?.id}")
            }
        }
        
        if (!splashImagePath.isNullOrEmpty()) {
            applySplashBackground(splashImagePath!!)

            // 显示闪屏 view
            mBind.flSplashView.visibility = View.VISIBLE
        } else {
            mBind.flSplashView.visibility = View.VISIBLE
        }
    }

    private fun observeUploadLogResult() {
        mViewModel.uploadLogToWebLiveData.observe(this) {
            postOrBuffer(it.callbackId, GsonUtil.toJson(it.data), System.currentTimeMillis().toString(), BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName)
        }
    }

    private fun applySplashBackground(path: String) {
        val targetWidth = mBind.root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val targetHeight = mBind.root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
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
        val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return
        val drawable = BitmapDrawable(resources, bitmap)
        mBind.flSplashView.background = drawable
    }

    private fun isHuaweiOrHonor(): Boolean =
        Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) ||
            Build.BRAND.equals("HONOR", ignoreCase = true)

    private fun isLegacyHuaweiImeCompatMode(): Boolean =
        isHuaweiOrHonor() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    private fun isXiaomiImeCompatMode(): Boolean =
        (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
            Build.BRAND.equals("Redmi", ignoreCase = true)) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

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
        window.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        applyStableInsetsTo(mBind.linMainWeb)
    }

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

    fun initHuaWeiSystemUI() {
        immersive(0, false)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        hideSystemUI()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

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
        window.softInputMode = imeCompatMode or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, 0)

        if (isLegacyHuaweiImeCompatMode()) {
            legacyImeLayoutTracker.reset()
            legacyImeLayoutListener?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                applyLegacyHuaweiImePadding(root)
            }
            root.viewTreeObserver.addOnGlobalLayoutListener(listener)
            legacyImeLayoutListener = listener
        }
        ViewCompat.requestApplyInsets(root)
    }

    private fun applyLegacyHuaweiImePadding(
        target: View,
        rootInsets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(target)
    ): Boolean {
        val decorView = window.decorView
        if (!ViewCompat.isLaidOut(target) || decorView.height <= 0) return false

        decorView.getWindowVisibleDisplayFrame(legacyImeVisibleFrame)
        if (legacyImeVisibleFrame.isEmpty) return false

        decorView.getLocationOnScreen(legacyImeLocation)
        val topInWindow = legacyImeLocation[1]

        val systemInsets = rootInsets?.getInsetsIgnoringVisibility(Type.systemBars())
        val imeBottom = when {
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

        if (imeVisible != layout.keyboardShowing || target.paddingBottom != layout.paddingBottom) {
            Logger.i("RobotMainActivity", "旧华为输入法: showing=${layout.keyboardShowing}, " +
                "decorHeight=${decorView.height}, visibleBottom=${legacyImeVisibleFrame.bottom}, " +
                "padding=${layout.paddingBottom}")
        }
        if (target.paddingBottom != layout.paddingBottom) {
            target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, layout.paddingBottom)
        }
        onImeVisibilityChanged(layout.keyboardShowing)
        decorView.removeCallbacks(legacyImeCloseCheckRunnable)
        if (layout.closeCheckDelayMillis > 0L) {
            decorView.postDelayed(legacyImeCloseCheckRunnable, layout.closeCheckDelayMillis)
        }
        return true
    }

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
        window.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        if (!isHuaweiOrHonor()) {
            applyImeInsetsTo(mBind.linMainWeb)
        }
    }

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

    fun initWeb() {
        if (this::mWebChromeClient.isInitialized) {
            mWebChromeClient.cancelPendingFileChooser()
        }
        mWebChromeClient = AuboWebChromeCLient(
            this,
            InitWebFunction1(this),
            InitWebFunction2(voiceAudioArbitrator),
            InitWebFunction3(this)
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
            mWebView = webView
            // 配置关键设置
            val webSettings = mWebView.settings
            webSettings?.allowFileAccess = true
            webSettings?.allowFileAccessFromFileURLs = true
            webSettings?.allowUniversalAccessFromFileURLs = true
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            this.addJsBridge(webView)
        }
    }

}
