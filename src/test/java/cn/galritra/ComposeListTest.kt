package cn.galritra

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.activity.compose.setContent
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.galritra.connect.DeviceManager
import cn.galritra.data.AUBOSingle
import cn.galritra.ui.activity.MainActivity
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.ui.widget.clickableLimit
import cn.galritra.util.fastClick
import cn.galritra.viewmodel.RobotSelectViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J22: the older Compose robot list (MainActivity), started directly, lists the stand-in robots
 * that DeviceManager hears on the LAN; a tap on one opens the main page for it.
 */
@RunWith(RobolectricTestRunner::class)
class ComposeListTest {
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB

    @After
    fun tearDown() = AppDriver.reset()

    /** The Compose root of [view]'s window (the content that setContent gave the activity). */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * The rows a person can tap, as the texts each shows. Compose measures and places its content
     * when the frame is drawn, which Robolectric does not do; this plays that part first.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun rows(main: MainActivity): Map<List<String>, SemanticsNode> {
        val root = composeRoot(main.window.decorView) ?: return emptyMap()
        root.measureAndLayoutForTest()
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .associateBy { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    private fun startList(): MainActivity {
        val main = AppDriver.start(Intent(AppDriver.app, MainActivity::class.java)) as MainActivity
        // The robots announce themselves every second and the list polls DeviceManager every
        // 2 s of real time.
        val deadline = System.currentTimeMillis() + 20000
        fun listed() = rows(main).keys.containsAll(listOf(listOf("Robot A", robotA), listOf("Robot B", robotB)))
        while (!listed() && System.currentTimeMillis() < deadline) AppDriver.run(100)
        val listed = listed()
        assertTrue("rows: ${rows(main).keys}; heard: ${DeviceManager.getDeviceWithIPs().map { it.first }}", listed)
        // A person reads the list before tapping (a row drops taps in the first 300 ms of uptime).
        AppDriver.run(500)
        return main
    }

    @Test
    fun listsTheRobotsOnTheLanAndATapOpensTheMainPage() {
        val main = startList()
        assertEquals(2, rows(main).size)

        rows(main).getValue(listOf("Robot A", robotA)).config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(AppDriver.runUntil(3000) { AppDriver.top is RobotMainActivity })
        assertEquals(robotA, AUBOSingle.IPAddress)
    }

    @Test
    fun aQuickSecondTapStartsNoSecondConnection() {
        val main = startList()
        val row = rows(main).getValue(listOf("Robot B", robotB))
        row.config[SemanticsActions.OnClick].action!!.invoke()
        row.config[SemanticsActions.OnClick].action!!.invoke()

        assertEquals(RobotMainActivity::class.java.name, shadowOf(AppDriver.app).nextStartedActivity?.component?.className)
        assertNull(shadowOf(AppDriver.app).nextStartedActivity)
    }

    /** Shows [content] on a screen of its own; the returned tap taps its one clickable element as a person does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): () -> Unit {
        val screen = org.robolectric.Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        screen.setContent(content = content)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return {
            val root = composeRoot(screen.window.decorView)!!
            root.measureAndLayoutForTest()
            root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .single { it.config.getOrNull(SemanticsActions.OnClick) != null }
                .config[SemanticsActions.OnClick].action!!.invoke()
        }
    }

    /** Runs [ms] of clock time, as the time between a person's taps. */
    private fun pause(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    @Test
    fun fiveTapsHalfASecondApartFireAFastClick() {
        var fired = 0
        val tap = show { androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.size(40.dp).fastClick { fired++ }) }
        pause(5000)
        repeat(5) { tap(); pause(500) }
        assertEquals(1, fired)
    }

    @Test
    fun aThrottledClickRunsItsActionOncePerWindow() {
        var taps = 0
        val tap = show {
            androidx.compose.foundation.layout.Box(
                androidx.compose.ui.Modifier.size(40.dp).clickableLimit(
                    remember { MutableInteractionSource() }, LocalIndication.current, 300
                ) { taps++ }
            )
        }
        pause(1000)
        tap(); tap()
        assertEquals(1, taps)
        pause(500)
        tap()
        assertEquals(2, taps)
    }

    @Test
    fun theListStopsPollingWhenItsScreenGoes() {
        DeviceManager.onNetworkChanged(true)
        val model = RobotSelectViewModel()
        // The list's LaunchedEffect starts the polling; its coroutine ends when the screen goes.
        val screen = CoroutineScope(Dispatchers.Default).launch { model.startFetchingRobotList(); awaitCancellation() }
        val deadline = System.currentTimeMillis() + 20000
        while (model.listData.value.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(model.listData.value.isNotEmpty())
        runBlocking { screen.cancelAndJoin() }
        // The network goes: a list that still polled would empty within 2 s.
        DeviceManager.onNetworkChanged(false)
        try {
            Thread.sleep(5000)
            assertTrue(model.listData.value.isNotEmpty())
        } finally {
            DeviceManager.onNetworkChanged(true)
        }
    }
}
