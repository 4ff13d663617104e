/*
 * Posts download result notifications on one low-importance channel. Each public method checks
 * canPost first, then creates the channel if it is missing, then builds and posts, so callers need
 * no setup call. The success and fail notifications both use the task id's hash as the
 * notification id, so a later result for the same task replaces the earlier one.
 */
package cn.galritra.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.galritra.R
import cn.galritra.baseframe.ext.getStringExt

object DownloadNotify {

    private const val CHANNEL_ID = "AUBO_DOWNLOAD"
    private const val CHANNEL_NAME = "AUBO Downloads"

    /** 没权限或通知关闭就别 post；API 33 以下不做检查 */
    fun canPost(ctx: Context): Boolean {
        // Before Android 13 there is no runtime notification permission, so posting is allowed
        // without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    private fun ensureChannel(nm: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. The lookup skips creation when the channel is
            // already registered.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    fun success(ctx: Context, taskId: String, name: String) {
        if (!canPost(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        ensureChannel(nm)

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(getStringExt(R.string.download_success))
            .setContentText(name)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(false)
            .build()

        // Two different task ids can share a hashCode and would then overwrite each other's
        // notification.
        nm.notify(taskId.hashCode(), n)
    }

    fun fail(ctx: Context, taskId: String, msg: String) {
        if (!canPost(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        ensureChannel(nm)

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle(getStringExt(R.string.download_fail))
            .setContentText(msg)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setOngoing(false)
            .build()

        nm.notify(taskId.hashCode(), n)
    }
}
