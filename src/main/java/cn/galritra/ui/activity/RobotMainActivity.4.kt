package cn.galritra.ui.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebSettings
import android.webkit.WebView
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.util.LogStorageUtil
import cn.galritra.viewmodel.RobotMainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {
        fun isRunning(): Boolean = running
    }

    private var addJsBridge: Boolean = false

    private var pendingInstallApkName: String? = null

    fun addJsBridge(webView: WebView) {
        // Runs only once per activity. The flag is set last, after the WebView is configured and
        // registered as "auboJsBridge".
        if (addJsBridge) {
            return
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.addJavascriptInterface(this, "auboJsBridge")
        AuboSdkBridgeManager.getInstance().setWebView(webView)
        Logger.d("addJsBridge", "addJsBridge")
        addJsBridge = true
    }

    internal fun storeWebConsoleMessage(consoleMessage: ConsoleMessage) {
        val level = consoleMessage.messageLevel().name
        // A blank source id is recorded as "unknown" so the "source:line" suffix is never empty.
        val sourceId = consoleMessage.sourceId()!!.takeIf { it.isNotBlank() } ?: "unknown"
        val msg = consoleMessage.message()
        val source = "$sourceId:${consoleMessage.lineNumber()}"
        Log.println(consoleLogPriority(consoleMessage.messageLevel()), "CONSOLE", "$msg ($source)")
        val message =
            "[${SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.CHINA).format(Date())}] [CONSOLE] [$level] $msg ($source)"
        LogStorageUtil.storeFrontendLog(applicationContext, message)
    }

    /**
     * Both LOG and TIP map to INFO. Every MessageLevel is covered, so the when needs no else.
     */
    private fun consoleLogPriority(level: ConsoleMessage.MessageLevel): Int {
        return when (level) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
            ConsoleMessage.MessageLevel.LOG -> Log.INFO
            ConsoleMessage.MessageLevel.TIP -> Log.INFO
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1003: directory picker request
        if (requestCode == 1003) {
            handleDirectoryPickerResult(resultCode, data)
            return
        }
        // 1002: returning from the install permission screen
        if (requestCode == 1002) {
            // The pending name is cleared before installing, so a later 1002 result cannot install
            // the same APK twice. Nothing happens if no install was pending.
            pendingInstallApkName?.let { apkName ->
                pendingInstallApkName = null
                installDownloadedApkByName(apkName)
            }
            return
        }
        // Request codes other than 1002 and 1003 go to the chrome client.
        mWebChromeClient.onActivityResult(requestCode, resultCode, data)
    }

    private var pendingDirectoryPicker: DirectoryPickerRequest? = null

    private fun handleDirectoryPickerResult(resultCode: Int, data: Intent?) {
        val pendingRequest = pendingDirectoryPicker ?: return
        // Cleared before responding so each picker request gets exactly one reply, and a stray
        // 1003 result with nothing pending is ignored.
        pendingDirectoryPicker = null
        val treeUri = data?.data
        if (resultCode == Activity.RESULT_OK && treeUri != null) {
            // Only the read and write grant bits actually present on the result intent are
            // persisted. If persisting fails, it is just logged and the page is still told
            // selected=true.
            val takeFlags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            runCatching { contentResolver.takePersistableUriPermission(treeUri, takeFlags) }
                .onFailure { Logger.w("RobotMainActivity", "保存目录访问权限失败: ${it.message}") }
            JsBridgeManager.sendResponse(
                pendingRequest.webView,
                pendingRequest.id,
                pendingRequest.method,
                AuboBridgeData.DirectoryPickerResult(
                    selected = true,
                    treeUri = treeUri.toString()
                )
            )
        } else {
            JsBridgeManager.sendResponse(
                pendingRequest.webView,
                pendingRequest.id,
                pendingRequest.method,
                AuboBridgeData.DirectoryPickerResult(
                    selected = false,
                    reason = "cancelled"
                )
            )
        }
    }

}
