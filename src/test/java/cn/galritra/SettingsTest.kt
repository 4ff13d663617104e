/*
 * Exercises the settings screen reached from the search screen's settings button. It covers update
 * checks against a per-test download server, the downloaded APK and its install intent, theme and
 * language choices, and the TCP port check. The server is chosen by writing
 * NetUrl.BASE_URL_DOWNLOAD. tearDown restores that value and clears the app's locales, since both
 * are shared state that outlives the screen. Each test clicks views and waits with
 * AppDriver.runUntil for the UI to change. The update test also compares the saved file with the
 * APK named by the ROBOT_UPDATE_APK environment variable.
 */
package cn.galritra

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import cn.galritra.api.NetUrl
import cn.galritra.config.NativeThemeConfig
import cn.galritra.ui.activity.AppUpgradeActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.util.FrontendLanguageSettings
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URLDecoder

/**
 * J20: the settings screen, opened from the search screen's settings button. Robot A of the test
 * LAN (scripts/lan.sh) is the update server offering a newer release; robot B offers none.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val robotA = AppDriver.robotA
    private val robotB = AppDriver.robotB
    /**
     * Saved when the test instance is built, so tearDown can put the original back after
     * useUpdateServer rewrites the shared static.
     */
    private val downloadBaseUrl = NetUrl.BASE_URL_DOWNLOAD

    @After
    fun tearDown() {
        NetUrl.BASE_URL_DOWNLOAD = downloadBaseUrl
        // Clears the application locales that chosenLanguageIsApplied sets, since AppCompat keeps
        // them beyond the activity.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AppDriver.reset()
    }

    /** The download domain: what -Dgalritra.download.baseUrl sets when NetUrl loads. */
    private fun useUpdateServer(ip: String) {
        // Points the download base at the given robot's HTTP port on the test LAN.
        NetUrl.BASE_URL_DOWNLOAD = "http://$ip:${NetUrl.ROBOT_HTTP_PORT}"
    }

    private fun openSettings(): AppUpgradeActivity {
        // The launcher must land on the search screen; its settings button opens the settings
        // screen, which run(300) returns.
        val search = AppDriver.startLauncher(3000)
        assertTrue(search is SearchDeviceActivity)
        search.findViewById<View>(R.id.iv_home_setting).performClick()
        return AppDriver.run(300) as AppUpgradeActivity
    }

    private fun AppUpgradeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits for the bottom upgrade card, which shows both when a release is offered and when none
     * is.
     */
    private fun AppUpgradeActivity.checkForUpdates() {
        findViewById<View>(R.id.btn_check_for_updates).performClick()
        assertTrue(AppDriver.runUntil(5000) { findViewById<View>(R.id.card_upgrade_bottom).visibility == View.VISIBLE })
    }

    /** Picks item [index] of the single-choice dialog the screen shows. */
    private fun chooseInDialog(index: Int) {
        // Takes the latest dialog Robolectric recorded; performItemClick with a null view is
        // enough to reach the list's item listener.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list: ListView = dialog.listView!!
        list.performItemClick(null, index, list.adapter.getItemId(index))
        AppDriver.run(300)
    }

    @Test
    fun offeredUpdateIsShownAndItsApkDownloadsWithProgress() {
        useUpdateServer(robotA)
        val settings = openSettings()
        assertEquals("Current version: 1.0.0-alpha.16+ddd716a", settings.text(R.id.tv_now_app_version_name))

        settings.checkForUpdates()
        // The offered version comes from the ROBOT_UPDATE_VERSION environment variable, which must
        // match what robot A serves.
        val version = System.getenv("ROBOT_UPDATE_VERSION")
        assertEquals("New version found: $version", settings.text(R.id.tv_find_new_version))
        assertEquals("Package size: 4.00 MB", settings.text(R.id.tv_apk_size))
        assertTrue(settings.text(R.id.tv_apk_publish_time).startsWith("Release date: 20"))
        assertEquals("Fixes for the run", settings.text(R.id.tv_changelog))

        // Accepting opens the download popup; its progress is read until it closes when done.
        settings.findViewById<View>(R.id.btn_check_for_updates).performClick()
        var bar: ProgressBar? = null
        val progress = mutableListOf<Int>()
        // Polls the popup on each step. A changed progress value is recorded once, and bar keeps
        // the last bar seen. The wait ends once a bar was seen and can no longer be found, which
        // means the popup has closed.
        assertTrue(AppDriver.runUntil(20000) {
            val shown = settings.findViewById<ProgressBar>(R.id.progress_bar)
            if (shown != null) bar = shown
            bar?.progress?.let { if (progress.lastOrNull() != it) progress += it }
            bar != null && shown == null
        })
        assertEquals(100, progress.last())
        // The kept bar's root view still holds the popup's percentage text after it closed.
        assertEquals("100%", (bar!!.rootView.findViewById<TextView>(R.id.tv_progress_text)).text)

        // The APK is saved in the app's external Downloads directory as Steering-<version>.apk and
        // must equal the server's file byte for byte.
        val apk = File(settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Steering-$version.apk")
        assertArrayEquals(File(System.getenv("ROBOT_UPDATE_APK")).readBytes(), apk.readBytes())
        // The downloaded APK goes to the package installer.
        val install = AppDriver.otherIntents.single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString(), install.data.toString().endsWith("/Steering-$version.apk"))
    }

    @Test
    fun noUpdateWhenTheServerOffersNone() {
        useUpdateServer(robotB)
        val settings = openSettings()
        settings.checkForUpdates()
        assertEquals("You are using the latest version", settings.text(R.id.tv_find_new_version))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.lin_version_upgrade_content).visibility)
        // With no offer, the button still reads Check for updates.
        assertEquals("Check for updates", settings.text(R.id.btn_check_for_updates))
    }

    @Test
    fun chosenThemeReachesTheNextMainPageUrl() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.nav_theme).performClick()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.theme_content).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.upgrade_content).visibility)
        settings.findViewById<View>(R.id.theme_selector).performClick()
        // Selects Blue by its index in getAvailableThemes, so the dialog rows must follow that
        // list's order.
        chooseInDialog(NativeThemeConfig.getAvailableThemes().indexOf(NativeThemeConfig.Theme.BLUE))
        assertEquals("Blue", settings.text(R.id.tv_selected_theme))

        val page = PageBridge.openMainPage("Robot A")
        // The page URL carries the settings URL-encoded, so it is decoded before looking for the
        // JSON pair.
        val url = URLDecoder.decode(shadowOf(page.mWebView).lastLoadedUrl, "UTF-8")
        assertTrue(url, url.contains("\"nativeTheme\":\"blueTheme\""))
    }

    @Test
    fun chosenLanguageIsApplied() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.nav_language).performClick()
        // Following the system is on before any language is picked.
        assertTrue(settings.findViewById<android.widget.CompoundButton>(R.id.switch_follow_system).isChecked)
        settings.findViewById<View>(R.id.language_selector).performClick()
        // Uses the enum ordinal as the row index, so the dialog must list languages in declaration
        // order.
        chooseInDialog(FrontendLanguageSettings.SupportedLanguage.JAPANESE.ordinal)

        // The app's locale (the system applies it to the app's screens) and the page's language.
        assertEquals("ja", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Both AppCompat's application locales and the page's effective language become ja, and
        // choosing a language turns off following the system.
        assertEquals("ja", FrontendLanguageSettings.getEffectiveLanguage(settings))
        assertFalse(settings.findViewById<android.widget.CompoundButton>(R.id.switch_follow_system).isChecked)
        assertEquals("日本語", settings.text(R.id.tv_selected_language))

        // Following the system again drops the app's own language.
        settings.findViewById<View>(R.id.switch_follow_system).performClick()
        AppDriver.run(300)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun tcpCheckReportsOpenAndClosedPortsAndRefusesABadPort() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.nav_diagnostics).performClick()
        val host = settings.findViewById<EditText>(R.id.et_diagnostic_host)
        val port = settings.findViewById<EditText>(R.id.et_diagnostic_port)
        val result = settings.findViewById<TextView>(R.id.tv_ping_result)
        // Clears the result first, so refused input leaves it empty. runUntil then uses its full 5
        // s, and its false return is ignored.
        fun check(h: String, p: String): String {
            host.setText(h)
            port.setText(p)
            result.text = ""
            settings.findViewById<View>(R.id.btn_run_ping).performClick()
            AppDriver.runUntil(5000) { result.text.startsWith("TCP connect") }
            return result.text.toString()
        }

        // Port 8090 is expected open on robot A and port 9 closed; the text names the target, then
        // says Connected or Failed.
        val open = check(robotA, "8090")
        assertTrue(open, open.startsWith("TCP connect to $robotA:8090\nConnected in "))
        val closed = check(robotA, "9")
        assertTrue(closed, closed.startsWith("TCP connect to $robotA:9\nFailed: "))

        // 70000 is above 65535, and a value with a scheme is not a host, so no check runs and the
        // field shows its error instead.
        assertEquals("", check(robotA, "70000"))
        assertEquals("Enter a port from 1 to 65535", port.error)
        assertEquals("", check("http://$robotA", "8090"))
        assertEquals("Enter a valid host", host.error)
    }
}
