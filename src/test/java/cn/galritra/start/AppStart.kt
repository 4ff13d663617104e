package cn.galritra.start

import cn.galritra.AppDriver
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val seconds = System.getProperty("start.seconds", "5").toLong()
        var screen = AppDriver.startLauncher(1000)
        println("screen: ${screen.javaClass.simpleName}")
        println("shows: ${AppDriver.texts(screen)}")
        screen = AppDriver.run(seconds * 1000)
        println("screen: ${screen.javaClass.simpleName}")
        println("shows: ${AppDriver.texts(screen)}")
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
