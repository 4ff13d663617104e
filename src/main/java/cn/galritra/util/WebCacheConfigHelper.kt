/*
 * Reports the WebView cache setup as fixed text: dumpConfig builds the same three-sentence string
 * on every call and reads no state.
 */
package cn.galritra.util

/**
 * WebView 缓存策略配置辅助类
 */
object WebCacheConfigHelper {
    
    private const val TAG = "WebCacheConfigHelper"
    
    /**
     * 返回缓存配置说明文本
     */
    fun dumpConfig(): String {
        return buildString {
            append("Web cache strategy: LOAD_DEFAULT; ")
            append("Plugin cache depends on server Cache-Control and versioned URL; ")
            append("No local fake cache or request interception is enabled.")
        }
    }
}
