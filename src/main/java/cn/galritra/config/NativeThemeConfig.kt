/*
 * Holds the offered themes and default theme, starting from all three themes with ORANGE as
 * default. initialize validates the loaded native config through resolveThemeState and swaps the
 * whole state in one volatile write, so the getters never mix a list and a default from different
 * configs. When validation fails, the fallback stays.
 */
package cn.galritra.config

import android.content.Context
import cn.galritra.R
import cn.galritra.baseframe.util.Logger

object NativeThemeConfig {

    private const val TAG = "NativeThemeConfig"

    data class ResolvedThemeState(
        val availableThemes: List<Theme>,
        val defaultTheme: Theme
    )
    enum class Theme(val code: String,val labelRes: Int)  {
        ORANGE("orangeTheme", R.string.system_settings_theme_orange),
        BLUE("blueTheme", R.string.system_settings_theme_blue),
        RED("redTheme", R.string.system_settings_theme_red);
    }
    private val registeredThemes: Map<String, Theme> = Theme.values().associateBy { it.code }

    private val fallbackState: ResolvedThemeState = ResolvedThemeState(
        availableThemes = Theme.values().toList(),
        defaultTheme = Theme.ORANGE
    )

    @Volatile
    private var currentSystemState: ResolvedThemeState = fallbackState

    fun getAvailableThemes(): List<Theme>  = currentSystemState.availableThemes

    fun getDefaultTheme(): Theme = currentSystemState.defaultTheme
    fun initialize(context: Context) {
        val nativeConfig = NativeConfigLoader.load(context)
        // A missing config and a rejected one both end up as null here.
        val resolved = nativeConfig?.let { resolveThemeState(it) }
        if (resolved == null) {
            Logger.w(TAG, "Native theme config is unavailable; using fallback config")
        }
        currentSystemState = resolved ?: fallbackState
    }
    /**
     * Searches only the currently available themes, so a registered theme left out of the config
     * gives null.
     */
    fun findByCode(code: String?): Theme? = getAvailableThemes().firstOrNull { it.code == code }

    // Returns null when the configured themes are empty, unknown, or don't contain the default theme.
    internal fun resolveThemeState(config: NativeConfig): ResolvedThemeState? {
        val availableCodes = config.availableTheme
            .orEmpty()
            .distinct()
        if (availableCodes.isEmpty()) {
            return null
        }

        // The return inside map exits the whole function, so a single unknown code rejects the
        // config.
        val resolvedAvailableThemes = availableCodes.map { registeredThemes[it] ?: return null }
        val resolvedDefaultTheme = config.defaultTheme?.let { registeredThemes[it] } ?: return null
        if (!resolvedAvailableThemes.contains(resolvedDefaultTheme)) {
            return null
        }

        return ResolvedThemeState(
            availableThemes = resolvedAvailableThemes,
            defaultTheme = resolvedDefaultTheme
        )
    }


}
