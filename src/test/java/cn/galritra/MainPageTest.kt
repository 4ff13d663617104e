/*
 * Robolectric tests open robot A's main page, a WebView activity, and talk to it the way its web
 * page would. PageBridge.send posts a method to the native side, PageBridge.call waits for the
 * reply and returns it, or null, and PageBridge.events reads the messages the native side pushed
 * to the page. RecordingWebViewShadow is installed for the WebView, and shadowOf is used to read
 * loaded URLs, pause, destroy and registered JavaScript interfaces. Each test advances the app
 * with AppDriver.run before checking views, dialogs, sent intents or the top activity, and
 * tearDown ends the activities and resets AppDriver afterwards.
 */
package cn.galritra

import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import cn.galritra.apptest.AppTestRuntimeConfig
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.util.FrontendLanguageSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.net.URLDecoder

/**
 * J6 the main page, J10 app and device info, J11 navigation, J12 clipboard: the robot's main page
 * opened from its card on the search screen, driven through the page's bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class MainPageTest {
    private val robotA = AppDriver.robotA

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    private fun RobotMainActivity.splash(): View = findViewById(R.id.fl_splash_view)

    /** Opens robot A's main page and has the page ask for the alert [method]; the page and the dialog. */
    private fun alert(method: String, title: String, content: String, button: String): Pair<RobotMainActivity, AlertDialog> {
        val page = PageBridge.openMainPage("Robot A")
        PageBridge.send(page, method, JSONObject().put("title", title).put("content", content).put("btnTxt", button))
        AppDriver.run(100)
        return page to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun cardTapOpensTheBundledPageUnderItsSplashUntilThePageIsReady() {
        val page = PageBridge.openMainPage("Robot A")
        val url = shadowOf(page.mWebView).lastLoadedUrl
        assertTrue(url, url.startsWith("file:///android_asset/web/dist/index.html?webConfig="))
        // The part after "webConfig=" is URL-encoded JSON, decoded here before reading its keys.
        val webConfig = JSONObject(URLDecoder.decode(url.substringAfter("webConfig="), "UTF-8"))
        assertEquals("webview", webConfig.getString("htmlSource"))
        // The shipped page must contain closeSplashView, the message this test sends in its place.
        assertTrue(page.assets.open("web/dist/index.html").reader().readText().contains("closeSplashView"))
        assertEquals(View.VISIBLE, page.splash().visibility)

        // The page, once loaded, closes the splash and gets the language.
        PageBridge.send(page, "closeSplashView")
        AppDriver.run(100)
        assertEquals(View.GONE, page.splash().visibility)
        // The last setLanguage event carries the language the app currently uses.
        val language = PageBridge.events(page, "setLanguage").last().getJSONObject("params")
        assertEquals(FrontendLanguageSettings.getEffectiveLanguage(page), language.getString("language"))
    }

    @Test
    fun backKeyLifecycleAndSystemLanguageReachThePage() {
        val page = PageBridge.openMainPage("Robot A")
        // Back is handed to the page as one onNativeBack event, and the activity does not finish.
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, PageBridge.events(page, "onNativeBack").size)
        assertFalse(page.isFinishing)

        val controller = PageBridge.controllerOf(page)
        // Stopping pushes state "STOPPED" and pauses the WebView; restarting through to resume
        // pushes "RESUMED".
        controller.pause().stop()
        AppDriver.run(100)
        assertEquals("STOPPED", PageBridge.events(page, "webActivityState").last().getJSONObject("params").getString("state"))
        assertTrue(shadowOf(page.mWebView).wasOnPauseCalled())
        controller.restart().start().resume()
        AppDriver.run(100)
        assertEquals("RESUMED", PageBridge.events(page, "webActivityState").last().getJSONObject("params").getString("state"))

        // The system language changes: the page follows it (the default), and the activity stays.
        RuntimeEnvironment.setQualifiers("ja-rJP")
        controller.configurationChange(Configuration(page.resources.configuration))
        assertEquals("ja", PageBridge.events(page, "setLanguage").last().getJSONObject("params").getString("language"))
        assertTrue(AppDriver.top === page)
        // A language chosen in the app is not overridden by the system's.
        FrontendLanguageSettings.setFollowSystem(page, false)
        // The count before the Korean change must equal the count after it, so no setLanguage is
        // sent once following the system is off.
        val sent = PageBridge.events(page, "setLanguage").size
        RuntimeEnvironment.setQualifiers("ko-rKR")
        controller.configurationChange(Configuration(page.resources.configuration))
        assertEquals(sent, PageBridge.events(page, "setLanguage").size)
    }

    @Test
    fun aFrontendServerSetInTheTestToolsServesThePage() {
        // As the test settings dialog saves it (J5).
        AppTestRuntimeConfig.save(AppDriver.app, AppTestRuntimeConfig.Settings(frontendServerIp = robotA, frontendServerPort = 9090))
        val page = PageBridge.openMainPage("Robot A")
        val url = shadowOf(page.mWebView).lastLoadedUrl
        assertTrue(url, url.startsWith("http://$robotA:9090/?webConfig="))
        assertTrue(url, url.endsWith("#/dashboard"))
    }

    @Test
    fun pageGetsTheAppDeviceAndRobotInfo() {
        // Known brand and manufacturer values so the device info can be compared against them.
        ShadowBuild.setBrand("BrandX")
        ShadowBuild.setManufacturer("MakerY")
        val page = PageBridge.openMainPage("Robot A")

        val config = PageBridge.call(page, "getWebConfig")!!.getJSONObject("params")
        assertEquals("nativeSdk", config.getString("sdkType"))
        // The first entry of showIpDialog must be "native".
        assertEquals("native", config.getJSONArray("showIpDialog").getString(0))
        assertEquals("webview", PageBridge.call(page, "isNativeApp")!!.getJSONObject("params").getString("htmlSource"))

        val device = PageBridge.call(page, "getClientDeviceInfo")!!.getJSONObject("params")
        assertEquals("BrandX", device.getString("deviceBrand"))
        assertEquals("MakerY", device.getString("manufacturer"))
        assertEquals(page.packageName, device.getString("appId"))
        assertEquals("Android", device.getString("platform"))
        // The app's version as the package has it (the splash and the update check read it there).
        val installed = page.packageManager.getPackageInfo(page.packageName, 0)
        // Both version fields are compared with the installed package's values, the code as a
        // string.
        assertEquals(installed.longVersionCode.toString(), device.getString("appVersionCode"))
        assertEquals(installed.versionName, device.getString("appVersionName"))

        // The robot the card was tapped for, as the robot reported itself.
        val server = PageBridge.call(page, "getCommonServerInfo")!!.getJSONObject("params")
        assertEquals("Robot A", server.getString("name"))
        assertEquals("server-" + robotA.replace(".", "-"), server.getString("serverId"))
    }

    @Test
    fun exitAppReturnsToTheSearchScreen() {
        val page = PageBridge.openMainPage("Robot A")
        // exitAPP finishes the page and leaves the search screen on top.
        PageBridge.send(page, "exitAPP")
        AppDriver.run(500)
        assertTrue(page.isFinishing)
        assertTrue(AppDriver.top is SearchDeviceActivity)
    }

    @Test
    fun alertsLeaveThePageOnlyWhenTheirButtonIsTapped() {
        val (page, dialog) = alert("showGoToWifiAlert", "No Wi-Fi", "Connect to the robot's Wi-Fi", "Settings")
        assertTrue(dialog.isShowing)
        // While the dialog shows, the page stays on top.
        assertTrue(AppDriver.top === page)
        // Tapping the positive button sends the Wi-Fi settings intent and returns to the search
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.run(500)
        assertTrue(AppDriver.otherIntents.any { it.action == Settings.ACTION_WIFI_SETTINGS })
        assertTrue(AppDriver.top is SearchDeviceActivity)
    }

    @Test
    fun exitAlertButtonReturnsToTheSearchScreen() {
        val (page, dialog) = alert("showExitAppAlert", "Exit", "Leave the robot?", "OK")
        // The dialog's message view shows the content that was sent.
        assertEquals("Leave the robot?", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.run(500)
        assertTrue(page.isFinishing)
        assertTrue(AppDriver.top is SearchDeviceActivity)
    }

    @Test
    fun wifiSettingsReloadAndSoftKeyboard() {
        val page = PageBridge.openMainPage("Robot A")
        PageBridge.send(page, "goToWifiSetting")
        AppDriver.run(100)
        assertTrue(AppDriver.otherIntents.any { it.action == Settings.ACTION_WIFI_SETTINGS })

        // false sets FLAG_ALT_FOCUSABLE_IM on the window and true clears it again.
        PageBridge.send(page, "setSoftKeyboardEnabled", JSONObject().put("enabled", false))
        AppDriver.run(100)
        assertTrue(page.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0)
        PageBridge.send(page, "setSoftKeyboardEnabled", JSONObject().put("enabled", true))
        AppDriver.run(100)
        assertTrue(page.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM == 0)

        // A new WebView loads the page again and serves the bridge.
        val old = page.mWebView
        val url = shadowOf(old).lastLoadedUrl
        // A reload must build a new WebView, destroy the old one, load the same URL and register
        // "auboJsBridge" again, so that calls are still answered afterwards.
        PageBridge.send(page, "reloadWebView")
        AppDriver.run(200)
        assertNotSame(old, page.mWebView)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals(url, shadowOf(page.mWebView).lastLoadedUrl)
        assertNotNull(shadowOf(page.mWebView).getJavascriptInterface("auboJsBridge"))
        assertNotNull(PageBridge.call(page, "isNativeApp"))
    }

    @Test
    fun copiedTextComesBackOnPaste() {
        val page = PageBridge.openMainPage("Robot A")
        // With nothing copied yet, the paste reply is an empty string.
        assertEquals("", PageBridge.call(page, "pasteClipboard")!!.getJSONObject("params").getString("clipboardText"))
        PageBridge.send(page, "copyClipboard", JSONObject().put("clipboardText", "joint q1 = 0.52"))
        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("joint q1 = 0.52", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("joint q1 = 0.52", PageBridge.call(page, "pasteClipboard")!!.getJSONObject("params").getString("clipboardText"))
    }

    @Test
    fun requestsTheAppCannotServeAreDropped() {
        val page = PageBridge.openMainPage("Robot A")
        // An unknown method gets no reply within 500 ms, so call returns null.
        assertNull(PageBridge.call(page, "noSuchMethod", JSONObject().put("x", 1), ms = 500))
        // Not JSON, and a notification (request=false): nothing is answered, the page stays.
        PageBridge.sendRaw(page, "{oops")
        // A message with request set to false gets no reply with id "n1", and the page keeps
        // running and answering calls.
        PageBridge.sendRaw(page, JSONObject().put("request", false).put("id", "n1").put("method", "getWebConfig").toString())
        AppDriver.run(300)
        assertTrue(PageBridge.rpcMessages(page.mWebView).none { it.optString("id") == "n1" })
        assertFalse(page.isFinishing)
        assertNotNull(PageBridge.call(page, "isNativeApp"))
    }

    @Test
    fun theBundledPageReadsNoOtherFileOrOrigin() {
        val page = PageBridge.openMainPage("Robot A")
        // Both file-URL access settings are off, and they are checked again on the WebView that
        // the reload builds.
        assertFalse(page.mWebView.settings.allowFileAccessFromFileURLs)
        assertFalse(page.mWebView.settings.allowUniversalAccessFromFileURLs)
        // The same for the web view that a reload builds.
        PageBridge.send(page, "reloadWebView")
        AppDriver.run(200)
        assertFalse(page.mWebView.settings.allowFileAccessFromFileURLs)
        assertFalse(page.mWebView.settings.allowUniversalAccessFromFileURLs)
    }
}
