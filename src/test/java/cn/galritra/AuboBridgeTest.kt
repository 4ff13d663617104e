package cn.galritra

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import cn.galritra.connect.DeviceManager
import cn.galritra.ui.activity.EmptyWebActivity
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J24: the older bridge AuboBridge, registered by a page's host as the object "AuboBridge". The
 * page calls its postMessage({action, data}) and gets the answers through javascript: callbacks
 * named after the action. No page script runs under Robolectric: the test calls postMessage as the
 * page does and reads the address the WebView was given.
 */
@RunWith(RobolectricTestRunner::class)
class AuboBridgeTest {
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB

    @After
    fun tearDown() = AppDriver.reset()

    /** A bare web page whose host registers AuboBridge on its web view. */
    private fun pageWithBridge(): WebView {
        val page = AppDriver.start(Intent(AppDriver.app, EmptyWebActivity::class.java))
        AppDriver.run(300)
        val webView = AppDriver.views(page, WebView::class.java).single()
        webView.addJavascriptInterface(AuboBridge(webView, page), "AuboBridge")
        return webView
    }

    /**
     * The page calls AuboBridge.postMessage({action, data}) (from the WebView's own thread, as a
     * page does); the address the WebView was given last, then.
     */
    private fun postMessage(webView: WebView, action: String, data: String? = null): String? {
        val bridge = shadowOf(webView).getJavascriptInterface("AuboBridge") as AuboBridge
        val message = JSONObject().put("action", action).apply { if (data != null) put("data", data) }
        val t = Thread({ bridge.postMessage(message.toString()) }, "JavaBridge")
        t.start()
        t.join(5000)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastLoadedUrl
    }

    /** As [postMessage], for an action that answers: the callback the page got, name and argument. */
    private fun post(webView: WebView, action: String, data: String? = null): Pair<String, String> {
        val before = shadowOf(webView).lastLoadedUrl
        val url = postMessage(webView, action, data)
        assertTrue("no callback for $action", url != before)
        val call = Regex("""^javascript:(\w+)\((.*)\)$""", RegexOption.DOT_MATCHES_ALL).find(url!!)!!
        return call.groupValues[1] to argument(call.groupValues[2])
    }

    /** The text of a callback's argument, a JavaScript string literal, as the page's script gets it. */
    private fun argument(literal: String): String = JSONArray("[$literal]").getString(0)

    @Test
    fun aPageGetsThePastedTextItsIpAndTheRobotsOnTheLan() {
        val webView = pageWithBridge()

        // What the page copied comes back to it on a paste, through the paste's own callback.
        // Quotes and backslashes reach the page as the same JSON text.
        postMessage(webView, "copyClipboard", JSONObject().put("clipboardText", "say \"B\" at C:\\jobs").toString())
        val (pasteCallback, pasted) = post(webView, "pasteClipboard")
        assertEquals("pasteClipboard", pasteCallback)
        assertEquals("say \"B\" at C:\\jobs", JSONObject(pasted).getString("clipboardText"))

        // The tablet's address on the Wi-Fi (the LAN's wlan0).
        val (ipCallback, ip) = post(webView, "getNetworkIP")
        assertEquals("getNetworkIP", ipCallback)
        assertEquals("10.77.0.2", JSONObject(ip).getString("wifiIP"))

        // The robots that announce themselves on the LAN, once the network is up.
        DeviceManager.onNetworkChanged(true)
        val deadline = System.currentTimeMillis() + 15000
        while (DeviceManager.getDeviceWithIPs().size < 2 && System.currentTimeMillis() < deadline) AppDriver.run(100)
        val (listCallback, list) = post(webView, "getDeviceListByUDP")
        assertEquals("getDeviceListByUDP", listCallback)
        val robots = JSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(mapOf(robotA to "Robot A", robotB to "Robot B"), robots.associate { it.getString("ip") to it.getString("name") })
    }

    @Test
    fun aPageDownloadsAFileAndHearsItsProgressUnderItsOwnTimestamp() {
        val webView = pageWithBridge()
        // Robot A offers an app update; the page downloads it by its address.
        val apk = File(System.getenv("ROBOT_UPDATE_APK")!!)
        val id = MessageDigest.getInstance("SHA-1").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val request = JSONObject()
            .put("url", "http://$robotA:8090/storage/tx/download/$id")
            .put("timestamp", "req-42")
            .put("callbackName", "onApkDownload")
            .put("outputName", "update.apk")
        postMessage(webView, "downloadFile", request.toString())

        val deadline = System.currentTimeMillis() + 20000
        fun last() = shadowOf(webView).lastLoadedUrl.orEmpty()
        fun status() = Regex("""^javascript:onApkDownload\((.*)\)$""").find(last())?.let { JSONObject(argument(it.groupValues[1])) }
        while (status()?.getInt("status") !in setOf(3, 4) && System.currentTimeMillis() < deadline) {
            AppDriver.run(100)
        }
        val status = status()
        assertTrue(last(), status != null)
        assertEquals(3, status!!.getInt("status"))
        assertEquals("req-42", status.getString("timestamp"))
        assertEquals(apk.length(), status.getLong("total"))
        assertEquals(apk.length(), status.getLong("download"))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "00RLogs/update.apk")
        assertTrue(saved.readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun aMissingFileAndACancelledDownloadReachThePageAsFailuresAndLeaveNoFile() {
        val webView = pageWithBridge()
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "00RLogs")
        fun status(callback: String) = Regex("""^javascript:$callback\((.*)\)$""")
            .find(shadowOf(webView).lastLoadedUrl.orEmpty())?.let { JSONObject(argument(it.groupValues[1])).getInt("status") }
        fun download(url: String, name: String, callback: String, until: Set<Int>): Int? {
            postMessage(webView, "downloadFile", JSONObject().put("url", url).put("timestamp", name)
                .put("callbackName", callback).put("outputName", name).toString())
            AppDriver.runUntil(20000) { status(callback) in until }
            return status(callback)
        }

        // A file the robot does not have: its answer is an error, not the file.
        assertEquals(4, download("http://$robotA:8090/files/downloads/absent.bin", "absent.bin", "onAbsent", setOf(3, 4)))
        assertTrue(saved.list().orEmpty().none { it == "absent.bin" })

        // A download that the page's host cancels midway (the robot serves 5 MB at 2 MB/s).
        AppDriver.putOnRobot("downloads", "bridge-big.bin", ByteArray(5 * 1024 * 1024))
        val url = "http://$robotA:8090/files/downloads/bridge-big.bin"
        assertTrue(download(url, "bridge-big.bin", "onBig", setOf(1, 2, 3, 4)) in setOf(1, 2))
        cn.galritra.common.utils.DownloadManager.get().cancelDownload(url)
        AppDriver.runUntil(20000) { status("onBig") in setOf(3, 4) }
        assertEquals(4, status("onBig"))
        assertTrue(saved.list().orEmpty().none { it == "bridge-big.bin" })
    }
}
