/*
 * Derives locale strings and region tests from Locale.getDefault() on every call, with no caching,
 * so results follow changes to the default locale. getCurrentLocale is the central formatter;
 * currentLocale, getCurrentLocalNewISOCodes and isCN are views of it. Country checks go through
 * currentCountryCode, which falls back to "CN".
 */
package cn.galritra.common.utils

import android.text.TextUtils

import java.util.Locale

import kotlin.jvm.JvmStatic

object LocaleUtil {
    private const val LANGUAGE_CN = "zh"
    const val COUNTRY_CODE_TR = "tr"
    const val COUNTRY_CODE_KR = "kr"
    const val PROFILE_KEY_FOR_LOCALE = "locale"
    @JvmStatic
    val currentLocale: String
        get() = getCurrentLocale(true, false)

    val currentRegion: String
        get() = Locale.getDefault().country.lowercase(Locale.US)

    fun getCurrentLocalNewISOCodes(): String {
        return getCurrentLocale(true, true)
    }

    val currentCountryCode: String
        get() {
            val local = Locale.getDefault()
            // An empty language or an empty country both yield "CN"; otherwise the country keeps
            // its own case, which isSameCountry compares ignoring case.
            if (TextUtils.isEmpty(local.language)) {
                return "CN"
            }
            val country = local.country
            return if (TextUtils.isEmpty(country)) {
                "CN"
            } else country
        }

    /**
     * Example: default locale iw_IL with newISOCodes true gives "he_il", or "he_IL" with
     * countryLowerCase false. An empty language returns the zh_cn form, and an empty country
     * returns only the language code, e.g. "en".
     */
    fun getCurrentLocale(countryLowerCase: Boolean = true, newISOCodes: Boolean = false): String {
        val local = Locale.getDefault()
        val language = local.language
        if (TextUtils.isEmpty(language)) {
            return if (countryLowerCase) "zh_cn" else "zh_CN"
        }
        val country = local.country
        // 按需使用ISO新代码转换语言码
        var code = language.lowercase(Locale.ROOT)
        if (TextUtils.isEmpty(country)) {
            return if (newISOCodes) {
                convertNewISOCodes(code)
            } else code
        }
        if (newISOCodes) {
            code = convertNewISOCodes(code)
        }
        code = code + "_"
        code += if (countryLowerCase) country.lowercase(Locale.ROOT) else country.uppercase(Locale.ROOT)
        return code
    }

    /**
     * 将被弃用的ISO语言代码转换为新代码
     */
    private fun convertNewISOCodes(language: String): String {
        when (language) {
            "iw" -> return "he"
            "ji" -> return "yi"
            "in" -> return "id"
        }
        return language
    }

    val isTR: Boolean
        get() = isSameCountry(COUNTRY_CODE_TR)

    fun isSameCountry(country: String): Boolean {
        return country.equals(currentCountryCode, ignoreCase = true)
    }

    fun isSameLanguage(language: String): Boolean {
        return language.equals(Locale.getDefault().language, ignoreCase = true)
    }

    /**
     * Matches any locale whose language is "zh", so "zh_tw" counts as well as "zh_cn".
     */
    @JvmStatic
    val isCN: Boolean
        get() = currentLocale.lowercase(Locale.ROOT).startsWith(LANGUAGE_CN)

    val isChinese: Boolean
        get() = isSimplifiedChinese || isTraditionalChinese

    val isSimplifiedChinese: Boolean
        get() = isSameCountry("cn") && isSameLanguage(LANGUAGE_CN)
    /**
     * Exact Locale equality with zh_TW, so zh_HK or a locale carrying a script does not match.
     */
    private val isTraditionalChinese: Boolean
        get() = Locale.TRADITIONAL_CHINESE == Locale.getDefault()
}
