package cn.galritra.auboweb

import android.view.ViewGroup
import android.webkit.WebView

/**
 * Supplies the view tree AuboWeb puts into its parent: [getLayout] is added to the parent and
 * [getWebView] is the WebView inside it that AuboWeb drives.
 */
interface IWebLayout {
    fun getLayout(): ViewGroup

    fun getWebView(): WebView
}
