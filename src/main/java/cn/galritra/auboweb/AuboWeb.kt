package cn.galritra.auboweb

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A WebView put into a parent view and set up in one builder chain:
 *
 * AuboWeb.with(activity).setAuboWebParent(parent, lp).closeIndicator()...createAuboWeb().ready().go(url)
 *
 * The WebView comes from the [IWebLayout] (or is created when none is given) and sits in a frame
 * with the optional progress indicator and the main-frame error page.
 */
class AuboWeb private constructor(
    /** Gives the WebView AuboWeb drives. */
    val webCreator: WebCreator,
    /** Pauses and resumes the WebView with the page's lifecycle. */
    val webLifeCycle: WebLifeCycle,
) {

    /** How strictly the WebView's JavaScript surface is checked. */
    enum class SecurityType {
        /** Removes the JavaScript interfaces that old system WebViews add by themselves. */
        STRICT_CHECK
    }

    class WebCreator internal constructor(val webView: WebView)

    class WebLifeCycle internal constructor(private val webView: WebView) {
        fun onPause() {
            webView.onPause()
            webView.pauseTimers()
        }

        fun onResume() {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    class Builder internal constructor(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var useIndicator = true
        private var webChromeClient: WebChromeClient? = null
        private var webViewClient: WebViewClient? = null
        private var errorLayoutRes = 0
        private var errorClickViewId = -1
        private var securityType: SecurityType? = null
        private var webLayout: IWebLayout? = null
        private var openOtherPageWays = DefaultWebClient.OpenOtherPageWays.ASK
        private var interceptUnknownUrl = false

        /** The view the web frame is added to, with its layout params. */
        fun setAuboWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams): Builder = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        /** No progress bar over the page. */
        fun closeIndicator(): Builder = apply { useIndicator = false }

        /** A thin progress bar on top of the page while it loads. */
        fun useDefaultIndicator(): Builder = apply { useIndicator = true }

        fun setWebChromeClient(webChromeClient: WebChromeClient): Builder =
            apply { this.webChromeClient = webChromeClient }

        fun setWebViewClient(webViewClient: WebViewClient): Builder = apply { this.webViewClient = webViewClient }

        /**
         * The layout shown instead of the page when its main frame fails to load. A click on the
         * view with [clickViewId] (-1: anywhere on the layout) reloads the page.
         */
        fun setMainFrameErrorView(layoutRes: Int, clickViewId: Int): Builder = apply {
            errorLayoutRes = layoutRes
            errorClickViewId = clickViewId
        }

        fun setSecurityType(securityType: SecurityType): Builder = apply { this.securityType = securityType }

        fun setWebLayout(webLayout: IWebLayout): Builder = apply { this.webLayout = webLayout }

        fun setOpenOtherPageWays(openOtherPageWays: DefaultWebClient.OpenOtherPageWays): Builder =
            apply { this.openOtherPageWays = openOtherPageWays }

        /** Links of a scheme that no installed app handles are dropped instead of loaded. */
        fun interceptUnkownUrl(): Builder = apply { interceptUnknownUrl = true }

        /** Builds the view tree and adds it to the parent. */
        fun createAuboWeb(): PreAuboWeb {
            val parent = requireNotNull(parent) { "setAuboWebParent must be called first" }
            val layout = webLayout
            val webView = layout?.getWebView() ?: WebView(activity)
            val content: View = layout?.getLayout() ?: webView
            val frame = FrameLayout(activity)
            frame.addView(content, FrameLayout.LayoutParams(-1, -1))
            val indicator = if (useIndicator) {
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    visibility = View.GONE
                }.also {
                    val height = (3 * activity.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                    frame.addView(it, FrameLayout.LayoutParams(-1, height))
                }
            } else {
                null
            }
            val errorPage = if (errorLayoutRes != 0) {
                MainFrameErrorPage(frame, errorLayoutRes, errorClickViewId)
            } else {
                null
            }
            parent.addView(frame, layoutParams ?: ViewGroup.LayoutParams(-1, -1))

            val chromeClient = webChromeClient ?: WebChromeClient()
            chromeClient.indicator = indicator
            val client = DefaultWebClient(
                activity,
                webViewClient ?: WebViewClient(),
                openOtherPageWays,
                interceptUnknownUrl,
                errorPage
            )
            return PreAuboWeb(webView, chromeClient, client, securityType)
        }
    }

    /** The built but not yet loaded web view. */
    class PreAuboWeb internal constructor(
        private val webView: WebView,
        private val chromeClient: WebChromeClient,
        private val client: DefaultWebClient,
        private val securityType: SecurityType?,
    ) {
        private var ready = false

        /** Applies the settings and clients; done by [go] when not called before. */
        fun ready(): PreAuboWeb {
            if (ready) return this
            ready = true
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            if (securityType == SecurityType.STRICT_CHECK) {
                LEGACY_JS_INTERFACES.forEach { webView.removeJavascriptInterface(it) }
            }
            webView.webChromeClient = chromeClient
            webView.webViewClient = client
            return this
        }

        /** Loads [url] (nothing when it is null or empty). */
        fun go(url: String?): AuboWeb {
            ready()
            if (!url.isNullOrEmpty()) {
                webView.loadUrl(url)
            }
            return AuboWeb(WebCreator(webView), WebLifeCycle(webView))
        }
    }

    companion object {
        private val LEGACY_JS_INTERFACES = listOf(
            "searchBoxJavaBridge_",
            "accessibility",
            "accessibilityTraversal"
        )

        fun with(activity: Activity): Builder = Builder(activity)
    }
}

/**
 * The error page over the web frame: inflated on the first failure, hidden again when a load
 * finishes without error.
 */
internal class MainFrameErrorPage(
    private val frame: FrameLayout,
    private val layoutRes: Int,
    private val clickViewId: Int,
) {
    private var errorView: View? = null

    fun show(webView: WebView) {
        val view = errorView ?: LayoutInflater.from(frame.context).inflate(layoutRes, frame, false).also { view ->
            val clickTarget = if (clickViewId == -1) view else view.findViewById(clickViewId) ?: view
            clickTarget.setOnClickListener {
                hide()
                webView.reload()
            }
            frame.addView(view, FrameLayout.LayoutParams(-1, -1))
            errorView = view
        }
        view.visibility = View.VISIBLE
        view.bringToFront()
    }

    fun hide() {
        errorView?.visibility = View.GONE
    }
}
