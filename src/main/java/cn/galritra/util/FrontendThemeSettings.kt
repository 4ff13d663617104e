/*
 * Saves the selected theme's code in its own private preferences file and resolves it back through
 * NativeThemeConfig.
 */
package cn.galritra.util

import android.content.Context
import cn.galritra.config.NativeThemeConfig

object FrontendThemeSettings {

    private const val PREFERENCES_NAME = "frontend_theme_settings"
    private const val KEY_SELECTED_THEME = "selected_theme"

    fun getSelectedTheme(context: Context): NativeThemeConfig.Theme {
        val themeCode = preferences(context).getString(KEY_SELECTED_THEME, null)

        // When findByCode yields null, the default theme is returned instead.
        return NativeThemeConfig.findByCode(themeCode)
            ?: NativeThemeConfig.getDefaultTheme()
    }

    fun setSelectedTheme(
        context: Context,
        theme: NativeThemeConfig.Theme
    ) {
        // apply updates the in-memory preferences at once, so a later getSelectedTheme in this
        // process already sees the new code.
        preferences(context)
            .edit()
            .putString(KEY_SELECTED_THEME, theme.code)
            .apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
}
