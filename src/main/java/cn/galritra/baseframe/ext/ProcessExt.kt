package cn.galritra.baseframe.ext

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/**
 * The name of the process this code runs in (the package name for the main process, e.g.
 * "cn.galritra:push" for another one), or null when it cannot be found.
 */
fun Context.getCurrentProcessName(): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()?.let { return it }
    }
    val pid = Process.myPid()
    val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
    return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
}
