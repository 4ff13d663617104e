package cn.galritra.util

/**
 * Caching stays disabled, and requested plugin resources are ignored.
 */
class DefaultPluginCacheSupport : PluginCacheSupport {

    override fun isEnabled(): Boolean {
        return false
    }

    override fun onPluginResourceRequested(url: String) = Unit
}
