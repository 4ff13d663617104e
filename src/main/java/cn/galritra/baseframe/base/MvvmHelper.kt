package cn.galritra.baseframe.base

import android.app.Application
import cn.galritra.baseframe.ext.ActivityStackCallbacks

/**
 * The application, set once by [MvvmHelper.init] before anything reads it.
 */
lateinit var appContext: Application
    private set

/**
 * Entry point of the base framework; App.onCreate calls [init] before the startup tasks run.
 */
object MvvmHelper {

    /** Whether the app runs as a debug build, as given to [init]. */
    var isDebug = false
        private set

    /**
     * Keeps the application for [appContext] and starts tracking activities, so
     * getCurrentActivity() knows the top one.
     */
    fun init(application: Application, isDebug: Boolean) {
        appContext = application
        this.isDebug = isDebug
        application.registerActivityLifecycleCallbacks(ActivityStackCallbacks)
    }
}
