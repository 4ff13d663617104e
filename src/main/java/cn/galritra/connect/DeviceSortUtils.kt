/*
 * The comparator ranks devices by isDisabledForUi, then looks up each IP through
 * ObservedIpRegistry and turns it into a Long with ipToLongOrMax so that addresses compare by
 * number.
 */
package cn.galritra.connect

/**
 * Pure sorting helpers for device lists.
 * Rules:
 * - disabled/unavailable last
 * - then IP ascending (unknown or invalid IP last)
 * - then name ascending, ignoring case
 */
val commonInfoDisplayComparator: Comparator<CommonInfo> = Comparator { a, b ->
    val ax = if (a.isDisabledForUi()) 1 else 0
    val bx = if (b.isDisabledForUi()) 1 else 0
    if (ax != bx) return@Comparator ax - bx

    val ipa = a.observedIpOrNull()
    val ipb = b.observedIpOrNull()
    val ipA = ipToLongOrMax(ipa)
    val ipB = ipToLongOrMax(ipb)
    // Two unknown or invalid IPs both map to Long.MAX_VALUE, so they tie here and the order falls
    // to the name.
    if (ipA != ipB) return@Comparator ipA.compareTo(ipB)

    a.name.compareTo(b.name, ignoreCase = true)
}

fun CommonInfo.isDisabledForUi(): Boolean {
    val runOff = status == 0
    val offline = status == 2
    // Status 2 disables any device, while status 0 disables only an aubo_scope HMI.
    val scopeDisabled = primaryHmiType.equals("aubo_scope", ignoreCase = true) && runOff
    return offline || scopeDisabled
}

fun CommonInfo.observedIpOrNull(): String? {
    return ObservedIpRegistry.getIpFor(this)
}

fun ipToLongOrMax(ipString: String?): Long {
    if (ipString.isNullOrBlank()) return Long.MAX_VALUE
    val parts = ipString.split('.')
    if (parts.size != 4) return Long.MAX_VALUE
    var out = 0L
    for (p in parts) {
        val n = try { p.toLong() } catch (_: Exception) { return Long.MAX_VALUE }
        if (n !in 0..255) return Long.MAX_VALUE
        out = (out shl 8) or n
    }
    return out
}
