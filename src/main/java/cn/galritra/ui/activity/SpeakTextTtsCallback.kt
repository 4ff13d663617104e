/*
 * Runs with a ready TextToSpeech engine, applies the request's language, rate and pitch, speaks
 * the text and reports one TextToSpeechResponse through onResult. A missing or unsupported
 * language returns a failure early, and nothing is spoken.
 */
package cn.galritra.ui.activity

import android.speech.tts.TextToSpeech

import cn.galritra.data.bridge.AuboBridgeData.TextToSpeechRequest
import cn.galritra.data.bridge.AuboBridgeData.TextToSpeechResponse

/**
 * 播报文本回调：在引擎就绪后设置语言、语速、音调并播报。
 *
 */
internal class SpeakTextTtsCallback(
    private val request: TextToSpeechRequest?,
    private val activity: RobotMainActivity,
    private val onResult: (TextToSpeechResponse) -> Unit,
    private val text: String,
) : (TextToSpeech) -> Unit {
    override fun invoke(tts: TextToSpeech) {
        // A null request or a blank language falls back to zh_CN before the activity maps it to a
        // Locale.
        val language = request?.language?.takeIf { it.isNotBlank() } ?: "zh_CN"
        val languageResult = tts.setLanguage(activity.resolveTextToSpeechLocale(language))
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            onResult(TextToSpeechResponse(false, "当前设备不支持该播报语言：$language"))
            return
        }
        // Missing or non-positive values become 1f; the clamp below then turns 5f into 3f and
        // 0.05f into 0.1f.
        val speechRate = request?.speechRate?.takeIf { it > 0f } ?: 1f
        val pitch = request?.pitch?.takeIf { it > 0f } ?: 1f
        tts.setSpeechRate(speechRate.coerceIn(0.1f, 3f))
        tts.setPitch(pitch.coerceIn(0.1f, 3f))
        // queueMode 为 1 时追加到队列，否则打断当前播报
        val queueAdd = request?.queueMode == 1
        // The utterance id is built from the current time in milliseconds, and only the immediate
        // return code of speak() is reported.
        val speakResult = tts.speak(
            text,
            if (queueAdd) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH,
            null,
            "aubo_tts_${System.currentTimeMillis()}",
        )
        onResult(
            TextToSpeechResponse(
                speakResult == TextToSpeech.SUCCESS,
                if (speakResult == TextToSpeech.SUCCESS) null else "TTS 播报启动失败",
            )
        )
    }
}
