package cn.galritra.common.extensions

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import cn.galritra.common.utils.AppUtil

/**
 * The application stored by AppUtil.init; throws until that has run.
 */
fun getApplication(): Application = AppUtil.app

/**
 * The name of the process this code runs in, e.g. "cn.galritra" or "cn.galritra:push"; null when
 * it cannot be found.
 */
fun getProcessName(context: Context): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()?.let { return it }
    }
    val pid = Process.myPid()
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
    return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
}
