package cn.galritra.data.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun unavailablePortsOf(
    manager: AuboSdkBridgeManager,
    ports: List<Int>,
    host: String
): List<Int> = coroutineScope {
    // Probes all ports concurrently; awaitAll keeps input order, so equal outages compare equal.
    val checks = ports.map { port ->
        async(Dispatchers.IO) { port to manager.isTcpPortReachable(host, port) }
    }
    checks.awaitAll().filterNot { it.second }.map { it.first }
}
