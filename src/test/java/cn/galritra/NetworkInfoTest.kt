/*
 * Checks what the main page learns about the network through the page bridge. Each test first
 * makes Robolectric's connectivity and Wi-Fi services report a connected 5 GHz Wi-Fi link, then
 * opens the page for Robot A and reads the app's answers. Direct replies are read with
 * PageBridge.call. Long-running requests are sent with PageBridge.send, and their answer or pushed
 * events are found later by id or name among the messages recorded from the page's WebView.
 * tearDown ends the activities and resets AppDriver after every test.
 */
package cn.galritra

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/**
 * J9: what the page learns about the network: the tablet's address and Wi-Fi, the robot it is
 * connected to, the robots on the LAN, the realtime monitor and the manual check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class NetworkInfoTest {
    /**
     * Addresses of the two robots on the test LAN, compared as strings with the ip fields the page
     * receives.
     */
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    /** The tablet is on Wi-Fi (its LAN interface is wlan0): 5 GHz channel 36, -58 dBm, 433 Mbps. */
    private fun tabletOnWifi() {
        val app = AppDriver.app
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // One WifiInfo serves both as the Wi-Fi manager's connection info and as the capabilities'
        // transport info, so the app sees the same RSSI, frequency and link speed whichever API it
        // reads.
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setRssi(-58)
        // 5180 MHz is the centre of 5 GHz channel 36, which the manual check is expected to report
        // as BAND_5_GHZ and channel 36.
        shadowOf(wifiInfo).setFrequency(5180)
        shadowOf(wifiInfo).setLinkSpeed(433)
        shadowOf(wm).setConnectionInfo(wifiInfo)
        wm.isWifiEnabled = true
        // The legacy NetworkInfo is set both as the active network and as the TYPE_WIFI entry, so
        // code asking either way finds a connected Wi-Fi network.
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        shadowOf(cm).setActiveNetworkInfo(info)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        // Capabilities with TRANSPORT_WIFI are attached to the active network, for code that
        // checks the transport instead of NetworkInfo.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setTransportInfo(wifiInfo)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Reads the params object of the bridge's direct answer to the method; the !! makes a missing
     * answer fail the test.
     */
    private fun params(page: RobotMainActivity, method: String) = PageBridge.call(page, method)!!.getJSONObject("params")

    @Test
    fun pageReadsTheTabletsNetworkAndTheRobotsOnTheLan() {
        tabletOnWifi()
        val page = PageBridge.openMainPage("Robot A")

        val own = params(page, "getNetworkIP")
        assertEquals("10.77.0.2", own.getString("ip"))
        assertEquals("wifi", own.getString("type"))
        val robot = params(page, "currentConnectedDevice")
        assertEquals(robotA, robot.getString("ip"))
        assertEquals("wifi", robot.getString("type"))
        val wifi = params(page, "getWifiInfo")
        assertTrue(wifi.getBoolean("open"))
        assertEquals(2, wifi.getInt("connectState"))
        assertEquals(-58, wifi.getInt("signalStrength"))

        // Keys the UDP discovery list by ip; if an ip were listed twice, associateBy would keep
        // only the last entry.
        fun robots() = PageBridge.call(page, "getDeviceListByUDP")!!.getJSONArray("params").let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("ip") }
        }
        // Both robots announce themselves every second.
        var byIp = emptyMap<String, JSONObject>()
        // runUntil repeats the read until exactly both addresses are present, and byIp keeps the
        // last list read, which the checks below use.
        assertTrue(AppDriver.runUntil { byIp = robots(); byIp.keys == setOf(robotA, robotB) })
        assertEquals("Robot A", byIp.getValue(robotA).getString("name"))
        assertEquals(0, byIp.getValue(robotA).getInt("status"))
        assertEquals(1, byIp.getValue(robotB).getInt("status"))
        // Occupied by another tablet (or by this one, once a connect test took it).
        assertTrue(byIp.getValue(robotB).getString("occupiedIp").isNotEmpty())
        // The serverId is the address with dots turned into dashes, so a.b.c.d is expected as
        // server-a-b-c-d.
        assertEquals("server-" + robotB.replace(".", "-"), byIp.getValue(robotB).getString("serverId"))
    }

    @Test
    fun manualCheckSamplesTheRobotAndRunsOneAtATime() {
        tabletOnWifi()
        val page = PageBridge.openMainPage("Robot A")
        // send returns the request id without waiting; the check's result arrives later as a
        // message carrying that id.
        val id = PageBridge.send(page, "startNetworkManualCheck")
        // A second check while the first runs is refused at once.
        val busy = PageBridge.call(page, "startNetworkManualCheck")!!.getJSONObject("params")
        assertFalse(busy.getBoolean("success"))
        assertEquals("CHECK_IN_PROGRESS", busy.getString("errorCode"))

        // Waits up to 15 s of driven time for the reply to the first request among the WebView's
        // recorded RPC messages.
        assertTrue(AppDriver.runUntil(15000) { PageBridge.rpcMessages(page.mWebView).any { it.optString("id") == id } })
        val result = PageBridge.rpcMessages(page.mWebView).first { it.optString("id") == id }.getJSONObject("params")
        assertTrue(result.toString(), result.getBoolean("success"))
        // All 10 samples succeeded, so the loss rate must be exactly 0.0, hence the zero delta.
        assertEquals(10, result.getInt("sampleCount"))
        assertEquals(10, result.getInt("successCount"))
        assertEquals(0.0, result.getDouble("packetLossRatePercent"), 0.0)
        assertTrue(result.getLong("maximumLatencyMs") >= result.getLong("minimumLatencyMs"))
        assertEquals("WIFI", result.getString("networkType"))
        assertEquals("BAND_5_GHZ", result.getString("wifiBand"))
        assertEquals(36, result.getInt("channel"))
        assertEquals(-58, result.getInt("rssiDbm"))
    }

    @Test
    fun realtimeMonitorPushesWhileStartedAndOnScreen() {
        tabletOnWifi()
        val page = PageBridge.openMainPage("Robot A")
        fun results() = PageBridge.events(page, "networkRealtimeResult").map { it.getJSONObject("params") }

        // Starting the monitor is a direct call; its results then arrive as networkRealtimeResult
        // events.
        assertTrue(params(page, "startNetworkRealtimeMonitor").getBoolean("success"))
        assertTrue(AppDriver.runUntil(8000) { results().isNotEmpty() })
        val first = results().first()
        assertEquals("WIFI", first.getString("networkType"))
        assertEquals(-58, first.getInt("rssiDbm"))
        assertTrue(first.has("networkQualityScore"))

        // In the background it stops, and it goes on when the page is back.
        val controller = PageBridge.controllerOf(page)
        // pause then stop puts the page in the background through its Robolectric controller;
        // run(100) lets anything already queued arrive before the count is taken.
        controller.pause().stop()
        AppDriver.run(100)
        val before = results().size
        // Waits real time as well as driven time, so a schedule on either clock has had 3.5 s to
        // push; an unchanged count shows nothing came while in the background.
        Thread.sleep(3500)
        AppDriver.run(100)
        assertEquals(before, results().size)
        // restart, start, resume brings the page back; results must start again without another
        // start request.
        controller.restart().start().resume()
        assertTrue(AppDriver.runUntil(8000) { results().size > before })

        // After an explicit stop, the same wait shows no new results even though the page is in
        // the foreground.
        assertTrue(params(page, "stopNetworkRealtimeMonitor").getBoolean("success"))
        AppDriver.run(100)
        val stopped = results().size
        Thread.sleep(3500)
        AppDriver.run(100)
        assertEquals(stopped, results().size)
    }
}
