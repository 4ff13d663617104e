/*
 * Opens the system Wi-Fi settings screen, then at once calls returnToSearchDevice on the activity
 * without waiting for the user to come back.
 */
package cn.galritra.ui.activity

import android.content.Intent
import android.provider.Settings

/**
 * 打开系统 WiFi 设置页并返回搜索页。
 *
 */
internal class OpenWifiSettingsAction(private val activity: RobotMainActivity) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        activity.startActivity(intent)
        activity.returnToSearchDevice()
    }
}
