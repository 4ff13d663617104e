package cn.galritra

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import cn.galritra.ui.activity.RobotMainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * J18: voice wake from the main page. Listening opens the microphone (Robolectric's AudioRecord)
 * and starts the wake-word detector, whose TF Lite models are not in the project: each start runs
 * up to the detector and ends on its error path, which the app logs. So a start is seen as that log.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class VoiceWakeTest {
    @After
    fun tearDown() = AppDriver.reset()

    private fun listeningStarts() = ShadowLog.getLogs().filter { it.msg?.contains("启动语音唤醒失败") == true }

    private fun call(page: RobotMainActivity, method: String, key: String, value: Boolean): Boolean {
        val answer = PageBridge.call(page, method, JSONObject().put(key, value))!!
        AppDriver.run(300)
        return answer.getJSONObject("params").getBoolean(key)
    }

    @Test
    fun voiceWakeListensWhileOnAndNoWebAudioCaptureRuns() {
        val page = PageBridge.openMainPage("Robot A")
        assertTrue(listeningStarts().isEmpty())

        assertTrue(call(page, "isAiAssistantVoiceWakeupSupported", "voiceWakeup", true))
        assertEquals(PackageManager.PERMISSION_GRANTED, AppDriver.app.checkSelfPermission(Manifest.permission.RECORD_AUDIO))
        val starts = listeningStarts()
        assertEquals(1, starts.size)
        // The microphone opened; the detector stopped at its missing model.
        assertTrue(starts[0].msg, starts[0].msg.contains("wakeword/melspectrogram.tflite"))

        // The page's own audio capture stops listening; its end starts it again.
        assertTrue(call(page, "setWebAudioCaptureState", "active", true))
        assertEquals(1, listeningStarts().size)
        assertFalse(call(page, "setWebAudioCaptureState", "active", false))
        assertEquals(2, listeningStarts().size)
        assertTrue(call(page, "setWebAudioRecordingEnabled", "enabled", true))
        assertEquals(2, listeningStarts().size)
        assertFalse(call(page, "setWebAudioRecordingEnabled", "enabled", false))
        assertEquals(3, listeningStarts().size)

        // Turned off, nothing starts it.
        assertFalse(call(page, "isAiAssistantVoiceWakeupSupported", "voiceWakeup", false))
        call(page, "setWebAudioCaptureState", "active", true)
        call(page, "setWebAudioCaptureState", "active", false)
        assertEquals(3, listeningStarts().size)
    }

    @Test
    fun aRefusedMicrophonePermissionLeavesItStopped() {
        val page = PageBridge.openMainPage("Robot A")
        AppDriver.allowPermissions = false

        assertTrue(call(page, "isAiAssistantVoiceWakeupSupported", "voiceWakeup", true))
        val asked = shadowOf(page).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked)
        assertTrue(listeningStarts().isEmpty())
        // Refused for good: the app's settings page opens, where it can be granted.
        val settings = AppDriver.otherIntents.single { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals(Uri.fromParts("package", AppDriver.app.packageName, null), settings.data)
    }

    /** A microphone / camera request of the page's JavaScript, as the WebView hands it to the chrome client. */
    private class PageMediaRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/web/dist/index.html")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun thePagesMicrophoneRequestGetsOnlyAudioAndPausesVoiceWake() {
        val page = PageBridge.openMainPage("Robot A")
        call(page, "isAiAssistantVoiceWakeupSupported", "voiceWakeup", true)
        assertEquals(1, listeningStarts().size)
        val chrome = shadowOf(page.mWebView).webChromeClient

        val cameraOnly = PageMediaRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(cameraOnly)
        AppDriver.run(200)
        assertTrue(cameraOnly.denied)

        val microphone = PageMediaRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(microphone)
        AppDriver.run(200)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), microphone.granted)
        // The page's capture holds the microphone until the page says it ended.
        assertEquals(1, listeningStarts().size)
        assertFalse(call(page, "setWebAudioCaptureState", "active", false))
        assertEquals(2, listeningStarts().size)
    }
}
