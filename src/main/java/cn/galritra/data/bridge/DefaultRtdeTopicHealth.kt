package cn.galritra.data.bridge

/**
 * Ignores the topic name; every call builds a fresh health record.
 */
object DefaultRtdeTopicHealth : (String) -> AuboSdkBridgeManager.RtdeTopicHealth {
    override fun invoke(it: String): AuboSdkBridgeManager.RtdeTopicHealth =
        AuboSdkBridgeManager.RtdeTopicHealth()
}
