package cn.galritra.data.bridge

import cn.galritra.baseframe.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.scheduleReconnectLoop(manager: AuboSdkBridgeManager, immediate: Boolean) {
    // A non-immediate reconnect waits one second before the first port check.
    val delayMs = if (immediate) 0L else 1000L
    if (delayMs > 0L) {
        Logger.i(
            "AuboSdkBridgeManager",
            "Prepare SDK reconnect, delay=${delayMs}ms"
        )
        delay(delayMs)
    }
    var lastUnavailablePorts: List<Int>? = null
    // Stops silently once cancelled, manually disconnected, without a host or already connected
    while (isActive && !manager.manualDisconnect && manager.savedHost != null && !manager.sdkConnected) {
        // Gives a non-null local; a host cleared since the loop check ends the loop.
        val host = manager.savedHost ?: return
        val requiredPorts = listOf(
            manager.savedRpcPort,
            manager.savedRtdePort,
            manager.savedScriptPort
        )
        val intervalStartAt = System.nanoTime()
        val unavailablePorts = unavailablePortsOf(manager, requiredPorts, host)
        // Cancellation during the probe stops here, before any logging or waiting.
        currentCoroutineContext().ensureActive()
        if (unavailablePorts.isNotEmpty()) {
            // Logs only when the unavailable set changes, not every interval.
            if (unavailablePorts != lastUnavailablePorts) {
                Logger.i(
                    "AuboSdkBridgeManager",
                    "SDK ports not ready, host=$host, unavailablePorts=$unavailablePorts"
                )
            }
            lastUnavailablePorts = unavailablePorts
            manager.waitForNextPortCheck(intervalStartAt)
            continue
        }

        // Announces readiness only after a round that found ports down.
        if (!lastUnavailablePorts.isNullOrEmpty()) {
            Logger.i(
                "AuboSdkBridgeManager",
                "All SDK ports are ready, start reconnecting, host=$host"
            )
        }
        lastUnavailablePorts = emptyList()
        Logger.i(
            "AuboSdkBridgeManager",
            "Execute SDK reconnect"
        )
        // After a failed connect, probing restarts at once with no wait.
        manager.executeConnectSdk()
        if (manager.sdkConnected) {
            Logger.i(
                "AuboSdkBridgeManager",
                "SDK reconnected successfully, stop reconnect job"
            )
            return
        }
    }
}
