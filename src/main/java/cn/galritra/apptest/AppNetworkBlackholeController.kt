package cn.galritra.apptest

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The test "network blackhole": [AppNetworkBlackholeVpnService], a VPN of the app's own that takes
 * all of the app's traffic into its TUN interface and drops it, so the app's connections fail while
 * it is on. start reports STARTING, then ACTIVE once the interface is established, or ERROR with the
 * reason; stop reports STOPPING, then STOPPED once the interface is closed.
 */
object AppNetworkBlackholeController {

    enum class State {
        STOPPED,
        STARTING,
        ACTIVE,
        STOPPING,
        ERROR
    }

    /**
     * errorMessage is set only with State.ERROR. Listeners are called on the thread that called
     * start or stop, or on the service's main thread.
     */
    fun interface Listener {
        fun onStateChanged(state: State, errorMessage: String?)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    @Volatile
    private var state: State = State.STOPPED

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Starting while already active reports ACTIVE again, so a waiting caller still gets its
     * answer. Without the user's consent to the VPN (VpnService.prepare) no interface can be had.
     */
    @Synchronized
    fun start(context: Context) {
        if (state == State.ACTIVE) {
            report(State.ACTIVE, null)
            return
        }
        report(State.STARTING, null)
        if (VpnService.prepare(context) != null) {
            report(State.ERROR, "未授权测试 VPN，无法启用底层断网")
            return
        }
        runCatching { context.startService(Intent(context, AppNetworkBlackholeVpnService::class.java)) }
            .onFailure { report(State.ERROR, "测试 VPN 服务无法启动：${it.message ?: it.javaClass.simpleName}") }
    }

    /**
     * Stopping while stopped still reports STOPPED, which the panel uses to clear a pending
     * reconnect.
     */
    @Synchronized
    fun stop(context: Context) {
        if (state != State.ACTIVE && state != State.STARTING) {
            report(State.STOPPED, null)
            return
        }
        report(State.STOPPING, null)
        // The service closes its interface and reports STOPPED.
        context.startService(
            Intent(context, AppNetworkBlackholeVpnService::class.java).setAction(AppNetworkBlackholeVpnService.ACTION_STOP)
        )
    }

    @Synchronized
    internal fun report(newState: State, errorMessage: String?) {
        state = newState
        listeners.forEach { it.onStateChanged(newState, errorMessage) }
    }
}
