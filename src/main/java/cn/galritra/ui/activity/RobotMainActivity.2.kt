package cn.galritra.ui.activity

import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import cn.galritra.apptest.ConnectionSimulationConfig
import cn.galritra.apptest.ConnectionStateSnapshot
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.PingPongCallback
import cn.galritra.connect.RobotNetworkBinder
import cn.galritra.connect.WebSocketConnectStateCallback
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        fun isRunning(): Boolean = running
    }

    private val connectionScope = CoroutineScope(Dispatchers.Main)
    private var commonInfoServer: CommonInfo? = null
    private var connectStatePushJob: Job? = null
    private var testNetworkRestartJob: Job? = null

    @Volatile
    private var connectionsCleanedUp: Boolean = false
    private var networkDisconnectionSimulationActive: Boolean = false
    lateinit var mWebView: WebView

    private fun initConnectionManagers() {
        AuboSdkBridgeManager.getInstance().setSdkConnectStateCallback(object : AuboSdkBridgeManager.SdkConnectStateCallback {
            override fun onConnectStateChanged(connected: Boolean) {
                // Callbacks are re-dispatched onto the main thread so state handling runs serially
                // there.
                connectionScope.launch { handleSdkConnectStateChanged(this@RobotMainActivity) }
            }
        })
        WebSocketPingPong.setWebSocketConnectStateCallback(object : WebSocketConnectStateCallback {
            override fun onOpen() {
                Logger.i("RobotMainActivity", "WebSocket连接打开")
                // The close code is kept only after a close. An open or failure clears it, and the
                // latency is reset on every transition.
                currentCloseCode = null
                delayTime = null
                connectionScope.launch { handleWebSocketOpen(this@RobotMainActivity) }
            }
 
            override fun onFailure() {
                Logger.i("RobotMainActivity", "WebSocket连接失败")
                currentCloseCode = null
                delayTime = null
                connectionScope.launch { handleWebSocketFailure(this@RobotMainActivity) }
            }
 
            override fun onClosed(code: Int, reason: String) {
                Logger.i("RobotMainActivity", "WebSocket连接关闭, code=$code, reason=$reason")
                currentCloseCode = code
                delayTime = null
                connectionScope.launch { handleWebSocketClosed(this@RobotMainActivity) }
            }
        })

        // Both loops run concurrently as children of lifecycleScope, so they end with the
        // activity's lifecycle.
        lifecycleScope.launch {
            launch { startSdkConnectionLoop(this@RobotMainActivity) }
            launch { startWebSocketConnectionLoop(this@RobotMainActivity) }
        }
    }

    private fun startConnections() {
        val ip = AUBOSingle.getIPAddress()
        // Falls back to 0 when commonInfoServer is null.
        val lastRobotIndex = commonInfoServer?.lastRobotIndex ?: 0
        Logger.i("RobotMainActivity", "启动连接, robotIp=$ip, lastRobotIndex=$lastRobotIndex")
        // The binding result is only logged, and connecting continues even if binding failed.
        val bound = RobotNetworkBinder.bindForRobot(applicationContext, ip)
        Logger.i("RobotMainActivity", "机器人网络绑定结果: success=$bound, robotIp=$ip")
        AuboSdkBridgeManager.getInstance().connectSdk(ip, lastRobotIndex = lastRobotIndex)
        
        // The WebSocket uses the same robot IP as the SDK connection.
        val webSocketUrl = "ws://$ip:8091"
        WebSocketPingPong.initialize(webSocketUrl, object : PingPongCallback {
            override fun onMessageString(messageString: String) {
                Logger.i("WebSocket message received")
                // Messages that arrive before mWebView is assigned are dropped, not queued.
                if (::mWebView.isInitialized) {
                    JsBridgeManager.sendWSToWeb(mWebView, messageString)
                }
            }

            override fun onWS(webSocket: WebSocket) {
            }

            override fun onOpen(webSocket: WebSocket) {
            }

            override fun onMessageData(data: JsonElement) {
            }

            override fun onFailure(webSocket: WebSocket) {
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            }

            override fun onUnknownType(type: String, data: JsonElement) {
            }
        })
        WebSocketPingPong.start()
    }

    private var currentCloseCode: Int? = null
    @Volatile
    private var delayTime: Long? = null

    private fun startConnectStatePush() {
        // Stopping first keeps at most one push loop running.
        stopConnectStatePush()
        Logger.i("RobotMainActivity", "启动连接状态持续推送")
        connectStatePushJob = connectionScope.launch {
            while (isActive) {
                val controller = getAppTestPanel()
                // Latency is measured only with simulation off and the backend connected.
                // Otherwise null is pushed, never an old value.
                if (controller?.isSimulationEnabled() != true && WebSocketPingPong.isBackendConnected()) {
                    // The measurement runs on the IO dispatcher so the main-thread loop is not
                    // held up. Each cycle therefore lasts 1 s plus the measurement time.
                    delayTime = withContext(Dispatchers.IO) {
                        measureLatency()
                    }
                } else {
                    delayTime = null
                }
                pushConnectState()
                delay(1000)
            }
        }
    }

    private fun stopConnectStatePush() {
        connectStatePushJob?.cancel()
        connectStatePushJob = null
    }

    private fun pushConnectState() {
        val connectStateData = getCurrentConnectStateData()
        if (::mWebView.isInitialized) {
            postOrBufferConnectState(connectStateData)
        }
    }

    private fun getCurrentConnectStateData(): AuboBridgeData.ConnectStateData {
        val backendConnected = WebSocketPingPong.isBackendConnected()
        val sdkSnapshot = AuboSdkBridgeManager.getInstance().getSdkConnectionSnapshot()
        val debugSnapshot = ConnectionStateSnapshot(
            sdkConnected = sdkSnapshot.connected,
            backendConnected = backendConnected,
            closeCode = currentCloseCode,
            delayTime = delayTime
        )
        // The test panel, when present, may replace the real snapshot. The sessionId still always
        // comes from the real SDK snapshot.
        val state = getAppTestPanel()?.resolveState(debugSnapshot) ?: debugSnapshot
        return AuboBridgeData.ConnectStateData(
            sdkConnect = state.sdkConnected,
            backendConnect = state.backendConnected,
            backendClose = state.closeCode,
            delay = state.delayTime,
            sessionId = sdkSnapshot.sessionId.toString()
        )
    }

    override fun onAppTestSimulationChanged(config: ConnectionSimulationConfig) {
        val previous = networkDisconnectionSimulationActive
        networkDisconnectionSimulationActive = config.networkDisconnected
        // Connections are rebuilt only when the flag actually flips and cleanup has not run. The
        // state push below happens on every config change.
        if (config.networkDisconnected != previous && !connectionsCleanedUp) {
            restartConnectionsForTestNetwork(config.networkDisconnected)
        }
        connectionScope.launch {
            pushConnectState()
        }
    }

    private fun restartConnectionsForTestNetwork(blackholeEnabled: Boolean) {
        Logger.i(
            "RobotMainActivity",
            if (blackholeEnabled) {
                "底层断网已开启，重建 SDK 和 WebSocket 以进入黑洞网络"
            } else {
                "底层断网已关闭，重建 SDK 和 WebSocket 以恢复真实网络"
            }
        )
        // Cancelling any pending restart first means a rapid series of toggles leaves only the
        // latest restart able to reconnect.
        testNetworkRestartJob?.cancel()
        AuboSdkBridgeManager.getInstance().disconnectSdk()
        closeBackendSocket()
        // Clear the latency so state pushed during the reconnect gap carries no stale value.
        delayTime = null
        testNetworkRestartJob = connectionScope.launch {
            // The 200 ms gap between teardown and reconnect also lets a quick toggle back cancel
            // this job before it reconnects.
            delay(200)
            // Reconnect only if the simulation state has not changed again meanwhile
            if (!connectionsCleanedUp && networkDisconnectionSimulationActive == blackholeEnabled) {
                startConnections()
            }
        }
    }

}
