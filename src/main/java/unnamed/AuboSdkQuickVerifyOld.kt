/*
 * Runs a one-shot connection check against a robot controller through RobotProxy. It connects,
 * refreshes and reads the robot names, logs in to the first robot, and registers script-variable,
 * script-error and RTDE message callbacks. It then reads the operational mode, optionally sends a
 * script, waits, and disconnects. A failed connect, an empty name list or a failed login throws
 * before any later step runs, but the finally block still disconnects.
 */
package unnamed

import android.content.Context
import android.util.Log
import cn.galritra.aubo_sdk.aubo.enums.OperationalModeType
import cn.galritra.aubo_sdk.aubo_sdk.RtdeRecipe
import cn.galritra.aubo_sdk.aubo_sdk.Script
import cn.galritra.aubo_sdk.robot_proxy.RobotProxy
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each instance owns one RobotProxy, and the three ports are passed unchanged to connectServer in
 * that order.
 */
class AuboSdkQuickVerifyOld(
    private val context: Context,
    private val host: String,
    private val rpcPort: Int = 9012,
    private val rtdePort: Int = 9013,
    private val scriptPort: Int = 30003
) {
    private val TAG = "AuboSdkVerify"
    private val proxy = RobotProxy()

    suspend fun verify(
        scriptText: String? = null,
        scriptAssetPath: String? = null,
        holdMs: Long = 100_000L
    ) {
        try {
            // 1) connectServer
            logI("1) connectServer...")
            // If the future does not finish within 6000 ms, the TimeoutException leaves verify,
            // and only the finally block's disconnect still runs.
            val ok = proxy.connectServer(host, rpcPort, rtdePort, scriptPort).await(6_000)
            logI("connectServer=$ok")
            if (!ok) throw IllegalStateException("connectServer failed")

            // 2) updateRobotNames & getRobotNames
            logI("2) updateRobotNames (proxy)...")
            // The result is only logged, so an unsuccessful refresh does not stop the run; only an
            // empty name list below does.
            val upd = proxy.rpcClient.updateRobotNames()
            logI("updateRobotNames=$upd")

            // A null list is treated like an empty one, so both end in the IllegalStateException.
            val names = proxy.robotNames ?: emptyList()
            logI("robotNames(proxy)=$names")
            if (names.isEmpty()) throw IllegalStateException("proxy.getRobotNames empty")

            // 3) login 第一台机器（密码用空串）
            val robotName = names.first()
            logI("3) login robot=$robotName ...")
            proxy.login(robotName, "")
            // Success is checked through hasLogin() because the login call's result is not used.
            if (!proxy.hasLogin()) throw IllegalStateException("login failed")
            logI("hasLogin=true")

            // 4) 注册脚本变量回调
            logI("4) registerVariableChangeEvent ...")
            proxy.registerVariableChangeEvent(object : Script.VariableChangeCallback {
                override fun onVariableChange(name: String, type: String, value: Any?) {
                    logI("VariableChange: name=$name type=$type value=$value")
                }
            })

            // 5) 注册脚本错误回调
            logI("5) registerScriptError ...")
            proxy.registerScriptError(object : Script.ScriptErrorCallback {
                override fun onScriptError(errorMsg: Any?) {
                    logE("ScriptError: $errorMsg")
                }
            })

            // 6) 订阅 RTDE 的 message topic
            logI("6) addRtdeTopicCallback(message) ...")
            proxy.addRtdeTopicCallback(
                1,
                RtdeRecipe.TopicOutputPoolEnum.message.name,
                Consumer { msg ->
                    logI("RTDE message callback: $msg")
                },
                100,
                null
            )

            // 7) 读取当前操作模式
            logI("7) getOperationalMode ...")
            proxy.selectRobot(0)
            val mode: OperationalModeType = proxy.robotManage.operationalMode
            logI("OperationalMode=$mode")

            // 8) （可选）通过 WebSocket 发送一段脚本字符串
            val scriptStr = when {
                // Inline text wins over the asset: with scriptText "x" and an asset path both
                // given, the asset is never read, while a blank scriptText falls through to the
                // asset.
                !scriptText.isNullOrBlank() -> scriptText
                !scriptAssetPath.isNullOrBlank() -> readTextFromAssets(scriptAssetPath)
                else -> null
            }
            // An asset whose content is blank is also skipped rather than sent.
            if (!scriptStr.isNullOrBlank()) {
                logI("8) sendScriptStrByWs (len=${scriptStr.length}) ...")
                proxy.sendScriptStrByWs(scriptStr)
            } else {
                logI("8) sendScriptStrByWs skipped (no scriptText/scriptAssetPath)")
            }

            // 9) 保持 holdMs 毫秒
            logI("9) hold ${holdMs}ms ...")
            // delay is cancellable, so cancelling the caller's coroutine during the hold still
            // reaches the finally block.
            delay(holdMs)
        } finally {
            // 10) 断开
            runCatching { proxy.disConnectFromServer() }
                .onSuccess { logI("disconnect called.") }
                .onFailure { logE("disconnect error: ${it.message}") }
        }
    }

    /**
     * Both helpers log under the same TAG and return Log's int result.
     */
    internal fun logI(msg: String): Int = Log.i(TAG, msg)

    internal fun logE(msg: String): Int = Log.e(TAG, msg)

    private fun readTextFromAssets(assetPath: String): String {
        // use closes the reader after reading; a missing asset makes open throw, which aborts
        // verify before step 8 and still disconnects.
        return context.assets.open(assetPath).bufferedReader().use { it.readText() }
    }

    // 可选：从本地文件读取脚本
    private fun readTextFromFile(path: String): String = File(path).readText()

    // 小工具：把 Java CompletableFuture 转为协程可等待（阻塞等待至超时）
    private suspend fun <T> CompletableFuture<T>.await(timeoutMs: Long): T =
        suspendCancellableCoroutine { cont ->
            try {
                // A timeout or a failed future resumes the coroutine with that exception instead
                // of a value.
                cont.resume(this.get(timeoutMs, TimeUnit.MILLISECONDS))
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
}
