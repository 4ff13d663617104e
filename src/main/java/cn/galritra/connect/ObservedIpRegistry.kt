package cn.galritra.connect

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry for device IPs observed at runtime (UDP broadcast or HTTP).
 * If a device has no fresh observation, the fallback IP is the occupiedIp field.
 */
object ObservedIpRegistry {
    private data class Entry(val ip: String, val ts: Long)

    /**
     * Observations older than six seconds are ignored, so getIpFor falls back to occupiedIp.
     */
    private const val TTL_MS = 6_000L

    private val byServerId = ConcurrentHashMap<String, Entry>()
    private val byId = ConcurrentHashMap<String, Entry>()

    private fun now() = System.currentTimeMillis()

    /** Update from UDP broadcast data. */
    fun updateFromUdp(
        serverId: String?,
        id: String?,
        ip: String,
    ) {
        update(serverId, id, ip)
    }

    /** Update from HTTP status data. */
    fun updateFromHttp(
        serverId: String?,
        id: String?,
        ip: String,
    ) {
        update(serverId, id, ip)
    }

    private fun update(
        serverId: String?,
        id: String?,
        ip: String,
    ) {
        // Both maps share one timestamp. Blank keys are skipped so a blank lookup never matches.
        val entry = Entry(ip, now())
        serverId?.takeIf { it.isNotBlank() }?.let { byServerId[it] = entry }
        id?.takeIf { it.isNotBlank() }?.let { byId[it] = entry }
    }

    /**
     * Get the best known IP for a device.
     * Order: serverId observation -> id observation -> occupiedIp field.
     */
    fun getIpFor(info: CommonInfo): String? {
        // A single clock read serves both lookups. An entry exactly 6000 ms old still counts as
        // fresh.
        val t = now()

        // 1) By serverId
        validIp(t, byServerId[info.serverId])?.let { return it }

        // 2) By id
        validIp(t, byId[info.id])?.let { return it }

        // 3) Fallback to occupiedIp when no fresh observation exists.
        return info.occupiedIp.takeIf { it.isNotBlank() }
    }

    /** Return observed IP within TTL, otherwise null. */
    private fun validIp(
        t: Long,
        e: Entry?,
    ): String? = e?.takeIf { (t - it.ts) <= TTL_MS }?.ip
}
