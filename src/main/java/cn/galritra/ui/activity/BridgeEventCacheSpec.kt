package cn.galritra.ui.activity

/**
 * 页面未就绪时 bridge 消息缓存的上限：超出后丢弃最旧的一条。
 */
internal object BridgeEventCacheSpec {
    const val MAX_CACHE = 50
}
