/*
 * Answers whether the app may draw overlay windows. Below API 23 the first vendor checker whose
 * ROM test matches decides, tried in the order Miui, Meizu, Huawei, Oppo; when none matches, or on
 * API 23 and later, the platform check decides.
 */
package cn.galritra.common.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

object CheckOverlayPermission {

    fun checkFloatPermission(context: Context): Boolean {
        // Always passes the application context on, whatever kind of context the caller supplied.
        return checkPermission(context.applicationContext)
    }

    private fun checkPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Miui.checkIsMiuiRom()) {
                return Miui.checkFloatWindowPermission(context)
            } else if (Meizu.checkIsMeizuRom()) {
                return Meizu.checkFloatWindowPermission(context)
            } else if (Huawei.checkIsHuaweiRom()) {
                return Huawei.checkFloatWindowPermission(context)
            } else if (Oppo.checkIsOppoRom()) {
                return Oppo.checkFloatWindowPermission(context)
            }
        }
        return checkCommonOverlayPermission(context)
    }

    private fun checkCommonOverlayPermission(context: Context): Boolean {
        // Reaches Settings.canDrawOverlays by reflection; below API 23, or when the reflective
        // call throws, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val clazz = Settings::class.java
                val canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context::class.java)
                return canDrawOverlays.invoke(null, context) as Boolean
            } catch (e: Exception) {
            }
        }
        return false
    }
}
