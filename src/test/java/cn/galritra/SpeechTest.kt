/*
 * Exercises the page's textToSpeech request against the system TextToSpeech as shadowed by
 * Robolectric. installEngine registers a TTS service for the engine intent and marks languages
 * available. speak sends a request and returns its id. startEngine completes the newest engine's
 * start-up through its init listener. answer finds the reply for an id among the recorded RPC
 * messages. The tests cover requests queued before start-up and spoken in order, refused blank
 * text, a missing engine or language, and a start-up that times out or fails before a fresh engine
 * is made.
 */
package cn.galritra

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import cn.galritra.ui.activity.RobotMainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * J17: the page's textToSpeech through the system TextToSpeech (Robolectric's shadow is the
 * engine; a test finishes the engine's start-up as the system's TTS service would).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class SpeechTest {
    @After
    fun tearDown() = AppDriver.reset()

    /** The device has a TTS engine that speaks [languages]. */
    private fun installEngine(vararg languages: Locale) {
        // A service entry for the TTS service intent makes the package manager report an installed
        // engine.
        val engine = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = "com.example.tts"
                name = "com.example.tts.TtsService"
            }
        }
        shadowOf(AppDriver.app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
        // Only these locales report as available to the shadow engine.
        languages.forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
    }

    /**
     * Puts text, then language only when given, then any extra fields, and returns the id that
     * send gives back.
     */
    private fun speak(page: RobotMainActivity, text: String, language: String? = null, extra: JSONObject.() -> Unit = {}) =
        PageBridge.send(page, "textToSpeech", JSONObject().put("text", text).apply { language?.let { put("language", it) } }.apply(extra))

    /** The app's answer to the page's request [id], as (success, message); null while none came. */
    private fun answer(page: RobotMainActivity, id: String): Pair<Boolean, String?>? =
        PageBridge.rpcMessages(PageBridge.webView(page))
            .firstOrNull { !it.optBoolean("request") && it.optString("id") == id }
            ?.getJSONObject("params")
            ?.let { it.getBoolean("success") to it.optString("message").takeIf { m -> m.isNotEmpty() && m != "null" } }

    /**
     * run(200) lets the app create its engine. The init listener is then called with the given
     * status, as the system's service would do, and a second run(200) lets the app react.
     */
    private fun startEngine(status: Int = TextToSpeech.SUCCESS): TextToSpeech {
        AppDriver.run(200)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(status)
        AppDriver.run(200)
        return engine
    }

    @Test
    fun twoTextsAreSpokenInOrderAndAnsweredAnEmptyOneIsRefused() {
        installEngine(Locale.SIMPLIFIED_CHINESE, Locale.US)
        val page = PageBridge.openMainPage("Robot A")

        // Both requests wait for the engine's start-up, then are spoken in the order they came.
        val first = speak(page, "机械臂已就绪", "zh-CN")
        // Carries speechRate 5 and queueMode 1, where 1 is TextToSpeech.QUEUE_ADD.
        val second = speak(page, "Robot ready", "en_US") { put("speechRate", 5); put("queueMode", 1) }
        AppDriver.run(200)
        // No answer yet, since the engine has not started.
        assertEquals(null, answer(page, first))
        val engine = startEngine()
        assertEquals(listOf("机械臂已就绪", "Robot ready"), shadowOf(engine).spokenTextList)
        // The engine keeps the second request's US locale and queue mode, because that request was
        // spoken last.
        assertEquals(Locale.US, shadowOf(engine).currentLanguage)
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).queueMode)
        assertEquals(true to null, answer(page, first))
        assertEquals(true to null, answer(page, second))

        // The ready engine speaks the next one at once.
        val third = speak(page, "第三句")
        AppDriver.run(200)
        assertEquals("第三句", shadowOf(engine).lastSpokenText)
        // A request without queueMode is spoken with QUEUE_FLUSH.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).queueMode)
        assertEquals(true to null, answer(page, third))

        val empty = speak(page, "   ")
        AppDriver.run(200)
        // Blank text is refused with a message and never reaches the engine, which stays at 3
        // spoken texts.
        assertEquals(false to "text 不能为空", answer(page, empty))
        assertEquals(3, shadowOf(engine).spokenTextList.size)
    }

    @Test
    fun anUnsupportedLanguageOrNoEngineFails() {
        val page = PageBridge.openMainPage("Robot A")
        // No TTS engine on the device.
        val none = speak(page, "hello", "en")
        AppDriver.run(200)
        // With no resolved engine the request fails with a message instead of waiting.
        assertEquals(false to "当前设备未安装或未启用系统 TTS 引擎", answer(page, none))

        installEngine(Locale.SIMPLIFIED_CHINESE)
        // tlh is not among the available languages, so after start-up the request fails and
        // nothing is spoken.
        val klingon = speak(page, "nuqneH", "tlh")
        startEngine()
        assertEquals(false to "当前设备不支持该播报语言：tlh", answer(page, klingon))
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.isEmpty())
    }

    @Test
    fun anEngineThatDoesNotStartFailsItsRequestsAndTheNextRequestStartsAFreshOne() {
        installEngine(Locale.SIMPLIFIED_CHINESE)
        val page = PageBridge.openMainPage("Robot A")

        val waiting = speak(page, "你好")
        // After 4 s of driven time there is still no reply; 1.5 s more brings the timeout, so the
        // limit lies between 4 and 5.5 s.
        AppDriver.run(4000)
        assertEquals(null, answer(page, waiting))
        val stuck = ShadowTextToSpeech.getLastTextToSpeechInstance()
        AppDriver.run(1500)
        val (ok, message) = answer(page, waiting)!!
        assertFalse(ok)
        assertTrue(message!!, message.startsWith("TTS 引擎初始化超时"))
        // The engine that timed out is shut down.
        assertTrue(shadowOf(stuck).isShutdown)

        // A failed start-up also answers every waiting request and lets the next one retry.
        val failing = speak(page, "你好")
        AppDriver.run(200)
        // The next request creates a new engine instead of reusing the shut-down one.
        assertNotSame(stuck, ShadowTextToSpeech.getLastTextToSpeechInstance())
        // A start-up reported as ERROR fails the waiting request with its own message.
        startEngine(TextToSpeech.ERROR)
        assertTrue(answer(page, failing)!!.second!!.startsWith("TTS 引擎初始化失败"))

        // A further request after the failure gets another engine, which starts and speaks it.
        val retried = speak(page, "你好")
        AppDriver.run(200)
        val engine = startEngine()
        assertEquals(true to null, answer(page, retried))
        assertEquals(listOf("你好"), shadowOf(engine).spokenTextList)
    }
}
