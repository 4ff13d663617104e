/*
 * Contract exposing an enabled flag and a hook for requested resource URLs.
 */
package cn.galritra.util

interface PluginCacheSupport {
    fun onPluginResourceRequested(url: String)
    val isEnabled: Boolean
}
