package cn.galritra.baseframe.ext

import android.content.Context
import cn.galritra.common.extensions.getProcessName

/**
 * The name of the process this code runs in (the package name for the main process, e.g.
 * "cn.galritra:push" for another one), or null when it cannot be found.
 */
fun Context.getCurrentProcessName(): String? = getProcessName(this)
