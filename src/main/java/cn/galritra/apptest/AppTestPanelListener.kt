package cn.galritra.apptest

/**
 * Told by AppTestPanelController whenever the simulated connection state changes.
 */
fun interface AppTestPanelListener {
    fun onSimulationChanged(config: ConnectionSimulationConfig)
}
