/*
 * Holds theme settings parsed from JSON; both fields are nullable and default to null.
 */
package cn.galritra.config

data class NativeConfig(
    val defaultTheme: String? = null,
    val availableTheme: List<String>? = null
)
