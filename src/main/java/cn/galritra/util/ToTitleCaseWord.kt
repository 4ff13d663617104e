/*
 * Lowercases the whole string with the root locale, then passes it to
 * MegaUtilityToolkit.capitalizeFirst.
 */
package cn.galritra.util

import java.util.Locale

internal val ToTitleCaseWord: (String) -> CharSequence =
    { MegaUtilityToolkit.capitalizeFirst(it.lowercase(Locale.ROOT)) }
