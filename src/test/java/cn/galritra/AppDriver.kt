package cn.galritra

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/**
 * Drives the app under Robolectric as a person would: starts the launcher, lets the main looper
 * run, answers the permission dialogs, starts the activities the app starts and reads the screen.
 */
object AppDriver {
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()

    /** Started intents that open no activity of the app (system settings, pickers, ...). */
    val otherIntents = mutableListOf<Intent>()

    /** Whether a permission dialog is answered "allow" (true) or "deny" (false). */
    var allowPermissions = true

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that the manifest declares as the launcher, and runs [ms] of clock time. */
    fun startLauncher(ms: Long = 3000): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        start(intent)
        return run(ms)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** The activity on top that is not finishing. */
    val top: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()

    /**
     * Runs the main looper for [ms] of clock time in small steps, giving background threads real
     * time too; answers permission requests, starts started activities and ends finished ones.
     */
    fun run(ms: Long): Activity {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
            answerPermissions()
            followStartedActivities()
        }
        return top ?: error("no activity left")
    }

    private fun answerPermissions() {
        for (c in controllers.toList()) {
            val a = c.get()
            val request = shadowOf(a).lastRequestedPermission ?: continue
            if (!answered.add(request)) continue
            val perms = request.requestedPermissions
            if (allowPermissions) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
            val result = IntArray(perms.size) {
                if (allowPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            a.onRequestPermissionsResult(request.requestCode, perms, result)
        }
    }

    private fun followStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val name = intent.component?.className
            if (name == null || runCatching { Class.forName(name) }.getOrNull()?.let { Activity::class.java.isAssignableFrom(it) } != true) {
                otherIntents += intent
                continue
            }
            start(intent)
        }
        for (c in controllers.toList()) {
            if (c.get().isFinishing && !c.get().isDestroyed) {
                c.pause().stop().destroy()
            }
        }
    }

    /** The texts a person sees on [activity]: shown text views, and the hints of empty fields. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText && v.text.isNullOrEmpty()) v.hint?.let { out += "[$it]" }
            else if (v is TextView && !v.text.isNullOrBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Ends a test: Robolectric gives each test a new Application in the same class loader, so the
     * state that App.onCreate sets once per process is cleared for the next test's App.
     */
    fun reset() {
        cn.galritra.common.utils.AppUtil::class.java.getDeclaredField("sApp").apply { isAccessible = true }.set(null, null)
        controllers.clear()
        answered.clear()
        otherIntents.clear()
        allowPermissions = true
    }
}
