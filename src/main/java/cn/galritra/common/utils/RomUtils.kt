/*
 * Tells the device maker by comparing the lower-cased Build.MANUFACTURER and Build.BRAND with
 * fixed names, each public check handing its names to one private matcher.
 */
package cn.galritra.common.utils

import android.os.Build
import java.util.Locale

/**
 * Which maker's ROM the device runs, read from Build.MANUFACTURER and Build.BRAND.
 */
object RomUtils {

    @JvmStatic
    fun isXiaomi(): Boolean = isMaker("xiaomi", "redmi", "poco")

    @JvmStatic
    fun isSamSung(): Boolean = isMaker("samsung")

    @JvmStatic
    fun isSony(): Boolean = isMaker("sony")

    private fun isMaker(vararg names: String): Boolean {
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.US)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.US)
        // Matches whole strings only: "redmi" in either field counts as Xiaomi, but "xiaomi inc"
        // matches nothing.
        return names.any { it == manufacturer || it == brand }
    }
}
