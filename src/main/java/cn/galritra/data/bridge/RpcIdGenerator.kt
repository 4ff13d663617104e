/*
 * Builds ids as method_millis_counter; blank method names become "unknown", and the shared atomic
 * counter keeps same-millisecond ids distinct.
 */
package cn.galritra.data.bridge

import java.util.concurrent.atomic.AtomicLong

object RpcIdGenerator {
    private val seq = AtomicLong(0L)

    fun next(method: String): String {
        val m = method.ifBlank { "unknown" }
        return "${m}_${System.currentTimeMillis()}_${seq.getAndIncrement()}"
    }

    fun reset() {
        seq.set(0L)
    }
}
