/*
 * Connects a RobotProxy to a robot controller over separate RPC, RTDE and script ports, logs in,
 * sets up realtime state subscription, registers an RTDE callback on the target_q topic, then logs
 * the robot mode once a second. The steps in verify run in a fixed order: the server connection
 * must succeed before any login, and a robot name must be found before the robot login. Any
 * throwable triggers a disconnect attempt and is then rethrown.
 */
package unnamed

import android.content.Context
import android.util.Log

import cn.galritra.aubo_sdk.aubo.exceptions.RobotException
import cn.galritra.aubo_sdk.aubo_sdk.RtdeRecipe
import cn.galritra.aubo_sdk.robot_proxy.RobotProxy
import cn.galritra.baseframe.util.Logger

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.function.Consumer

import kotlinx.coroutines.delay

class AuboSdkQuickVerify(
    private val context: Context,
    private val host: String,
    private val rpcPort: Int = 9012,
    private val rtdePort: Int = 9013,
    private val scriptPort: Int = 30003
) {
    private val TAG = "AuboSdkVerify"
    /**
     * One proxy instance holds the connection state for every call made in verify.
     */
    private val proxy = RobotProxy()


    /**
     * 连接服务器并登录第一个机器人，订阅 RTDE target_q，然后每秒记录一次机器人模式；
     * 出错时断开连接并重新抛出异常。
     */
    @Throws(RobotException::class, IOException::class, InterruptedException::class, ExecutionException::class)
    suspend fun verify(scriptText: String? = null, scriptAssetPath: String? = null, holdMs: Long = 100_000) {
        try {
            logI("1) connectServer...")
            val connectServerFuture  = proxy.connectServer(
                host,
                rpcPort,
                rtdePort,
                scriptPort
                )
            logI("connectServer=$connectServerFuture")
            // get() blocks the current thread until the connection attempt yields its Boolean
            // result.
            val connectServer = connectServerFuture.get()
            if (!connectServer) error("connectServer failed")
            val loginSuc = proxy.login("test","test")
            Logger.i("login: $loginSuc")

            logI("2) updateRobotNames (proxy)...")
            val updatedNames = proxy.rpcClient.updateRobotNames()
            logI("updateRobotNames=$updatedNames")

            proxy.getRealtimeRobotState().configSubscribe()
            logI("getAxisNames=${proxy.axisNames}")


            val robotNames = proxy.robotNames ?: emptyList()
            logI("robotNames(proxy)=$robotNames")
            // A null or empty name list ends here through error(), which throws
            // IllegalStateException into the catch block, so the proxy is disconnected.
            if (robotNames.isEmpty()) error("proxy.getRobotNames empty")
            val robot = robotNames.first()


            logI("3) login robot=$robot ...")
            // Robot login is checked through hasLogin() afterwards rather than through a return
            // value.
            proxy.login(robot, "")
            if (!proxy.hasLogin()) error("login failed")
            logI("hasLogin=true")



            logI("6) addRtdeTopicCallback(message) ...")
            // Each message delivered for the subscribed topic is only logged.
            val rtdeTopicCallback = Consumer<Any?> { msg ->
                logI("single callback: $msg")
            }

            proxy.hasConnect(3000)
            proxy.addRtdeTopicCallback(
                0,
                RtdeRecipe.TopicOutputPoolEnum.target_q.name,
                rtdeTopicCallback,
                300,
                null
            )


            // This loop only exits through an exception; cancelling the coroutine makes delay
            // throw CancellationException, which the catch also handles by disconnecting.
            while(true){
                Logger.i("getRealtimeRobotState: ${proxy.realtimeRobotState.robotModeType}")
                delay(1000)
            }

        } catch (t: Throwable) {
            // runCatching keeps a failing disconnect from replacing the original throwable, which
            // is rethrown below.
            runCatching { proxy.disConnectFromServer() }.onSuccess { logI("disconnect called.") }
                .onFailure { logE("disconnect error: ${it.message}") }
            throw t
        }
    }

    private fun readTextFromAssets(assetPath: String): String =
        context.assets.open(assetPath).bufferedReader().use { it.readText() }
    private fun readTextFromFile(path: String): String =
        File(path).readText()

    private fun verifyTargetQ(data: Any?) {
        logI("RTDE target_q(batched): $data")
    }

    private fun verifySafetyMode(data: Any?) {
        logI("RTDE safety_mode(batched): $data")
    }

    private fun logI(msg: String) = Log.i(TAG, msg)
    private fun logE(msg: String) = Log.e(TAG, msg)
}
