package cn.galritra

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.HttpDiscovery
import cn.galritra.connect.UDPManager
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.ui.widget.DiscoverRobotGuidePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J2: the search screen finds the stand-in robots of the test LAN (scripts/lan.sh) by UDP multicast
 * and by the HTTP scan of its /24, and shows them as sorted cards.
 */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    private fun cards(search: SearchDeviceActivity): List<List<String>> {
        val list = search.findViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        if (list.visibility != View.VISIBLE) return emptyList()
        return (0 until list.childCount).map { i ->
            AppDriver.views(search, TextView::class.java)
                .filter { generateSequence(it.parent) { p -> p.parent }.any { p -> p === list.getChildAt(i) } }
                .map { it.text.toString() }
        }
    }

    @Test
    fun searchShowsTheTwoRobotsAsSortedCards() {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        assertTrue(AppDriver.runUntil(20000) { cards(search).size == 2 })
        val (a, b) = cards(search)
        assertTrue(a.toString(), a.containsAll(listOf("Robot A", "Idle", robotA)))
        assertTrue(b.toString(), b.containsAll(listOf("Robot B", "In use", robotB, "Status: Running")))
        assertEquals(View.GONE, search.findViewById<View>(R.id.cons_no_data).visibility)

        // Pull to refresh: the HTTP scan runs again now (the periodic one may be sleeping, its state
        // lives on from earlier tests) and the refresh ends with the same cards, found both ways.
        val refresh = search.findViewById<SmartRefreshLayout>(R.id.smart_refresh_amr_discover_robot)
        assertTrue(refresh.autoRefresh())
        assertTrue(AppDriver.runUntil(30000) { !refresh.state.isOpening && !refresh.state.isFinishing })
        assertTrue(AppDriver.runUntil(10000) { cards(search).size == 2 })
        assertTrue(AppDriver.runUntil(10000) {
            DeviceManager.devicesFlow.value.keys == setOf(robotA, robotB) &&
                HttpDiscovery.httpFlow.value.map { it.name }.toSet() == setOf("Robot A", "Robot B")
        })
    }

    @Test
    fun emptyStateWithoutNetworkAndTheGuidePopup() {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        assertTrue(AppDriver.runUntil(20000) { cards(search).isNotEmpty() })
        // The network goes away (as the system reports it to the screen): the cards go, the empty
        // state shows.
        search.mViewModel.onNetworkLost()
        assertTrue(AppDriver.runUntil(2000) { search.findViewById<View>(R.id.cons_no_data).visibility == View.VISIBLE })
        assertTrue(AppDriver.texts(search).contains(search.getString(R.string.robot_not_found)))
        assertEquals(View.GONE, search.findViewById<View>(R.id.smart_refresh_amr_discover_robot).visibility)

        // "?" opens the guide, its close button closes it.
        search.findViewById<View>(R.id.fab_question).performClick()
        AppDriver.run(500)
        val guide = AppDriver.views(search, DiscoverRobotGuidePopupView::class.java).single()
        assertTrue(guide.isShow)
        guide.findViewById<View>(R.id.fab_close).performClick()
        AppDriver.run(500)
        assertFalse(guide.isShow)
    }

    @Test
    fun aUnicastReceiverOnAPortInUseEndsWithoutACrash() {
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            java.net.DatagramSocket(0).use { taken ->
                UDPManager.receiveUDP(taken.localPort) { _, _ -> }
                val deadline = System.currentTimeMillis() + 2000
                while (crashes.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            }
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
