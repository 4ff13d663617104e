package cn.galritra.ui.activity

import android.webkit.WebView

import cn.galritra.data.bridge.AuboBridgeData.TextToSpeechResponse
import cn.galritra.data.bridge.JsBridgeManager

/**
 * 网页桥接回包适配器：把 TTS 结果投递到 WebView 主线程并写回 JSBridge。
 *
 */
internal class WebBridgeResponseSender(
    private val webView: WebView,
    private val id: String,
    private val method: String,
) : (TextToSpeechResponse) -> Unit {
    override fun invoke(response: TextToSpeechResponse) {
        // The reply is posted to the WebView's thread.
        webView.post {
            JsBridgeManager.sendResponse(webView, id, method, response)
        }
    }
}
