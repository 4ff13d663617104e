/*
 * Turns a TTS error message into a failed TextToSpeechResponse that carries the message, and
 * passes it to onResult.
 */
package cn.galritra.ui.activity

import cn.galritra.data.bridge.AuboBridgeData.TextToSpeechResponse

/**
 * TTS 错误回调：封装为失败的 TextToSpeechResponse 并回调。
 *
 */
internal class TtsErrorCallback(
    private val onResult: (TextToSpeechResponse) -> Unit,
) : (String) -> Unit {
    override fun invoke(error: String) {
        onResult(TextToSpeechResponse(false, error))
    }
}
