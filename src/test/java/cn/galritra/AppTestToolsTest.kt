package cn.galritra

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import cn.galritra.apptest.AppTestRuntimeConfig
import cn.galritra.ui.activity.IpEntryActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** J5: the hidden test settings (20 taps on the search screen's title) and the floating panel. */
@RunWith(RobolectricTestRunner::class)
class AppTestToolsTest {
    @After
    fun tearDown() {
        PageBridge.endActivities()
        AppDriver.reset()
    }

    private fun tapTitle(search: SearchDeviceActivity, times: Int) {
        repeat(times) { search.findViewById<View>(R.id.tv_home_top_info).performClick() }
        AppDriver.run(200)
    }

    private fun dialogViews(dialog: AlertDialog): Triple<Switch, EditText, EditText> {
        val content = dialog.findViewById<View>(android.R.id.content)
        val out = mutableListOf<View>()
        fun walk(v: View) {
            if (v is Switch || v is EditText) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(content)
        return Triple(out[0] as Switch, out[1] as EditText, out[2] as EditText)
    }

    private fun floatingButton(activity: Activity): TextView? =
        AppDriver.views(activity, TextView::class.java).firstOrNull { it.contentDescription == "打开应用测试助手" }

    /** A finger's tap on the floating button (a touch down and up in place), which opens the panel. */
    private fun tap(button: TextView) {
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
        AppDriver.run(200)
    }

    @Test
    fun twentyTapsOpenTheSettingsWhichAreKeptAndShowThePanel() {
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        tapTitle(search, 19)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(floatingButton(search))
        tapTitle(search, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(dialog.isShowing)

        // A bad address is refused and nothing is saved.
        val (panel, ip, port) = dialogViews(dialog)
        panel.isChecked = true
        ip.setText("10.77.0")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(ip.error)
        assertTrue(dialog.isShowing)
        assertEquals(AppTestRuntimeConfig.Settings(), AppTestRuntimeConfig.load(search))

        ip.setText("10.77.0.5")
        port.setText("9091")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.run(200)
        assertTrue(!dialog.isShowing)
        assertEquals(AppTestRuntimeConfig.Settings(true, "10.77.0.5", 9091), AppTestRuntimeConfig.load(search))

        // The floating panel shows on the search screen at once, and opens with a tap.
        val button = floatingButton(search)!!
        tap(button)
        assertTrue(AppDriver.texts(search).toString(), AppDriver.texts(search).any { it.startsWith("网络：") })

        // Kept: the dialog opens again with the saved settings.
        tapTitle(search, 20)
        val again = dialogViews(ShadowAlertDialog.getLatestAlertDialog()!!)
        assertTrue(again.first.isChecked)
        assertEquals("10.77.0.5", again.second.text.toString())
        assertEquals("9091", again.third.text.toString())
    }

    @Test
    fun thePanelShowsOnlyWhereAllowed() {
        AppTestRuntimeConfig.save(AppDriver.app, AppTestRuntimeConfig.Settings(floatingPanelEnabled = true))
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        assertNotNull(floatingButton(search))
        search.findViewById<View>(R.id.iv_home_add_more).performClick()
        val ipEntry = AppDriver.run(500) as IpEntryActivity
        assertNull(floatingButton(ipEntry))
    }

    @Test
    fun networkSwitchRunsTheBlackholeVpnAndReportsWhatItGave() {
        AppTestRuntimeConfig.save(AppDriver.app, AppTestRuntimeConfig.Settings(floatingPanelEnabled = true))
        val page = PageBridge.openMainPage("Robot A")
        val button = floatingButton(page)!!
        tap(button)
        val network = AppDriver.views(page, Switch::class.java).single { it.text == "网络连接" }
        assertTrue(network.isChecked)

        // Cutting the network asks for the VPN consent; the user (here the test, as the system) agrees.
        network.performClick()
        AppDriver.run(200)
        val consent = AppDriver.otherIntents.last()
        assertTrue(AppDriver.texts(page).toString(), AppDriver.texts(page).any { it.startsWith("网络：正在断开") })
        ShadowVpnService.setPrepareResult(null)
        shadowOf(page).receiveResult(consent, Activity.RESULT_OK, null)
        // The app's VPN service runs; this host gives it no TUN interface, so the service reports why.
        AppDriver.runUntil(3000) { AppDriver.followStartedServices(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("测试 VPN 接口无法建立："))
        // The switch goes back to connected and the panel shows the network as whole.
        assertTrue(network.isChecked && network.isEnabled)
        assertTrue(AppDriver.texts(page).any { it.startsWith("网络：正常") })
        assertEquals("测", button.text.toString())
    }

    @Test
    fun thePanelTurnedOffWhileItCutsTheNetworkIsUsableWhenTurnedOnAgain() {
        AppTestRuntimeConfig.save(AppDriver.app, AppTestRuntimeConfig.Settings(floatingPanelEnabled = true))
        val search = AppDriver.startLauncher(3000) as SearchDeviceActivity
        tap(floatingButton(search)!!)
        // The VPN consent was given before, so cutting the network starts the blackhole at once.
        ShadowVpnService.setPrepareResult(null)
        AppDriver.views(search, Switch::class.java).single { it.text == "网络连接" }.performClick()
        AppDriver.run(200)
        fun panelSetting(on: Boolean) {
            tapTitle(search, 20)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
            dialogViews(dialog).first.isChecked = on
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppDriver.run(200)
        }
        // The panel is turned off while that runs (which stops the blackhole), and on again later.
        panelSetting(false)
        repeat(5) { AppDriver.followStartedServices(); AppDriver.run(100) }
        panelSetting(true)
        tap(floatingButton(search)!!)
        val network = AppDriver.views(search, Switch::class.java).single { it.text == "网络连接" }
        assertTrue(AppDriver.texts(search).toString(), AppDriver.texts(search).any { it.startsWith("网络：正常") })
        assertTrue(network.isChecked && network.isEnabled)
    }
}
