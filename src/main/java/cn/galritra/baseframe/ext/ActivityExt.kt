package cn.galritra.baseframe.ext

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

/**
 * Activities alive in this process, the most recently created or resumed last. Kept on the main
 * thread by [ActivityStackCallbacks], which MvvmHelper.init registers.
 */
private val activityStack = ArrayList<Activity>()

/**
 * The activity on top: the one most recently created or resumed that is not yet destroyed, or
 * null when none is alive (or MvvmHelper.init has not run).
 */
fun getCurrentActivity(): Activity? = activityStack.lastOrNull()

/**
 * Starts the activity [clazz] from this one.
 */
fun Activity.toStartActivity(clazz: Class<*>) {
    startActivity(Intent(this, clazz))
}

/**
 * Keeps [activityStack] in step with the activities' lifecycles.
 */
internal object ActivityStackCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.remove(activity)
        activityStack.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // A resumed activity is the one in front, e.g. after the one above it finished.
        activityStack.remove(activity)
        activityStack.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
