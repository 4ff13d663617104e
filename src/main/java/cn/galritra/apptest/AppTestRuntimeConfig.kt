/*
 * Keeps the developer test settings (floating panel switch, frontend server IP and port) in one
 * private SharedPreferences file. load reads all three keys into a Settings and falls back to
 * false, an empty IP and port 9090 for keys never written. save writes all three at once, with the
 * IP trimmed. Both getters go through load, so each call rereads the preferences.
 */
package cn.galritra.apptest

import android.content.Context

/**
 * 开发调试设置：悬浮测试模块开关与前端服务地址，保存在 SharedPreferences 中。
 */
object AppTestRuntimeConfig {

    /**
     * Changing a file or key name leaves values saved under the old name unread, and load then
     * returns the defaults.
     */
    private const val PREFERENCES_NAME = "app_test_runtime_config"
    private const val KEY_FLOATING_PANEL_ENABLED = "floating_panel_enabled"
    private const val KEY_FRONTEND_SERVER_IP = "frontend_server_ip"
    private const val KEY_FRONTEND_SERVER_PORT = "frontend_server_port"

    /** The port the settings dialog suggests when nothing was saved yet. */
    private const val DEFAULT_FRONTEND_SERVER_PORT = 9090

    /**
     * A blank frontendServerIp selects the bundled frontend.
     */
    data class Settings(
        val floatingPanelEnabled: Boolean = false,
        val frontendServerIp: String = "",
        val frontendServerPort: Int = DEFAULT_FRONTEND_SERVER_PORT
    )

    fun load(context: Context): Settings {
        val preferences = preferences(context)
        return Settings(
            floatingPanelEnabled = preferences.getBoolean(KEY_FLOATING_PANEL_ENABLED, false),
            frontendServerIp = preferences.getString(KEY_FRONTEND_SERVER_IP, "").orEmpty(),
            frontendServerPort = preferences.getInt(KEY_FRONTEND_SERVER_PORT, DEFAULT_FRONTEND_SERVER_PORT)
        )
    }

    /**
     * The port is stored as given, with no range check; apply makes the new values visible to load
     * at once.
     */
    fun save(context: Context, settings: Settings) {
        preferences(context)
            .edit()
            .putBoolean(KEY_FLOATING_PANEL_ENABLED, settings.floatingPanelEnabled)
            .putString(KEY_FRONTEND_SERVER_IP, settings.frontendServerIp.trim())
            .putInt(KEY_FRONTEND_SERVER_PORT, settings.frontendServerPort)
            .apply()
    }

    /**
     * Builds a full Settings just to read one field; nothing is cached between calls.
     */
    fun isFloatingPanelEnabled(context: Context): Boolean = load(context).floatingPanelEnabled

    fun getFrontendServerIp(context: Context): String = load(context).frontendServerIp

    /**
     * The application context is used, so an activity context may be passed without being held.
     */
    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
}
