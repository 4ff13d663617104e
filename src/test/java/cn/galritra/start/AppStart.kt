package cn.galritra.start

import android.content.Intent
import android.webkit.WebView
import cn.galritra.AppDriver
import cn.galritra.views
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The app's start on this machine: Robolectric hosts Android, boots the real App and its launcher,
 * runs the main looper as a person would use the app (permission dialogs answered "allow"), and
 * prints which screen the app reached and what it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "10").toLong()
        // -Dstart.activity=<class> starts that activity directly (an entry that nothing starts).
        val activity = System.getProperty("start.activity").orEmpty()
        var screen = if (activity.isEmpty()) AppDriver.startLauncher(1000)
        else AppDriver.start(Intent().setClassName(AppDriver.app, activity)).let { AppDriver.run(1000) }
        println("screen: ${screen.javaClass.simpleName}")
        println("shows: ${AppDriver.texts(screen)}")
        screen = AppDriver.run(seconds * 1000)
        println("screen: ${screen.javaClass.simpleName}")
        println("shows: ${AppDriver.texts(screen)}")
        // The addresses the screen's web views were given (Robolectric's WebView fetches nothing).
        AppDriver.views(screen, WebView::class.java).forEach { println("web view address: ${shadowOf(it).lastLoadedUrl}") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
