package cn.galritra

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.data.AUBOSingle
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.ui.adapter.DiscoverRobotsAdapter
import cn.galritra.ui.widget.AccessControlPopupView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/**
 * J3: connecting from a robot card on the search screen to the stand-in robots of the test LAN
 * (scripts/lan.sh): robot A is idle, robot B is occupied by another tablet and takes requests for
 * control and the admin password. The request test runs before the password test, as it needs
 * robot B still held by the other tablet to wait for that tablet's answer.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ConnectTest {
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB
    private val adminPassword = System.getenv("ROBOT_ADMIN_PASSWORD") ?: "admin"

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    /** From the launcher, waits for the card showing [name] while the robot is heard, and taps it. */
    private fun tapCard(name: String): SearchDeviceActivity {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        val list = search.findViewById<RecyclerView>(R.id.recycler_view_amr_discover_robot)
        fun card(): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { c ->
            AppDriver.views(search, TextView::class.java).any { it.text == name && generateSequence(it.parent) { p -> p.parent }.any { p -> p === c } }
        }
        assertTrue("no card $name", AppDriver.runUntil(20000) { card() != null && AppDriver.heard(name) })
        card()!!.findViewById<View>(R.id.lin_discover_robot_item).performClick()
        return search
    }

    private fun mainPageFor(ip: String): RobotMainActivity {
        assertTrue(AppDriver.runUntil(20000) { AppDriver.top is RobotMainActivity })
        val page = AppDriver.top as RobotMainActivity
        @Suppress("DEPRECATION")
        val info = page.intent.getParcelableExtra<CommonInfo>("commonServerInfo")!!
        assertEquals(ip, info.serverIp)
        assertEquals(ip, AUBOSingle.IPAddress)
        assertEquals("http://$ip:8090", NetUrl.BASE_URL)
        return page
    }

    private fun popup(search: Activity): AccessControlPopupView {
        assertTrue(AppDriver.runUntil(5000) { AppDriver.views(search, AccessControlPopupView::class.java).isNotEmpty() })
        return AppDriver.views(search, AccessControlPopupView::class.java).single()
    }

    private fun occupier(ip: String): String =
        AppDriver.standIn(ip, "GET", "/api/settings/robot-name/info").getString("occupiedIp")

    @Test
    fun a_idleRobotOpensTheMainPageForItsAddress() {
        val search = tapCard("Robot A")
        val page = mainPageFor(robotA)
        assertEquals("Robot A", page.intent.getParcelableExtra<CommonInfo>("commonServerInfo")!!.name)
        assertTrue(search.isFinishing)
    }

    @Test
    fun b_occupiedRobotWrongPasswordThenRequestAcceptedByTheOtherTablet() {
        val search = tapCard("Robot B")
        val popup = popup(search)
        // Access control 4: both ways are offered. A wrong admin password keeps the popup open.
        popup.findViewById<View>(R.id.ll_option_admin_pwd).performClick()
        popup.findViewById<EditText>(R.id.etPassword).setText("not-the-password")
        popup.findViewById<View>(R.id.btn_confirm).performClick()
        val til = popup.findViewById<TextInputLayout>(R.id.tilPassword)
        assertTrue(AppDriver.runUntil(5000) { til.error != null })
        assertEquals(search.getString(R.string.access_control_password_incorrect), til.error.toString())
        assertTrue(popup.isShow)

        // The request goes to the occupying tablet, which accepts after a while; the popup polls.
        popup.findViewById<View>(R.id.ll_option_takeover).performClick()
        popup.findViewById<View>(R.id.btn_confirm).performClick()
        mainPageFor(robotB)
        // The robot now counts this tablet as its occupier.
        assertEquals(NetUtil.getPreferredIpAddress(search), occupier(robotB))
    }

    @Test
    fun c_occupiedRobotAdminPassword() {
        val search = tapCard("Robot B")
        val popup = popup(search)
        popup.findViewById<View>(R.id.ll_option_admin_pwd).performClick()
        popup.findViewById<EditText>(R.id.etPassword).setText(adminPassword)
        popup.findViewById<View>(R.id.btn_confirm).performClick()
        mainPageFor(robotB)
    }

    @Test
    fun d_robotInUseNotHeardLatelyIsAskedAtTheAddressItsInfoGave() {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        // Its info (from the HTTP scan) gives its address; no announcement of it is fresh.
        val robot = CommonInfo(id = "not-heard", interfaceVersion = "1.1.0", name = "Robot C", status = 1,
            serverId = "not-heard-server", serverIp = robotB, accessControl = 4)
        val list = RecyclerView(search).apply {
            layoutManager = LinearLayoutManager(search)
            adapter = DiscoverRobotsAdapter().apply { setList(listOf(robot)) }
        }
        search.findViewById<ViewGroup>(android.R.id.content).addView(list)
        AppDriver.run(300)
        AUBOSingle.IPAddress = ""
        NetUrl.updateRobotBaseUrl("")
        list.getChildAt(0).findViewById<View>(R.id.lin_discover_robot_item).performClick()
        popup(search)
        assertEquals(robotB, AUBOSingle.IPAddress)
        assertEquals("http://$robotB:8090", NetUrl.BASE_URL)
    }
}
