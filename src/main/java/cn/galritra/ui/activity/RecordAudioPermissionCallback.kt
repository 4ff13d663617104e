/*
 * Reduces the record-audio permission result to one Boolean: grants report allGranted, and denials
 * log a warning and report false. A permanent denial also opens the permission settings page, yet
 * onResult(false) still fires at once.
 */
package cn.galritra.ui.activity

import cn.galritra.baseframe.util.Logger

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

/**
 * 录音权限回调：授权时以是否全部授权调用 onResult；拒绝时 onResult(false)，永久拒绝时先跳转设置页。
 *
 */
internal class RecordAudioPermissionCallback(
    private val onResult: (Boolean) -> Unit,
    private val activity: RobotMainActivity,
) : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        onResult(allGranted)
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        Logger.w("RobotMainActivity", "录音权限被拒绝，无法启动语音唤醒")
        if (never) XXPermissions.startPermissionActivity(activity, permissions)
        onResult(false)
    }
}
