package cn.galritra

import android.Manifest
import android.os.Environment
import android.provider.Settings
import cn.galritra.baseframe.util.Logger
import cn.galritra.config.NativeThemeConfig
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.ui.activity.SplashInitActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J1: the app's start, from App.onCreate through the splash screen to the search screen. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @After
    fun tearDown() = AppDriver.reset()

    @Test
    fun launcherAsksPermissionsShowsVersionAndOpensSearch() {
        val splash = AppDriver.startLauncher(300)
        assertTrue(splash is SplashInitActivity)
        assertTrue(AppDriver.texts(splash).contains("1.0.0-alpha.16+ddd716a"))
        val asked = shadowOf(splash).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.toString(), asked.contains(Manifest.permission.POST_NOTIFICATIONS))

        assertTrue(AppDriver.run(2000) is SearchDeviceActivity)
    }

    @Test
    fun notificationsDeniedForGoodOpenTheAppSettings() {
        AppDriver.allowPermissions = false
        AppDriver.startLauncher(2000)
        val opened = AppDriver.otherIntents.map { it.action }
        assertTrue(opened.toString(), opened.contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
    }

    @Test
    fun appOnCreateRunsItsSteps() {
        // The logger writes to its daily file under Download/00RLogs/AuboStudioLog.
        Logger.i("StartupTest", "a line for the log file")
        val logDir = Logger.getLogDir()!!
        assertTrue(logDir.path, logDir.path.endsWith("00RLogs/AuboStudioLog"))
        // The file printer writes on its own thread.
        val deadline = System.currentTimeMillis() + 5000
        while (logDir.listFiles()!!.none { it.name.startsWith("aubostudio") && it.length() > 0 }) {
            assertTrue("no log file in $logDir", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // The theme config comes from res/raw/native_config.json.
        assertTrue(NativeThemeConfig.getAvailableThemes().isNotEmpty())
        // The crash log folder is made after the first frame.
        AppDriver.startLauncher(300)
        val crashDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "00RLogs/Crash")
        assertTrue(crashDir.isDirectory)
    }
}
