package cn.galritra

import cn.galritra.aubo_sdk.aubo.ErrorInfo
import cn.galritra.aubo_sdk.aubo_sdk.Rtde
import cn.galritra.aubo_sdk.aubo_sdk.Script
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.ui.activity.RobotMainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * J8 the robot SDK: robot A's main page, opened from its card, connects the SDK to the stand-in
 * robot (RPC 9012, RTDE 9013, script 30003) with the app's own login; the page calls the SDK through
 * the bridge (callAuboSdk, callAuboSdkRtde) and gets the answers and streams.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AuboSdkTest {
    private val manager = AuboSdkBridgeManager.getInstance()

    @After
    fun tearDown() {
        PageBridge.endActivities()
        // The page's end disconnects the SDK in the background; the next test connects anew.
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.isSdkConnected() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        AppDriver.reset()
    }

    /** Robot A's main page once the page sees the SDK connected. */
    private fun openMainPage(): RobotMainActivity {
        val page = PageBridge.openMainPage("Robot A")
        val connected = AppDriver.runUntil(20_000) {
            PageBridge.events(page, "connectStateChange").any { it.getJSONObject("params").getBoolean("sdkConnect") }
        }
        assertTrue("the page never saw sdkConnect true", connected)
        return page
    }

    /** callAuboSdk with a chain of steps {name, args}, each run on what the one before returned (from RobotProxy). */
    private fun RobotMainActivity.sdk(vararg steps: Pair<String, List<Any?>>): JSONObject {
        val data = JSONArray(steps.map { (name, args) -> JSONObject().put("name", name).put("args", JSONArray(args)) })
        return PageBridge.call(this, "callAuboSdk", JSONObject().put("data", data), 5000)!!.getJSONObject("params")
    }

    private fun RobotMainActivity.rtde(params: JSONObject): JSONObject =
        PageBridge.call(this, "callAuboSdkRtde", params, 5000)!!.getJSONObject("params")

    private fun RobotMainActivity.topic(topic: String) =
        PageBridge.rtdeMessages(this).filter { it.optString("topic") == topic }

    @Test
    fun mainPageConnectsTheSdk() {
        val page = openMainPage()
        val state = PageBridge.call(page, "getConnectState")!!.getJSONObject("params")
        assertTrue(state.toString(), state.getBoolean("sdkConnect"))
        assertTrue(state.getString("sessionId").toLong() >= 1)
        val names = page.sdk("getRobotNames" to emptyList())
        assertTrue(names.toString(), names.getBoolean("success"))
        assertEquals(listOf("rob1"), List(names.getJSONArray("result").length()) { names.getJSONArray("result").getString(it) })
    }

    @Test
    fun callChainChangesTheRobotAndALaterGetterShowsIt() {
        val page = openMainPage()
        val robot = page.sdk("getRobotNames" to emptyList()).getJSONArray("result").getString(0)
        fun power(step: String) = page.sdk("getRobotInterface" to listOf(robot), "getRobotManage" to emptyList(), step to emptyList())
        fun mode() = page.sdk(
            "getRobotInterface" to listOf(robot), "getRobotState" to emptyList(), "getRobotModeType" to emptyList()
        ).getString("result")

        assertEquals(0, power("poweroff").getInt("result"))
        assertEquals("PowerOff", mode())
        val poweron = power("poweron")
        assertEquals(poweron.toString(), 0, poweron.getInt("result"))
        assertEquals("Idle", mode())

        // A setter with the page's argument (a JSON number), read back by its getter.
        page.sdk("getRobotInterface" to listOf(robot), "getMotionControl" to emptyList(), "setSpeedFraction" to listOf(0.4))
        val speed = page.sdk("getRobotInterface" to listOf(robot), "getMotionControl" to emptyList(), "getSpeedFraction" to emptyList())
        assertEquals(0.4, speed.getDouble("result"), 1e-9)
    }

    @Test
    fun sdkErrorsReachThePageWithTheirText() {
        val page = openMainPage()
        // A method the robot does not know: the robot's own error text.
        val unknown = page.sdk("getRobotInterface" to listOf("rob1"), "getRobotManage" to emptyList(), "restartInterfaceBoard" to emptyList())
        assertFalse(unknown.getBoolean("success"))
        assertEquals("method not found: rob1.RobotManage.restartInterfaceBoard", unknown.getString("errorMessage"))
        // An argument the robot refuses.
        val refused = page.sdk("getRobotInterface" to listOf("rob1"), "getMotionControl" to emptyList(), "setSpeedFraction" to listOf(1.5))
        assertEquals("speed fraction 1.5 out of range 0..1", refused.getString("errorMessage"))
        // A robot name the controller does not have.
        val noRobot = page.sdk("getRobotInterface" to listOf("rob9"), "getRobotManage" to emptyList())
        assertEquals("Cannot find RobotInterfaces for rob9", noRobot.getString("errorMessage"))
    }

    @Test
    fun rtdeSubscriptionOfTwoTopicsStreamsTheirValues() {
        val page = openMainPage()
        page.sdk("getRobotInterface" to listOf("rob1"), "getMotionControl" to emptyList(), "setSpeedFraction" to listOf(0.25))
        val joints = page.sdk("getRobotInterface" to listOf("rob1"), "getRobotState" to emptyList(), "getJointPositions" to emptyList())
            .getJSONArray("result")

        val answer = page.rtde(
            JSONObject().put("type", "batchAddRtdeTopicCallbacks").put("robotIndex", 0)
                .put("topicName", JSONArray(listOf("actual_q", "target_speed_fraction"))).put("frequency", 50)
        )
        assertTrue(answer.toString(), answer.getBoolean("success"))
        assertTrue(AppDriver.runUntil(5000) { page.topic("actual_q").size >= 2 && page.topic("target_speed_fraction").size >= 2 })
        assertEquals(joints.toString(), page.topic("actual_q").last().getJSONArray("params").toString())
        // A number reaches the page as a number.
        val speed = page.topic("target_speed_fraction").last().get("params")
        assertTrue("$speed is ${speed.javaClass}", speed is Number)
        assertEquals(0.25, (speed as Number).toDouble(), 1e-9)

        // A change on the robot shows in the stream.
        page.sdk("getRobotInterface" to listOf("rob1"), "getMotionControl" to emptyList(), "setSpeedFraction" to listOf(0.75))
        assertTrue(AppDriver.runUntil(5000) { page.topic("target_speed_fraction").last().get("params") == 0.75 })

        // The link check (once a second in the app, one after another; a miss logs in again and ends the
        // streams) sees every pong on the healthy link, however soon it comes back. Each wait is bounded.
        val rtdeLink = manager.proxy.rtde
        val missed = (1..2000).count { !rtdeLink.hasConnected(3000).get(5, TimeUnit.SECONDS) }
        assertEquals(0, missed)
    }

    @Test
    fun scriptVariableChangesAndErrorsReachThePage() {
        val page = openMainPage()
        for (type in listOf("registerVariableChangeEvent", "registerScriptError")) {
            assertTrue(page.rtde(JSONObject().put("type", type)).getBoolean("success"))
        }
        val sent = page.sdk("sendScriptStrByWs" to listOf("speed = 0.5\ncount = 2 + 1\nmovej(q)\nafter = 1"))
        assertTrue(sent.toString(), sent.getBoolean("success"))

        assertTrue(AppDriver.runUntil(5000) {
            page.topic("ProgramScriptVariableChangeTopic").size >= 2 && page.topic("ProgramScriptErrorTopic").isNotEmpty()
        })
        // Each change: [name, value type, value]; the script stops at the line the robot cannot read.
        val changes = page.topic("ProgramScriptVariableChangeTopic").map { it.getJSONArray("params") }
            .associate { it.getString(0) to it.getDouble(2) }
        assertEquals(mapOf("speed" to 0.5, "count" to 3.0), changes)
        val error = page.topic("ProgramScriptErrorTopic").single().getJSONObject("params")
        assertEquals(3, error.getInt("line"))
        assertEquals("line 3: cannot read: movej(q)", error.getString("message"))
    }

    @Test
    fun wrongPasswordIsRefusedAndTheSdkStaysDisconnected() {
        // The page always logs in with the app's own user and password, so the refusal is driven on
        // the SDK manager that the page's start calls.
        val states = CopyOnWriteArrayList<Boolean>()
        manager.setSdkConnectStateCallback(object : AuboSdkBridgeManager.SdkConnectStateCallback {
            override fun onConnectStateChanged(connected: Boolean) {
                states += connected
            }
        })
        val user = System.getenv("ROBOT_SDK_USER")!!
        manager.connectSdk(AppDriver.robotA, username = user, password = "not-the-password", lastRobotIndex = 0)
        Thread.sleep(3000)
        assertFalse(manager.isSdkConnected())
        assertTrue(states.toString(), states.isEmpty())
        // Without a login no robot interface exists for the page's calls.
        val error = runCatching {
            manager.executeSdkCall(listOf(AuboBridgeData.SdkCallStep("getRobotInterface", listOf("rob1"))))
        }.exceptionOrNull()
        assertEquals("Cannot find RobotInterfaces for rob1", error?.message)
        manager.setSdkConnectStateCallback(null)
        manager.disconnectSdk()
    }

    @Test
    fun errorInfoReadsItsTableFromTheAppsResources() {
        ErrorInfo()
        assertEquals("bad state", ErrorInfo.getError("AUBO_BAD_STATE"))
    }

    @Test
    fun logoutEndsTheLogin() {
        val page = openMainPage()
        assertTrue(page.sdk("hasLogin" to emptyList()).getBoolean("result"))
        assertTrue(page.sdk("logout" to emptyList()).getBoolean("result"))
        assertFalse(page.sdk("hasLogin" to emptyList()).getBoolean("result"))
    }

    @Test
    fun closingAnotherRtdeLeavesThePagesStreamRunning() {
        val page = openMainPage()
        val answer = page.rtde(
            JSONObject().put("type", "batchAddRtdeTopicCallbacks").put("robotIndex", 0)
                .put("topicName", JSONArray(listOf("actual_q"))).put("frequency", 50)
        )
        assertTrue(answer.toString(), answer.getBoolean("success"))
        assertTrue(AppDriver.runUntil(5000) { page.topic("actual_q").size >= 2 })
        Rtde().close()
        val before = page.topic("actual_q").size
        assertTrue(AppDriver.runUntil(5000) { page.topic("actual_q").size >= before + 3 })
    }

    @Test
    fun rtdeChannelsComeBackWhenUnsubscribed() {
        openMainPage()
        val rtdeLink = manager.proxy.rtde
        // One more round than the link has channels (100).
        repeat(101) {
            val channel = rtdeLink.setTopic(false, listOf("timestamp"), 1, 0).get(5, TimeUnit.SECONDS)
            assertTrue("setTopic $it gave $channel", channel >= 0)
            rtdeLink.unsubscribeChannel(channel)
        }
    }

    /**
     * Runs [test] with a Script client and a WebSocket server on this machine that answers the handshake, or reads a
     * message, only after a pause; both are closed afterwards.
     */
    private fun withSlowServer(port: Int, handshakeDelayMs: Long = 0, messageDelayMs: Long = 0, test: (Script) -> Unit) {
        val started = CountDownLatch(1)
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
            override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
                Thread.sleep(handshakeDelayMs)
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
            }
            override fun onMessage(conn: WebSocket, message: String) = Thread.sleep(messageDelayMs)
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() = started.countDown()
        }
        server.isReuseAddr = true
        server.start()
        assertTrue(started.await(5, TimeUnit.SECONDS))
        val script = Script()
        try {
            test(script)
        } finally {
            script.close()
            server.stop(1000)
        }
    }

    @Test
    fun scriptConnectThatTimedOutNeverOpensLater() {
        withSlowServer(39013, handshakeDelayMs = 1500) { script ->
            assertFalse(script.connectScriptServer("127.0.0.1", 39013, 300))
            Thread.sleep(2500)
            assertFalse(script.isConnected())
        }
    }

    @Test
    fun scriptReconnectKeepsTheNewLinkWhenTheOldOneClosesLate() {
        // The old server reads the close only after the ping it is still working on.
        withSlowServer(39014, messageDelayMs = 1500) { script ->
            assertTrue(script.connectScriptServer("127.0.0.1", 39014, 3000))
            assertFalse(script.hasConnected(100))
            assertTrue(script.connectScriptServer(AppDriver.robotA, 30003, 3000))
            Thread.sleep(2500)
            assertTrue(script.isConnected())
            assertTrue(script.hasConnected())
        }
    }

    @Test
    fun realtimeStateShowsTheRobotsMode() {
        val page = openMainPage()
        page.sdk("getRobotInterface" to listOf("rob1"), "getRobotManage" to emptyList(), "poweron" to emptyList())
        page.sdk("startSubscribeRealtimeRobotState" to emptyList())
        var mode = ""
        val idle = AppDriver.runUntil(5000) {
            mode = page.sdk("getRealtimeRobotState" to emptyList(), "getRobotModeType" to emptyList()).optString("result")
            mode == "Idle"
        }
        assertTrue("realtime robot mode $mode", idle)
    }

    @Test
    fun connectingAgainWhileConnectedConnectsTheNewRobot() {
        fun waitFor(done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + 20_000
            while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            return done()
        }
        fun speed(vararg last: AuboBridgeData.SdkCallStep) = manager.executeSdkCall(listOf(
            AuboBridgeData.SdkCallStep("getRobotInterface", listOf("rob1")), AuboBridgeData.SdkCallStep("getMotionControl", emptyList())
        ) + last)
        manager.connectSdk(AppDriver.robotA, lastRobotIndex = 0)
        assertTrue(waitFor { manager.isSdkConnected() })
        val first = manager.getSdkConnectionSnapshot().sessionId
        speed(AuboBridgeData.SdkCallStep("setSpeedFraction", listOf(0.3)))

        manager.connectSdk(AppDriver.robotB, lastRobotIndex = 0)
        assertTrue(waitFor { manager.getSdkConnectionSnapshot().let { it.connected && it.sessionId > first } })
        // The calls now reach robot B, whose speed was never set to A's.
        assertTrue(speed(AuboBridgeData.SdkCallStep("getSpeedFraction", emptyList())) != 0.3)
        manager.disconnectSdk()
    }

    @Test
    fun aRefusedLoginIsTriedAgainOnceAnInterval() {
        // The stand-in robot logs each login it refuses.
        val log = java.io.File(System.getenv("LAN_LOGS") ?: "target/lan", "robot-a.log")
        fun refused() = log.readLines().count { it.startsWith("rpc login refused") }
        val before = refused()
        manager.connectSdk(AppDriver.robotA, username = System.getenv("ROBOT_SDK_USER")!!, password = "not-the-password", lastRobotIndex = 0)
        Thread.sleep(3000)
        manager.disconnectSdk()
        Thread.sleep(500)
        val tries = refused() - before
        assertTrue("$tries logins in 3 s", tries in 1..5)
    }
}
