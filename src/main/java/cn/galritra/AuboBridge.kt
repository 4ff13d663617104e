/*
 * Connects a page running in a WebView to native Android features. The page calls postMessage with
 * a JSON string holding an action name and optional data. postMessage decodes the string, matches
 * the action against BridgeMethod names and does the native work, such as permissions, downloads,
 * clipboard, device listing or starting activities. Results go back through evaluateJavascript,
 * which first applies a rate check that throws when calls come too fast, then builds a javascript:
 * URL naming a page callback and posts it to the WebView. The host must call onActivityResume
 * itself for the callback registered through registerActivityResumeCallback to fire.
 */
package cn.galritra

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView

import cn.galritra.activity.QRCodeScanActivity
import cn.galritra.common.log.JsLogger
import cn.galritra.common.log.Logger
import cn.galritra.common.utils.DownloadManager
import cn.galritra.common.utils.DownloadManager.OnDownloadListener
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.DeviceManager
import cn.galritra.data.bridge.AuboBridgeData.ClipboardData
import cn.galritra.data.bridge.AuboBridgeData.CopyLogFileData
import cn.galritra.data.bridge.AuboBridgeData.DeviceInfoByUDP
import cn.galritra.data.bridge.AuboBridgeData.DownloadInfo
import cn.galritra.data.bridge.AuboBridgeData.DownloadStatus
import cn.galritra.data.bridge.AuboBridgeData.EvokeScanCode
import cn.galritra.data.bridge.AuboBridgeData.JSPostData
import cn.galritra.data.bridge.AuboBridgeData.NetworkIP
import cn.galritra.data.bridge.AuboBridgeData.SourceChannelInfo
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.util.copyFile
import cn.galritra.util.copyTextToClipboard
import cn.galritra.util.pasteTextFromClipboard
import cn.galritra.util.GsonUtil
import cn.galritra.util.WifiStateManager

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.zp.z_file.common.ZFileManageHelp
import com.zp.z_file.content.ZFileBean
import com.zp.z_file.content.ZFileConfiguration
import com.zp.z_file.dsl.result

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * AuboBridge 类表示一个 Web 视图的桥梁，允许与 JavaScript 进行交互。
 *
 * @param webView WebView 对象，表示进行交互的 Web 视图。可以为空。
 * @property context 当前活动的上下文对象。
 */
class AuboBridge(webView: WebView?, context: Activity) {
    /**
     * 存储 Web 视图对象，用于与 Web 内容进行交互。
     * @see WebView
     */
    private var webView: WebView? = null

    /**
     * 表示当前操作的上下文。
     * @see Activity
     */
    protected var context: Activity = context

    /**
     * 用于记录活动恢复时的回调函数。
     */
    private var activityResumeCallback: String? = null

    /**
     * JavaScript 发送的数据。
     */
    var jsPostData: JSPostData? = null

    /**
     * JavaScript 桥接调用计数器。
     * @property jsBridgeCallCounter JavaScript 桥接调用计数器。
     */
    private val jsBridgeCallCounter = AtomicInteger(0)

    /**
     * 时间戳记录，用于计算调用频率。
     * @property timestamp 时间戳。
     */
    private var timestamp = System.currentTimeMillis()

    /**
     * 初始化 AuboBridge。
     *
     * @param webView 与 JavaScript 交互的 Web 视图。
     */
    init {
        // The view may be null. Every reply goes through evaluateJavascript, which then loads
        // nothing, so native actions still run even when there is no page to answer.
        this.webView = webView
    }

    /**
     * 处理从 JavaScript 发送的消息的函数。
     *
     * @param queryAction JavaScript 发送的消息数据。
     */
    @JavascriptInterface
    fun postMessage(queryAction: String) {
        // This method runs on the WebView's JavaScript bridge thread, not the main thread, which
        // is why the file picker is posted to the main looper below. The whole message is decoded
        // into jsPostData, replacing the previous one. Actions that need a payload decode
        // jsPostData.data a second time into their own type. If decoding gives null, or the action
        // matches no name, no branch is taken and nothing happens.
        Logger.d("postMessage, queryAction: $queryAction")
        jsPostData = GsonUtil.fromJson(queryAction, JSPostData::class.java)

        when (jsPostData?.action) {
            BridgeMethod.SAVE_LOG.methodName -> {
                // Only the data string is logged. A message without data is dropped without any
                // reply.
                jsPostData?.let { it ->
                    it.data?.let { data ->
                        JsLogger.print(data)
                    }
                }
            }
            BridgeMethod.GET_NETWORK_IP.methodName -> {
                // The address may be null. The reply uses the action's own name as the callback,
                // so the page must define a global function with that name.
                val wifiIPAddress: String? = NetUtil.getWifiIpAddress(context)
                val ipAddress = NetworkIP()
                ipAddress.wifiIP = wifiIPAddress
                evaluateJavascript(BridgeMethod.GET_NETWORK_IP.methodName, GsonUtil.toJson(ipAddress))
            }
            BridgeMethod.MOVE_LOG_FILE_TO_AUBO.methodName -> {
                context.let {
                    // No reply is sent to the page for this action.
                    JsLogger.copyLogFileToRootAuboFolder(it)
                }
            }
            BridgeMethod.GET_WIFI_INFO.methodName -> {
                context.let {
                    val wifiInfo = WifiStateManager.getWifiInfo(it)
                    evaluateJavascript(BridgeMethod.GET_WIFI_INFO.methodName, GsonUtil.toJson(wifiInfo))
                }
            }
            BridgeMethod.GO_TO_WIFI_SETTING.methodName -> {
                // This starts from the Activity context, so no NEW_TASK flag is needed. The page
                // gets no reply.
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                context.startActivity(intent)
            }
            BridgeMethod.SELECT_FILE.methodName -> {
                context.let {
                    // selectFile shows UI, which must happen on the main thread. Because
                    // postMessage arrives on the bridge thread, the else branch is the usual path,
                    // and the picker opens after postMessage has returned.
                    if (Looper.myLooper() === Looper.getMainLooper()) {
                        selectFile(it)
                    } else {
                        Handler(Looper.getMainLooper()).post { selectFile(it) }

                    }
                }
            }

            BridgeMethod.EXIT_APP.methodName -> {
                // The whole process ends here, so the page gets no reply.
                exitAPP()
            }

            BridgeMethod.DOWNLOAD_FILE.methodName -> {
                // The payload is decoded up front so both the direct download and the permission
                // callbacks use the same DownloadInfo. The callbacks capture this local value, so
                // a later message that replaces jsPostData does not affect them.
                val downloadInfo = GsonUtil.fromJson<DownloadInfo>(jsPostData?.data, DownloadInfo::class.java)
                // Android 10 及以上直接下载，否则先申请存储权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    download(downloadInfo)
                }else{
                    XXPermissions.with(context).permission(Permission.Group.STORAGE).request(object : OnPermissionCallback{
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                                // This runs after the user grants storage access. The download
                                // then reports through downloadInfo.callbackName, just as on the
                                // Android 10 path.
                                download(downloadInfo)
                        }

                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            // Both branches report status 5 with the request's own timestamp, so
                            // the page can match the refusal to its download. The branches differ
                            // only in the jump to settings.
                            if (never) {
                                val downloadStatus = DownloadStatus()
                                downloadStatus.status = 5
                                downloadStatus.timestamp = downloadInfo.timestamp
                                evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(context, permissions)
                            } else {
                                val downloadStatus = DownloadStatus()
                                downloadStatus.status = 5
                                downloadStatus.timestamp = downloadInfo.timestamp
                                evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                            }
                        }
                    })
                }
            }

            BridgeMethod.COPY_CLIPBOARD.methodName -> {
                context.let {
                    val clipboardData = GsonUtil.fromJson<ClipboardData>(jsPostData?.data, ClipboardData::class.java)
                    val clipboardText = clipboardData.clipboardText
                    // The payload's text is copied without any reply to the page.
                    copyTextToClipboard(it, clipboardText)
                }
            }
            BridgeMethod.PASTE_CLIPBOARD.methodName -> {
                context.let {
                    val clipboardText = pasteTextFromClipboard(it)
                    // A null clipboard becomes an empty string, so the page always receives a
                    // ClipboardData object under the action's name.
                    evaluateJavascript(BridgeMethod.PASTE_CLIPBOARD.methodName, GsonUtil.toJson(ClipboardData(clipboardText ?: "")))
                }
            }
            BridgeMethod.SOURCE_INFO.methodName -> {
                // The reply is a SourceChannelInfo fixed to "app", whatever the request held.
                evaluateJavascript(BridgeMethod.SOURCE_INFO.methodName, GsonUtil.toJson(SourceChannelInfo("app")))
            }
            BridgeMethod.EVOKE_SCAN_CODE.methodName -> {
                // typeSource is read before the permission request and captured by the callback.
                // It is then handed to QRCodeScanActivity under the extra key "evokeScanCode". No
                // scan result is returned from here.
                val evokeScanCode = GsonUtil.fromJson<EvokeScanCode>(jsPostData?.data, EvokeScanCode::class.java)
                Logger.i("evokeScanCode.typeSource" + evokeScanCode.typeSource)
                Logger.i("EVOKE_SCAN_CODE  唤起相机")
                context.let { activity ->
                    XXPermissions.with(activity).permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, all: Boolean) {
                                // The camera screen starts only when every requested permission
                                // was granted. A partial grant just logs and returns, leaving the
                                // page without any reply.
                                if (!all) {
                                    Logger.i("获取部分权限成功，但部分权限未正常授予")
                                    return
                                }
                                Logger.i("获相机权限成功")
                                val loadUrlIntent = Intent(context, QRCodeScanActivity::class.java)
                                loadUrlIntent.putExtra("evokeScanCode", evokeScanCode.typeSource)
                                context.startActivity(loadUrlIntent)
                            }

                            override fun onDenied(permissions: List<String>, never: Boolean) {
                                // Neither denial sends anything back to the page. This differs
                                // from the download path, which reports status 5.
                                if (never) {
                                    Logger.i("被永久拒绝授权，请手动授予相机权限")
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.startPermissionActivity(context, permissions)
                                } else {
                                    Logger.i("获取相机权限失败")
                                }
                            }
                        })
                }
            }
            BridgeMethod.GET_DEVICELIST_BY_UDP.methodName -> {
                // endDevices is a field that is cleared and refilled on each request, so the reply
                // lists only the devices DeviceManager returns now.
                endDevices.clear()
                DeviceManager.getDeviceWithIPs().forEach {
                    val ip = it.first
                    val device = it.second
                    val deviceInfoByUDP = DeviceInfoByUDP()
                    deviceInfoByUDP.name = device.commonInfo.name
                    deviceInfoByUDP.id = device.commonInfo.id
                    deviceInfoByUDP.ip = ip
                    // reqMiss is always reported as 0 here. ip comes from the pair's first element
                    // and serverId from the device. The other fields are copied from the device's
                    // commonInfo.
                    deviceInfoByUDP.reqMiss = 0
                    deviceInfoByUDP.runStatus = device.commonInfo.runStatus
                    deviceInfoByUDP.interfaceVersion = device.commonInfo.interfaceVersion
                    deviceInfoByUDP.serverId = device.serverId
                    deviceInfoByUDP.status = device.commonInfo.status
                    endDevices.add(deviceInfoByUDP)
                }

                // The reply is sent as a JSON array. With no known devices, the page still gets a
                // reply with an empty array.
                evaluateJavascript(BridgeMethod.GET_DEVICELIST_BY_UDP.methodName, GsonUtil.toJson(endDevices))
            }
            BridgeMethod.COPY_LOG_FILE.methodName -> {
                val copyLogFileData = GsonUtil.fromJson<CopyLogFileData>(jsPostData?.data, CopyLogFileData::class.java)
                // The reply below is sent as soon as copyFile returns and carries no success flag.
                copyFile(context, copyLogFileData.sourceFileName, copyLogFileData.targetFileName)

                // An empty string, unlike null, still makes evaluateJavascript pass one encoded
                // argument to the callback.
                evaluateJavascript(BridgeMethod.COPY_LOG_FILE.methodName, "")
            }
        }
    }

    /**
     * Starts the download through DownloadManager and turns each listener event into a
     * DownloadStatus sent to downloadInfo.callbackName. Start carries the total size. Progress and
     * success also carry the bytes done so far. Failure carries only the status and timestamp, and
     * the Throwable is not passed on. Each status uses the timestamp the listener hands back.
     */
    fun download(downloadInfo: DownloadInfo) {
        DownloadManager.get().downloadToExternalStorage(context, downloadInfo.url, downloadInfo.url, "", downloadInfo.timestamp,
            downloadInfo.path, downloadInfo.httpMethod, downloadInfo.outputName, object : OnDownloadListener {
                override fun onStart(total: Long, timestamp: String) {
                    val downloadStatus = DownloadStatus()
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_START
                    downloadStatus.total = total
                    downloadStatus.timestamp = timestamp
                    evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                }

                // Each progress event goes through evaluateJavascript and its rate limit. Very
                // frequent updates can therefore make evaluateJavascript throw inside this
                // listener.
                override fun onDownloading(progress: Int, sum: Long, total: Long, timestamp: String) {
                    val downloadStatus = DownloadStatus()
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING
                    downloadStatus.total = total
                    downloadStatus.download = sum
                    downloadStatus.timestamp = timestamp
                    evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                }

                override fun onDownloadSuccess(sum: Long, total: Long, timestamp: String, downloadFilePath: String) {
                    val downloadStatus = DownloadStatus()
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_SUCCESS
                    downloadStatus.total = total
                    downloadStatus.download = sum
                    downloadStatus.timestamp = timestamp
                    evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                }

                override fun onDownloadFailed(timestamp: String, throwable: Throwable) {
                    val downloadStatus = DownloadStatus()
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_FAILED
                    downloadStatus.timestamp = timestamp
                    evaluateJavascript(downloadInfo.callbackName, GsonUtil.toJson(downloadStatus))
                }
            })
    }

    /**
     * 选择文件的方法
     */
    fun selectFile(activity: Activity) {
        //设置选择配置
        result(ZFileManageHelp.getInstance().setConfiguration(ZFileConfiguration()), activity) {
        }
    }

    private fun openXiaomiFileManager() {
        val intent = Intent()
        // FileExplorerTabActivity 是系统自带的文件管理器活动
        intent.component = ComponentName("com.android.fileexplorer", "com.android.fileexplorer.FileExplorerTabActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun openFileManagerApp() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // 获取可以处理该 Intent 的应用列表
        val packageManager = context.packageManager
        val activities = packageManager.queryIntentActivities(intent, 0)

        // 遍历应用列表，查找可以处理文件的应用
        activities.forEach { activity ->
            val packageName = activity.activityInfo.packageName
            val activityName = activity.activityInfo.name

            // 检查是否为文件管理器应用
            if (packageName.contains("filemanager") || packageName.contains("documentsui")) {
                intent.component = android.content.ComponentName(packageName, activityName)
                context.startActivity(intent)
                return
            }
        }

        // 如果未找到文件管理器应用，则显示通用选择器
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "*/*"
        context.startActivity(Intent.createChooser(intent, "选择文件管理器"))
    }

    //设置返回
    private fun setResult(selectList: List<ZFileBean>?) {
        val sb = StringBuilder()
        if (selectList != null) {
            for (i in selectList.indices) {
                sb.append(selectList[i]).append("\n\n")
                Logger.i("================ $sb")
            }
        }
    }

    /**
     * 关闭当前 Activity。
     */
    @JavascriptInterface
    fun closeWebviewByJs() {
        // This lets the page close its hosting Activity. The process keeps running, unlike
        // EXIT_APP.
        Logger.d("closeWebviewByJs")
        context.finish()
    }

    @JavascriptInterface
    fun onBackPressed() {
        // When there is no history to go back to, the call does nothing. The page cannot close the
        // Activity this way.
        if (webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
        }
    }

    /**
     * 注册活动恢复时的回调函数。
     *
     * @param callBack 活动恢复时调用的回调函数。
     */
    @JavascriptInterface
    fun registerActivityResumeCallback(callBack: String) {
        // Only one callback name is kept. A later registration replaces the earlier one, and the
        // name stays set until it is replaced.
        activityResumeCallback = callBack
    }

    /**
     * 当活动恢复时调用。
     */
    fun onActivityResume() {
        // The registered name is called with no arguments. Before any registration, nothing
        // happens. Like every reply, this passes the rate check first.
        activityResumeCallback?.let {
            evaluateJavascript(it, null)
        }
    }

    /**
     * 结束当前 Activity 并退出进程
     */
    fun exitAPP() {
        // The Activity is finished before the process is killed, so it starts closing first.
        context.finish()
        Process.killProcess(Process.myPid())
        System.exit(0)
    }

    /**
     * 检查 JavaScript 桥接方法的调用频率是否合理。
     */
    private fun checkJsBridgeCallFrequency() {
        // Counts calls inside a window that starts at the last reset. Example: a reset at time T
        // sets the counter to 0 without counting that call. Calls 2 to 50 before T+100 ms raise it
        // to 49, and the 51st raises it to 50 and throws. The first call at or after T+100 ms
        // resets again. The counter starts at 0, and the first window starts at construction.
        val curTime = System.currentTimeMillis()
        // once INTERVAL_UPDATE_TIMESTAMP ms have passed since the last reset, clear the call count
        if (curTime - timestamp >= INTERVAL_UPDATE_TIMESTAMP) {
            jsBridgeCallCounter.set(0)
            timestamp = curTime
        } else if (jsBridgeCallCounter.incrementAndGet() >= MAX_CALL_COUNT) {
            throw RuntimeException("调用频率过高")
        }
    }

    /**
     * 在 Web 视图中执行 JavaScript 代码。
     *
     * @param callBack  JavaScript 回调函数名。
     * @param parameter 要传递给 JavaScript 回调函数的参数。
     */
    fun evaluateJavascript(callBack: String, parameter: String? = null) {
        // The rate check runs before the null check on webView, so it counts, and may throw, even
        // when there is no view. The exception reaches whoever called evaluateJavascript, such as
        // postMessage or a download listener.
        checkJsBridgeCallFrequency()
        webView?.let {
            val loadUrl: String
            // A null parameter produces a call with no arguments. Any string, even an empty one,
            // is passed as one JSON-encoded argument.
            if (parameter != null) {
                // As a JSON string literal, the page gets the same text whatever quotes it holds.
                loadUrl = String.format("javascript:%s(%s)", callBack, GsonUtil.toJson(parameter))
            } else {
                loadUrl = String.format("javascript:%s()", callBack)
            }
            // loadUrl is posted to the view's thread because this method is reached from the
            // bridge thread and from download listeners. The URL is logged right away, before the
            // posted load runs.
            it.post { it.loadUrl(loadUrl) }
            Logger.d(TAG, String.format("evaluateJavascript， loadUrl=%s", loadUrl))
        }
    }

    /**
     * This list is reused for the UDP device reply. Only GET_DEVICELIST_BY_UDP reads or changes
     * it.
     */
    private val endDevices: MutableList<DeviceInfoByUDP> = ArrayList()

    companion object {
        // Used only by the log line in evaluateJavascript.
        private const val TAG = "AuboBridge"

        // 限制 100 毫秒内最多调用 50 次
        const val MAX_CALL_COUNT = 50
        // checkJsBridgeCallFrequency compares this against differences of currentTimeMillis, so it
        // is in milliseconds. Both limits are public constants.
        const val INTERVAL_UPDATE_TIMESTAMP = 100
    }
}
