/*
 * Gathers facts from PackageManager, BuildConfig, Build, the display metrics, ActivityManager and
 * the Java runtime, and writes them to Logger as four info lines under one tag. log takes any
 * Context and keeps no state. Any exception or error along the way is caught and logged as an
 * error, and the lines already written stay in the log.
 */
package cn.galritra.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import cn.galritra.BuildConfig
import cn.galritra.baseframe.ext.getCurrentProcessName
import cn.galritra.baseframe.util.Logger
import java.util.Locale

/**
 * Writes the facts of this start to the log once App.onCreate is done: process, app version and
 * flavour, device and Android version, screen, and memory.
 */
object AppStartupDiagnostics {

    private const val TAG = "AppStartupDiagnostics"

    fun log(context: Context) {
        try {
            // Reads the package info of the app's own package; PackageInfoCompat gives the long
            // version code on every API level.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The flavour is "common" when IS_COMMON is set, else "custom" when IS_CUSTOM is set,
            // else "other"; when both flags are set it prints "common".
            Logger.i(
                TAG,
                "process=${context.getCurrentProcessName()} pid=${Process.myPid()} " +
                    "package=${context.packageName} version=${packageInfo.versionName} " +
                    "(${PackageInfoCompat.getLongVersionCode(packageInfo)}) " +
                    "flavor=${if (BuildConfig.IS_COMMON) "common" else if (BuildConfig.IS_CUSTOM) "custom" else "other"} " +
                    "testTools=${BuildConfig.ENABLE_APP_TEST_TOOLS}"
            )
            Logger.i(
                TAG,
                "device=${Build.MANUFACTURER} ${Build.MODEL} (brand=${Build.BRAND}) " +
                    "android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} abis=${Build.SUPPORTED_ABIS.joinToString(",")} " +
                    "locale=${Locale.getDefault().toLanguageTag()}"
            )
            val metrics = context.resources.displayMetrics
            Logger.i(
                TAG,
                "screen=${metrics.widthPixels}x${metrics.heightPixels} density=${metrics.density} " +
                    "fontScale=${context.resources.configuration.fontScale}"
            )
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val rt = Runtime.getRuntime()
            // getMemoryInfo has filled mi in place, and its values are bytes. Two integer
            // divisions by 1024 turn them into whole megabytes and drop the rest: for example,
            // 3,000,000,000 bytes becomes 2861MB.
            Logger.i(
                TAG,
                "memory total=${mi.totalMem / 1024 / 1024}MB avail=${mi.availMem / 1024 / 1024}MB " +
                    "low=${mi.lowMemory} memoryClass=${am.memoryClass}MB largeMemoryClass=${am.largeMemoryClass}MB " +
                    "javaHeapMax=${rt.maxMemory() / 1024 / 1024}MB cpus=${rt.availableProcessors()}"
            )
        } catch (t: Throwable) {
            // Diagnostics never stop the start.
            Logger.e(TAG, "startup diagnostics failed: ${t.message}")
        }
    }
}
