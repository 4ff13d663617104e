package cn.galritra.auboweb

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * The WebChromeClient handed to [AuboWeb]. When the default indicator is used, AuboWeb hands it
 * the progress bar, which follows the page's load progress and hides at 100.
 */
open class WebChromeClient : android.webkit.WebChromeClient() {

    internal var indicator: ProgressBar? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        indicator?.let {
            it.progress = newProgress
            it.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }
    }
}
