package cn.galritra.auboweb

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import cn.galritra.baseframe.util.Logger

/**
 * The client AuboWeb installs on its WebView. Pages of the web's own schemes load in the WebView;
 * a link of another scheme (tel:, mailto:, intent:, an app's own scheme) is offered to the app that
 * handles it, as [OpenOtherPageWays] says, and one that no app handles is dropped when unknown URLs
 * are intercepted. A failed main-frame load shows the error page. Every callback is then passed on
 * to the caller's client.
 */
class DefaultWebClient internal constructor(
    private val activity: Activity,
    private val delegate: android.webkit.WebViewClient,
    private val openOtherPageWays: OpenOtherPageWays,
    private val interceptUnknownUrl: Boolean,
    private val errorPage: MainFrameErrorPage?,
) : android.webkit.WebViewClient() {

    /** How a link to another app is opened. */
    enum class OpenOtherPageWays {
        /** 打开其他应用前弹窗询问用户 */
        ASK
    }

    /** Main-frame URLs whose last load failed; the error page shows when such a load finishes. */
    private val failedUrls = mutableSetOf<String>()

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (handleOtherApp(request.url)) return true
        return delegate.shouldOverrideUrlLoading(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (handleOtherApp(Uri.parse(url))) return true
        @Suppress("DEPRECATION")
        return delegate.shouldOverrideUrlLoading(view, url)
    }

    /** True when the URL is not for the WebView and has been taken care of here. */
    private fun handleOtherApp(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme in WEB_SCHEMES) return false
        val intent = try {
            if (scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
        } catch (e: Exception) {
            Logger.w(TAG, "bad url $uri: ${e.message}")
            return interceptUnknownUrl
        }
        val handlers = activity.packageManager.queryIntentActivities(intent, 0)
        if (handlers.isEmpty()) {
            Logger.w(TAG, "no app for $uri, intercepted=$interceptUnknownUrl")
            return interceptUnknownUrl
        }
        when (openOtherPageWays) {
            OpenOtherPageWays.ASK -> {
                if (activity.isFinishing) return true
                AlertDialog.Builder(activity)
                    .setTitle("提示")
                    .setMessage("是否离开当前页面，打开其他应用？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开") { _, _ -> startOtherApp(intent) }
                    .show()
            }
        }
        return true
    }

    private fun startOtherApp(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "open other app failed: ${e.message}")
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        delegate.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (errorPage != null) {
            if (url != null && failedUrls.remove(url)) {
                errorPage.show(view)
            } else {
                errorPage.hide()
            }
        }
        delegate.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            Logger.w(TAG, "main frame error ${error.errorCode} ${error.description} ${request.url}")
            failedUrls.add(request.url.toString())
        }
        delegate.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        delegate.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        delegate.onReceivedSslError(view, handler, error)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return delegate.shouldInterceptRequest(view, request)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        return delegate.onRenderProcessGone(view, detail)
    }

    private companion object {
        const val TAG = "DefaultWebClient"
        val WEB_SCHEMES = setOf("http", "https", "file", "about", "data", "javascript", "blob", "content")
    }
}
