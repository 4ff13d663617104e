/*
 * Keeps the user's language choice in private shared preferences. It turns that choice into an
 * AppCompat application locale and into a language code for the frontend. Two values are stored: a
 * follow-system flag, which defaults to true, and a selected code. While the flag is on,
 * applyAppLanguage and getEffectiveLanguage ignore the selected code. Unknown codes map to
 * English.
 */
package cn.galritra.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object FrontendLanguageSettings {

    /**
     * Each entry pairs the frontend's underscore code with a hyphenated locale tag, for example
     * zh_CN and zh-CN.
     */
    enum class SupportedLanguage(val frontendCode: String, val localeTag: String) {
        SIMPLIFIED_CHINESE("zh_CN", "zh-CN"),
        TRADITIONAL_CHINESE("zh_TW", "zh-TW"),
        ENGLISH("en", "en"),
        JAPANESE("ja", "ja"),
        KOREAN("ko", "ko"),
        RUSSIAN("ru", "ru"),
        VIETNAMESE("vi", "vi");

        companion object {
            fun fromCode(code: String?): SupportedLanguage {
                // Matching is exact and case-sensitive, so null, unknown or differently cased
                // codes such as "EN" become ENGLISH.
                return entries.firstOrNull { it.frontendCode == code } ?: ENGLISH
            }
        }
    }

    private const val PREFERENCES_NAME = "frontend_language_settings"
    private const val KEY_FOLLOW_SYSTEM = "follow_system"
    private const val KEY_SELECTED_LANGUAGE = "selected_language"

    fun isFollowSystem(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_FOLLOW_SYSTEM, true)
    }

    fun setFollowSystem(context: Context, followSystem: Boolean) {
        preferences(context)
            .edit()
            .putBoolean(KEY_FOLLOW_SYSTEM, followSystem)
            .apply()
    }

    fun getSelectedLanguage(context: Context): SupportedLanguage {
        val stored = preferences(context).getString(KEY_SELECTED_LANGUAGE, null)
        // With nothing stored, the result comes from the current default locale, so it follows the
        // device until setSelectedLanguage is called.
        return if (stored != null) {
            SupportedLanguage.fromCode(stored)
        } else {
            SupportedLanguage.fromCode(toFrontendLanguage(Locale.getDefault()))
        }
    }

    fun setSelectedLanguage(context: Context, language: SupportedLanguage) {
        preferences(context)
            .edit()
            .putString(KEY_SELECTED_LANGUAGE, language.frontendCode)
            .apply()
    }

    fun applyAppLanguage(context: Context) {
        val target = if (isFollowSystem(context)) {
            // An empty locale list tells AppCompat to use the system locales.
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(getSelectedLanguage(context).localeTag)
        }
        val current = AppCompatDelegate.getApplicationLocales()
        // Comparing the tag strings skips setApplicationLocales when nothing changed, because
        // setting it can recreate activities.
        if (current.toLanguageTags() != target.toLanguageTags()) {
            AppCompatDelegate.setApplicationLocales(target)
        }
    }

    fun getEffectiveLanguage(context: Context, systemLocale: Locale = Locale.getDefault()): String {
        return if (isFollowSystem(context)) {
            toFrontendLanguage(systemLocale)
        } else {
            getSelectedLanguage(context).frontendCode
        }
    }

    fun toFrontendLanguage(locale: Locale?): String {
        val safeLocale = locale ?: return SupportedLanguage.ENGLISH.frontendCode
        val language = safeLocale.language.lowercase(Locale.ROOT)
        val country = safeLocale.country.uppercase(Locale.ROOT)

        // Chinese is split by region: TW, HK and MO give zh_TW, while CN, any other region or no
        // region give zh_CN. For example, a locale with language zh and no country yields zh_CN.
        return when (language) {
            "zh" -> when (country) {
                "CN" -> SupportedLanguage.SIMPLIFIED_CHINESE.frontendCode
                "TW", "HK", "MO" -> SupportedLanguage.TRADITIONAL_CHINESE.frontendCode
                else -> SupportedLanguage.SIMPLIFIED_CHINESE.frontendCode
            }

            "en" -> SupportedLanguage.ENGLISH.frontendCode
            "ja" -> SupportedLanguage.JAPANESE.frontendCode
            "ko" -> SupportedLanguage.KOREAN.frontendCode
            "ru" -> SupportedLanguage.RUSSIAN.frontendCode
            "vi" -> SupportedLanguage.VIETNAMESE.frontendCode
            else -> SupportedLanguage.ENGLISH.frontendCode
        }
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
