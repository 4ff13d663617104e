package cn.galritra.auboweb

/**
 * The WebViewClient handed to [AuboWeb]. AuboWeb installs its own [DefaultWebClient] on the
 * WebView, which handles error pages and links to other apps and passes every callback on to
 * this client.
 */
open class WebViewClient : android.webkit.WebViewClient()
