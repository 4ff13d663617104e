/*
 * Compile-time string keys grouped in one object, each with a distinct value.
 */
package cn.galritra.data.annotation

object ValueKey {
    const val isFirst = "app_is_first_open"
    const val MMKV_APP_KEY = "aubo_studio_mmkv_storage"
    const val IP_INPUT = "ip_input"
}
