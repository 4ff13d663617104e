package cn.galritra.apptest

import android.content.Context
import cn.galritra.baseframe.util.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the test "network blackhole": on a device it is a VPN that takes all of the app's
 * traffic and drops it. A VPN is a device feature that this build does not carry, so this plain
 * class cuts no traffic; it only walks through the states the test panel expects
 * (STARTING -> ACTIVE on start, STOPPING -> STOPPED on stop) and reports them to its listeners.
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
     * start or stop.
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
     * answer.
     */
    @Synchronized
    fun start(context: Context) {
        if (state != State.ACTIVE) {
            report(State.STARTING, null)
        }
        Logger.i("AppNetworkBlackholeController", "start: stand-in, no traffic is cut")
        report(State.ACTIVE, null)
    }

    /**
     * Stopping while stopped still reports STOPPED, which the panel uses to clear a pending
     * reconnect.
     */
    @Synchronized
    fun stop(context: Context) {
        if (state == State.ACTIVE || state == State.STARTING) {
            report(State.STOPPING, null)
        }
        report(State.STOPPED, null)
    }

    private fun report(newState: State, errorMessage: String?) {
        state = newState
        listeners.forEach { it.onStateChanged(newState, errorMessage) }
    }
}
