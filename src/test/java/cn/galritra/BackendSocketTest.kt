package cn.galritra

import cn.galritra.ui.activity.RobotMainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J7: the main page's backend WebSocket to the stand-in robot (ws://robot:8091): ids, heartbeat,
 * messages both ways, the 1 s connect-state push, closing and reconnecting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class BackendSocketTest {
    private val robotA = AppDriver.robotA

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    /** The stand-in robot's backend test control (stubs/robot/backend.py). */
    private fun standIn(method: String, path: String, body: String? = null) = AppDriver.standIn(robotA, method, path, body)

    private fun backendClients() = standIn("GET", "/test/backend/state").getJSONArray("clients").let { a ->
        List(a.length()) { a.getString(it) }
    }

    private fun ids(page: RobotMainActivity) = PageBridge.call(page, "getServerIdAndClientId")!!.getJSONObject("params")

    private fun connectState(page: RobotMainActivity) = PageBridge.call(page, "getConnectState")!!.getJSONObject("params")

    /** Opens the main page and waits until the backend has given the app its ids. */
    private fun openConnected(): RobotMainActivity {
        val page = PageBridge.openMainPage("Robot A")
        assertTrue(AppDriver.runUntil(10000) { ids(page).getString("clientId").isNotEmpty() })
        return page
    }

    @Test
    fun backendGivesIdsAndCarriesMessagesBothWays() {
        val page = openConnected()
        val ids = ids(page)
        assertEquals("server-" + robotA.replace(".", "-"), ids.getString("serverId"))
        assertEquals(listOf(ids.getString("clientId")), backendClients())

        // The robot's backend pushes; the page gets it as it was sent.
        standIn("POST", "/test/backend/push", """{"type":6,"data":{"program":"p1"}}""")
        assertTrue(AppDriver.runUntil {
            PageBridge.wsMessages(page).any { it.startsWith("{") && JSONObject(it).optInt("type") == 6 }
        })
        val pushed = JSONObject(PageBridge.wsMessages(page).last())
        assertEquals("p1", pushed.getJSONObject("data").getString("program"))

        // The page sends; the backend gets it from this client.
        PageBridge.sendWs(page, """{"type":5,"data":"hello"}""")
        assertTrue(AppDriver.runUntil {
            val received = standIn("GET", "/test/backend/state").getJSONArray("received")
            (0 until received.length()).any { received.getJSONObject(it).getString("message").contains("hello") }
        })

        // The heartbeat is echoed, and the connect state reaches the page every second.
        assertTrue(standIn("GET", "/test/backend/state").toString(),
            AppDriver.runUntil(15000) { standIn("GET", "/test/backend/state").getInt("heartbeatsEchoed") > 0 })
        fun states() = PageBridge.events(page, "connectStateChange").map { it.getJSONObject("params") }
        assertTrue(states().toString(), AppDriver.runUntil(10000) { states().size >= 3 })
        val states = states()
        assertTrue(states.last().getBoolean("backendConnect"))
        assertTrue(states.last().has("delay"))
        // The ids are not messages for the page.
        assertFalse(PageBridge.wsMessages(page).any { it.contains(ids.getString("clientId")) })
    }

    @Test
    fun closeBackendSocketClosesForGoodAndReportsIt() {
        val page = openConnected()
        val answer = PageBridge.call(page, "closeBackendSocket")!!.getJSONObject("params")
        assertTrue(answer.getBoolean("success"))
        val state = connectState(page)
        assertFalse(state.getBoolean("backendConnect"))
        assertEquals(4002, state.getInt("backendClose"))
        assertEquals("", ids(page).getString("clientId"))
        assertTrue(AppDriver.runUntil { backendClients().isEmpty() })
        // No reconnect follows a close the page asked for.
        Thread.sleep(2500)
        AppDriver.run(500)
        assertTrue(backendClients().isEmpty())
        assertFalse(connectState(page).getBoolean("backendConnect"))
    }

    @Test
    fun robotClosingTheBackendIsReportedAndOnly4002And4003Reconnect() {
        val page = openConnected()
        val first = ids(page).getString("clientId")
        standIn("POST", "/test/backend/close", """{"code":4003,"reason":"restart"}""")
        // The app connects again and gets a new client id.
        assertTrue(AppDriver.runUntil(10000) {
            ids(page).getString("clientId").let { it.isNotEmpty() && it != first }
        })
        assertTrue(PageBridge.events(page, "connectStateChange").any { it.getJSONObject("params").optInt("backendClose") == 4003 })
        assertTrue(connectState(page).getBoolean("backendConnect"))

        standIn("POST", "/test/backend/close", """{"code":1001,"reason":"going away"}""")
        assertTrue(AppDriver.runUntil { !connectState(page).getBoolean("backendConnect") })
        assertEquals(1001, connectState(page).getInt("backendClose"))
        Thread.sleep(2500)
        AppDriver.run(500)
        assertTrue(backendClients().isEmpty())
        assertFalse(connectState(page).getBoolean("backendConnect"))
    }
}
