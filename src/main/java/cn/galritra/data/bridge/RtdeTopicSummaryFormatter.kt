package cn.galritra.data.bridge

class RtdeTopicSummaryFormatter(private val now: Long) :
    (Map.Entry<String, AuboSdkBridgeManager.RtdeTopicHealth>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, AuboSdkBridgeManager.RtdeTopicHealth>): CharSequence {
        val topic = entry.key
        val health = entry.value
        // Reading resets each counter, so every summary covers only events since the previous
        // summary.
        var received = health.received.getAndSet(0)
        var forwarded = health.forwarded.getAndSet(0)
        var droppedDisabled = health.droppedWhileDisabled.getAndSet(0)
        var droppedMissingWebView = health.droppedWithoutWebView.getAndSet(0)
        // A timestamp never set (zero or less) reports -1, not an age.
        var lastInAgo = health.lastReceivedAtMs.get().takeIf { it > 0 }?.let { now - it } ?: -1L
        var lastOutAgo = health.lastForwardedAtMs.get().takeIf { it > 0 }?.let { now - it } ?: -1L
        val summary = "$topic{in=$received,toBridge=$forwarded,dropDisabled=$droppedDisabled,dropNoWebView=$droppedMissingWebView,lastInAgoMs=$lastInAgo,lastToBridgeAgoMs=$lastOutAgo}"
        return summary
    }
}
