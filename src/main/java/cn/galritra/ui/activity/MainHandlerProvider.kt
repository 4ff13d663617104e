/*
 * Supplies a new Handler bound to the main thread's Looper on every call.
 */
package cn.galritra.ui.activity

import android.os.Handler
import android.os.Looper

/**
 * 提供主线程 Handler，用于 textToSpeechHandler 的延迟初始化。
 *
 */
internal object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
