/*
 * Implements PluginCacheSupport as always disabled, and it ignores every resource request.
 */
package cn.galritra.util

class DefaultPluginCacheSupport : PluginCacheSupport {

    override val isEnabled: Boolean
        get() {
            return false
        }

    override fun onPluginResourceRequested(url: String) = Unit
}
