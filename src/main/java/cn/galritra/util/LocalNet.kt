/*
 * Collects local identity values: the first non-loopback IPv4 address, the build model name and an
 * identifier taken from ANDROID_ID. Each function returns a fallback instead of throwing.
 */
package cn.galritra.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

object LocalNet {
    fun getLocalIpv4(): String = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .asSequence()
            .flatMap { it.inetAddresses.toList().asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.hostAddress != null }?.hostAddress ?: ""
    } catch (e: Exception) { "" }

    fun getDeviceName(ctx: Context): String = try { Build.MODEL ?: "Android" } catch (e: Exception) { "Android" }

    fun getOrCreateUuid(ctx: Context): String = try {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or blank ANDROID_ID yields a new random UUID on every call, because nothing is
        // stored between calls.
        if (androidId.isNullOrBlank()) UUID.randomUUID().toString() else androidId
    } catch (e: Exception) { UUID.randomUUID().toString() }
}
