/*
 * Reads the overlay-window app-op for this package through the AppOpsManager.checkOp(int, int,
 * String) overload, reached by reflection, and reports true only when the mode is MODE_ALLOWED.
 * Before API 19, or when the reflective lookup or call fails, the answer is false.
 */
package cn.galritra.common.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build

object Huawei {
    fun checkFloatWindowPermission(context: Context): Boolean {
        // 24: 悬浮窗权限的 op 值
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkOp(context, 24)
        } else false
    }

    private fun checkOp(context: Context, op: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            try {
                val method = AppOpsManager::class.java.getDeclaredMethod(
                    "checkOp",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                // Outside an incoming binder call, Binder.getCallingUid() gives this process's own
                // uid, so the op is checked for this app itself.
                val mode = method.invoke(manager, op, Binder.getCallingUid(), context.packageName)
                return mode as Int == AppOpsManager.MODE_ALLOWED
            } catch (exception: Exception) {
            }
        }
        return false
    }

    /**
     * Case-sensitive substring test on Build.MANUFACTURER.
     */
    fun checkIsHuaweiRom(): Boolean =
        Build.MANUFACTURER.contains("HUAWEI")

}
