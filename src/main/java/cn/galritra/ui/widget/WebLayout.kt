package cn.galritra.ui.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import cn.galritra.auboweb.IWebLayout
import cn.galritra.databinding.WebContainerBinding

/**
 * The web_container layout as AuboWeb's web layout: its root goes into the page and its WebView is
 * the one AuboWeb drives.
 */
class WebLayout(activity: Activity) : IWebLayout {

    private val binding = WebContainerBinding.inflate(LayoutInflater.from(activity))

    override fun getLayout(): ViewGroup = binding.root

    override fun getWebView(): WebView = binding.webView
}
