/*
 * Robolectric tests drive the IP entry screen that the search screen's add button opens, covering
 * history, refused input and robot version checks. Each test reaches the screen through
 * openIpEntry, fills the field and presses connect through connect, then advances the app with
 * AppDriver.run or runUntil before checking toasts, the top activity or saved preferences. The
 * address history lives in the "ip_entry_prefs" preferences under "ip_history_list" as one
 * "|"-joined string. tearDown ends the activities and resets AppDriver after every test, so no
 * screen or setting carries over.
 */
package cn.galritra

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.galritra.connect.CommonInfo
import cn.galritra.ui.activity.IpEntryActivity
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J4: connecting by a typed IP address, from the search screen's "+" button. */
@RunWith(RobolectricTestRunner::class)
class IpEntryTest {
    /**
     * The address of the robot that answers, used wherever a connect is meant to succeed.
     */
    private val robotA = AppDriver.robotA

    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    /**
     * The cast throws, failing the test, if what run returns after the click is not the IP entry
     * screen.
     */
    private fun openIpEntry(): IpEntryActivity {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        search.findViewById<View>(R.id.iv_home_add_more).performClick()
        return AppDriver.run(500) as IpEntryActivity
    }

    /**
     * Only sets the text and clicks; nothing runs afterwards, so callers must advance the app
     * themselves before checking results.
     */
    private fun connect(page: IpEntryActivity, ip: String) {
        page.findViewById<EditText>(R.id.et_entry_ip_address).setText(ip)
        page.findViewById<View>(R.id.btn_ip_connect).performClick()
    }

    @Test
    fun typedIpOfARobotConnectsAndGoesFirstInTheHistoryOfFour() {
        // Four addresses from earlier connections, the robot's among them.
        val history = "10.77.0.21|10.77.0.22|10.77.0.23|$robotA"
        // commit() writes synchronously, so the history is stored before the screen reads it on
        // opening.
        AppDriver.app.getSharedPreferences("ip_entry_prefs", Context.MODE_PRIVATE).edit()
            .putString("ip_history_list", history).commit()
        val page = openIpEntry()
        val items = page.findViewById<ViewGroup>(R.id.ll_history_container)
        // The rows must match the stored entries one for one and in stored order.
        assertEquals(history.split("|"), (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() })

        // Tapping a history entry fills the field; connect reads the robot's info and opens it.
        (0 until items.childCount).map { items.getChildAt(it) }.first { (it as TextView).text == robotA }.performClick()
        page.findViewById<View>(R.id.btn_ip_connect).performClick()
        assertTrue(AppDriver.runUntil(20000) { AppDriver.top is RobotMainActivity })
        val main = AppDriver.top as RobotMainActivity
        @Suppress("DEPRECATION")
        val info = main.intent.getParcelableExtra<CommonInfo>("commonServerInfo")!!
        assertEquals("Robot A", info.name)
        assertEquals(robotA, info.serverIp)
        assertEquals(robotA, main.intent.getStringExtra("extra_robot_ip"))
        // After the connect the robot's address moves to the front and the others keep their
        // order, with no duplicate, so "a|b|c|R" becomes "R|a|b|c".
        assertEquals(
            "$robotA|10.77.0.21|10.77.0.22|10.77.0.23",
            AppDriver.app.getSharedPreferences("ip_entry_prefs", Context.MODE_PRIVATE).getString("ip_history_list", "")
        )
    }

    @Test
    fun malformedEmptyAndUnreachableAddressesAreRefused() {
        val page = openIpEntry()
        // The last octet is above 255, so the format check refuses it.
        connect(page, "10.77.0.256")
        AppDriver.run(200)
        assertEquals(page.getString(R.string.ip_format_invalid), ShadowToast.getTextOfLatestToast())
        // An empty field gets its own toast, distinct from the format one.
        connect(page, "")
        AppDriver.run(200)
        assertEquals(page.getString(R.string.ip_input_required), ShadowToast.getTextOfLatestToast())
        assertTrue(page.findViewById<View>(R.id.btn_ip_connect).isEnabled)

        // A well-formed address where no robot answers: the request fails, the page stays.
        connect(page, "10.77.0.99")
        assertTrue(AppDriver.runUntil(20000) { ShadowToast.getTextOfLatestToast() == page.getString(R.string.connection_failed_tips) })
        assertTrue(AppDriver.top is IpEntryActivity)
        assertTrue(page.findViewById<View>(R.id.btn_ip_connect).isEnabled)
    }

    @Test
    fun aRobotWhoseInterfaceVersionIsNotSupportedOrUnreadableLeavesTheScreenUsable() {
        val page = openIpEntry()
        val button = page.findViewById<View>(R.id.btn_ip_connect)
        // Each pair gives a version the robot will report and the toast expected for it: "1.0.0"
        // gives the mismatch tip, "1.2" the general failure.
        for ((version, toast) in listOf("1.0.0" to R.string.arm_version_mismatch_tip, "1.2" to R.string.connection_failed_tips)) {
            // Sets the version the robot reports and reads back the previous one from "before";
            // the finally block puts that value back even when an assertion fails, so later steps
            // and tests see the robot unchanged.
            val before = AppDriver.standIn(robotA, "POST", "/test/interface-version", """{"version":"$version"}""").getString("before")
            try {
                connect(page, robotA)
                // The button being enabled again marks the end of the attempt; the version is the
                // failure message.
                assertTrue(version, AppDriver.runUntil(10000) { button.isEnabled })
            } finally {
                AppDriver.standIn(robotA, "POST", "/test/interface-version", """{"version":"$before"}""")
            }
            assertEquals(page.getString(toast), ShadowToast.getTextOfLatestToast())
            // The connecting popup goes once its dismiss animation has run.
            assertTrue(AppDriver.runUntil(3000) { !AppDriver.texts(page).contains(page.getString(R.string.connecting)) })
        }
        // Connect works again: the robot, now with a supported version, opens.
        connect(page, robotA)
        assertTrue(AppDriver.runUntil(20000) { AppDriver.top is RobotMainActivity })
    }
}
