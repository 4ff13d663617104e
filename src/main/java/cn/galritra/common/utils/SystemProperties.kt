package cn.galritra.common.utils

/**
 * Reads Android system properties (android.os.SystemProperties, a hidden API, through reflection).
 */
object SystemProperties {

    /**
     * The property [key], or [default] when it is unset or cannot be read.
     */
    private fun get(key: String, default: String = ""): String = try {
        val clazz = Class.forName("android.os.SystemProperties")
        val value = clazz.getMethod("get", String::class.java, String::class.java).invoke(null, key, default) as? String
        value ?: default
    } catch (e: Exception) {
        default
    }

    /**
     * Whether this is MIUI's global (international) ROM: its ro.product.mod_device ends in
     * "_global", e.g. "cepheus_global" (the China ROM has "cepheus").
     */
    @JvmStatic
    fun isGlobalMiuiRom(): Boolean = get("ro.product.mod_device").endsWith("_global")
}
