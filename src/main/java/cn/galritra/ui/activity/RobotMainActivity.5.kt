package cn.galritra.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.getCurrentActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.baseframe.util.getIpAndTypePreferEthernetTether
import cn.galritra.baseframe.util.getNetworkTypeFromCM
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.DeviceManager
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.AUBOSingle
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.AuboSdkBridgeManager
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.network.NetworkMonitorOperationResult
import cn.galritra.ui.widget.showSingleButtonDialog
import cn.galritra.util.GsonUtil
import cn.galritra.util.LogStorageUtil
import cn.galritra.util.UsbStorageUtil
import cn.galritra.util.WifiStateManager
import cn.galritra.util.FrontendLanguageSettings
import cn.galritra.util.copyFile
import cn.galritra.util.copyTextToClipboard
import cn.galritra.util.pasteTextFromClipboard
import cn.galritra.viewmodel.RobotMainViewModel
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    companion object {

        fun isRunning(): Boolean {
            return running
        }
    }
    private var addJsBridge = false

    lateinit var mWebView: WebView
    private var commonInfoServer: CommonInfo? = null

    private var pendingDirectoryPicker: DirectoryPickerRequest? = null

    private val endDevices: MutableList<AuboBridgeData.DeviceInfoByUDP> = mutableListOf()

    @Suppress("CyclomaticComplexityMetric")
    @JavascriptInterface
    fun webToNativeRpcBridge(queryAction: String) {
        try {
            val webview = mWebView

            if (webview == null) {
                Logger.d("webview = null")
                return
            }

            val actionJson = JSONObject(queryAction)
            val request = actionJson.optBoolean("request", true)
            val id = actionJson.optString("id", "")
            val method = actionJson.optString("method", "")
            val params = if (actionJson.has("params")) actionJson.get("params") else null

            if (method != BridgeMethod.SAVE_LOG.methodName) {
                Logger.d("Receive messages $queryAction")
            }

            // 处理通知类型请求：只处理 request=true 的消息
            // request=false 的通知类消息不作为请求处理
            if (!request) {
                // 通知类请求，不进行处理，直接返回
                Logger.w("RobotMainActivity", "忽略非请求类型 JSBridge 消息, method=$method, id=$id")
                return
            }


            if (method == BridgeMethod.GET_NETWORK_IP.methodName) {
                val ipAndType = getIpAndTypePreferEthernetTether(getCurrentActivity()!!)
                val ip = ipAndType.ip ?: NetUtil.getPreferredIpAddress(getCurrentActivity()!!) ?: ""
                val type = if (ipAndType.type == "unknown") getNetworkTypeFromCM(getCurrentActivity()!!) else ipAndType.type

                val networkIP = AuboBridgeData.NetworkIP(ip, type)
                JsBridgeManager.sendResponse(webview, id, method, networkIP)

            } else if (method == BridgeMethod.GET_WEB_CONFIG.methodName) {
                val config = AuboBridgeData.WebConfigData("nativeSdk", arrayOf("native"), "webview", "h5ToNative")
                JsBridgeManager.sendResponse(webview, id, method, config)

            } else if (method == BridgeMethod.GET_COMMON_SERVER_INFO.methodName) {
                JsBridgeManager.sendResponse(webview, id, method, commonInfoServer)

            } else if (method == BridgeMethod.IS_NATIVE_APP.methodName) {
                val htmlSourceData = AuboBridgeData.HtmlSourceData("webview")
                JsBridgeManager.sendResponse(webview, id, method, htmlSourceData)

            } else if (method == BridgeMethod.IS_AI_ASSISTANT_VOICE_WAKEUP_SUPPORTED.methodName) {
                val voiceWakeupState = GsonUtil.fromJson(params?.toString(), AuboBridgeData.VoiceWakeupState::class.java)
                voiceAudioArbitrator.setVoiceWakeEnabled(voiceWakeupState?.voiceWakeup == true)
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.VoiceWakeupState(voiceWakeup = voiceAudioArbitrator.getVoiceWakeEnabled())
                )

            } else if (method == BridgeMethod.SET_WEB_AUDIO_CAPTURE_STATE.methodName) {
                val webAudioCaptureState =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioCaptureState::class.java)
                voiceAudioArbitrator.setWebAudioCaptureActive(webAudioCaptureState?.active == true)
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.WebAudioCaptureState(active = voiceAudioArbitrator.getWebAudioCaptureActive())
                )

            } else if (method == BridgeMethod.SET_WEB_AUDIO_RECORDING_ENABLED.methodName) {
                val webAudioRecordingState =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.WebAudioRecordingState::class.java)
                voiceAudioArbitrator.setWebAudioCaptureActive(webAudioRecordingState?.enabled == true)
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    AuboBridgeData.WebAudioRecordingState(
                        enabled = voiceAudioArbitrator.getWebAudioCaptureActive()
                    )
                )

            } else if (method == BridgeMethod.TEXT_TO_SPEECH.methodName) {
                val textToSpeechRequest =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.TextToSpeechRequest::class.java)
                speakTextBySystemTts(
                    textToSpeechRequest,
                    { result -> JsBridgeManager.sendResponse(webview, id, method, result) }
                )

            } else if (method == BridgeMethod.GET_WIFI_INFO.methodName) {
                val info = WifiStateManager.getWifiInfo(this)
                Logger.i("wifiInfo" + GsonUtil.toJson(info))
                JsBridgeManager.sendResponse(webview, id, method, info)

            } else if (method == BridgeMethod.GET_CLIENT_DEVICEINFO.methodName) {
                val manufacturer = Build.MANUFACTURER
                val brand = Build.BRAND
                val model = Build.MODEL
                val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                val osVersion = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}"

                val clientDeviceInfo = AuboBridgeData.ClientDeviceInfo(
                    appId = "cn.galritra",
                    appVersionCode = "10000216",
                    appVersionName = "1.0.0-alpha.16+ddd716a",
                    deviceBrand = manufacturer,
                    deviceModel = model,
                    deviceName = deviceName,
                    manufacturer = brand,
                    osVersion = osVersion,
                    platform = "Android"
                )
                Logger.i("clientDeviceInfo " + clientDeviceInfo)
                JsBridgeManager.sendResponse(webview, id, method, clientDeviceInfo)

            } else if (method == BridgeMethod.CURRENT_CONNECTED_DEVICE.methodName) {


                val ip = AUBOSingle.getIPAddress()

                val networkIP = AuboBridgeData.NetworkIP(ip, getNetworkTypeFromCM(this))
                JsBridgeManager.sendResponse(webview, id, method, networkIP)

            } else if (method == BridgeMethod.GO_TO_WIFI_SETTING.methodName) {
                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))

            } else if (method == BridgeMethod.EXIT_APP.methodName) {
                returnToSearchDevice()

            } else if (method == BridgeMethod.RELOAD_WEBVIEW.methodName) {
                runOnUiThread {
                    val parent = mWebView.parent
                    val parentView = parent as? ViewGroup
                    parentView?.removeView(mWebView)
                    mWebView.loadUrl("about:blank")
                    mWebView.removeAllViews()
                    mWebView.destroy()
                    addJsBridge = false
                    mBind.linMainWeb.removeAllViews()
                    initWeb()
                }

            } else if (method == BridgeMethod.DOWNLOAD_FILE.methodName) {
                val downloadInfo = GsonUtil.fromJson(params?.toString(), AuboBridgeData.DownloadInfo::class.java)

                if (downloadInfo.destinationUri.isNullOrBlank()) {
                    XXPermissions.with(this)
                        .permission(getStoragePermissions())
                        .request(object :OnPermissionCallback{
                            override fun onGranted(
                                permissions: MutableList<String>,
                                allGranted: Boolean
                            ) {
                                download(downloadInfo, id)
                            }

                            override fun onDenied(
                                permissions: MutableList<String>,
                                doNotAskAgain: Boolean
                            ) {
                                val downloadStatus = AuboBridgeData.DownloadStatus()
                                downloadStatus.status = 5
                                downloadStatus.timestamp = System.currentTimeMillis().toString()
                                postOrBufferEvent(
                                    downloadInfo.callbackName,
                                    downloadStatus,
                                    System.currentTimeMillis().toString()
                                )
                                if (doNotAskAgain) {
                                    XXPermissions.startPermissionActivity(this@RobotMainActivity,permissions)
                                }
                            }
                        })
                } else {
                    download(downloadInfo, id)
                }

            } else if (method == BridgeMethod.GET_DOWNLOADED_APK_LIST.methodName) {
                val query = runCatching {
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ApkDownloadQuery::class.java)
                }.getOrNull()
                val apkList = queryReadableDownloadedApks(query?.apkNames)
                val response = AuboBridgeData.DownloadedApkListResponse(
                    downloadDirectory = "/Download/",
                    apks = apkList
                )
                JsBridgeManager.sendResponse(webview, id, method, response)

            } else if (method == BridgeMethod.INSTALL_DOWNLOADED_APK.methodName) {
                val installParams =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.InstallDownloadedApkParams::class.java)
                installDownloadedApkByName(installParams.apkName, id, method)

            } else if (method == BridgeMethod.COPY_CLIPBOARD.methodName) {
                val clipboardData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.ClipboardData::class.java)
                copyTextToClipboard(this, clipboardData.clipboardText)

            } else if (method == BridgeMethod.SAVE_LOG.methodName) {
                val logData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.LogData::class.java)
                LogStorageUtil.storeFrontendLog(this, logData.logStr)

            } else if (method == BridgeMethod.CLOSE_SPLASH_VIEW.methodName) {
                runOnUiThread {
                    mBind.flSplashView.visibility = View.GONE
                }
                JsBridgeManager.sendEvent(
                    mWebView,
                    BridgeMethod.SET_LANGUAGE.methodName,
                    AuboBridgeData.LanguageData(language = FrontendLanguageSettings.getEffectiveLanguage(this))
                )

            } else if (method == BridgeMethod.JUMP_SEARCH_DEVICE_ACTIVITY.methodName) {
                returnToSearchDevice()

            } else if (method == BridgeMethod.COPY_LOG_FILE.methodName) {
                val copyLogFileData = GsonUtil.fromJson(params?.toString(), AuboBridgeData.CopyLogFileData::class.java)
                copyFile(this, copyLogFileData.sourceFileName, copyLogFileData.targetFileName)
                JsBridgeManager.sendEvent(webview, BridgeMethod.COPY_LOG_FILE.methodName, null)

            } else if (method == BridgeMethod.SHOW_GO_TO_WIFI_ALERT.methodName) {
                val alertData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ShowGoToWifiAlertData::class.java)
                runOnUiThread {
                    showSingleButtonDialog(
                        this,
                        alertData.title,
                        alertData.content,
                        alertData.btnTxt,
                        { startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) }
                    )
                }

            } else if (method == BridgeMethod.SHOW_EXIT_APP_ALERT.methodName) {
                val alertData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.ShowGoToWifiAlertData::class.java)
                runOnUiThread {
                    showSingleButtonDialog(
                        this,
                        alertData.title,
                        alertData.content,
                        alertData.btnTxt,
                        { returnToSearchDevice() }
                    )
                }

            } else if (method == BridgeMethod.EVOKE_SCAN_CODE.methodName) {
                Logger.i("params?.toString(): " + params?.toString())
                val evokeScanCode = GsonUtil.fromJson(params?.toString(), AuboBridgeData.EvokeScanCode::class.java)
                Logger.i("evokeScanCode.typeSource" + evokeScanCode.typeSource)
                Logger.i("EVOKE_SCAN_CODE  唤起相机")

                XXPermissions.with(this).permission(Permission.CAMERA).request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        if (!all) {
                            Logger.i("获取部分权限成功，但部分权限未正常授予")
                            return
                        }
                        Logger.i("获相机权限成功")
                        val intent = Intent(this@RobotMainActivity, QRCodeScanActivity::class.java)
                        intent.putExtra("evokeScanCode", evokeScanCode.typeSource)
                        this@RobotMainActivity.startActivity(intent)
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        if (never) {
                            Logger.i("被永久拒绝授权，请手动授予相机权限")
                            XXPermissions.startPermissionActivity(this@RobotMainActivity, permissions)
                        } else {
                            Logger.i("获取相机权限失败")
                        }
                    }
                })

            } else if (method == BridgeMethod.PASTE_CLIPBOARD.methodName) {

                val clipboardText = pasteTextFromClipboard(this) ?: ""


                val clipboardData = AuboBridgeData.ClipboardData(clipboardText)
                JsBridgeManager.sendResponse(webview, id, method, clipboardData)

            } else if (method == BridgeMethod.GET_DEVICELIST_BY_UDP.methodName) {
                endDevices.clear()
                DeviceManager.getDeviceWithIPs().forEach {
                    val tDevice = it.first
                    val commonInfo = it.second.commonInfo
                    val device = AuboBridgeData.DeviceInfoByUDP(
                        ip = tDevice,
                        id = commonInfo.id,
                        name = commonInfo.name,
                        status = commonInfo.status,
                        runStatus = commonInfo.runStatus,
                        interfaceVersion = commonInfo.interfaceVersion,
                        serverId = it.second.serverId,
                        occupiedIp = commonInfo.occupiedIp,
                        lastRobotIndex = commonInfo.lastRobotIndex,
                        primaryHmiType = commonInfo.primaryHmiType,
                        0
                    )
                    endDevices.add(device)
                }
                JsBridgeManager.sendResponse(webview, id, method, endDevices)

            } else if (method == BridgeMethod.GET_USB_DRIVE_LIST.methodName) {
                JsBridgeManager.sendResponse(
                    webview = webview,
                    id = id,
                    method = method,
                    data = UsbStorageUtil.getUsbDriveList(this)
                )

            } else if (method == BridgeMethod.PICK_DIRECTORY.methodName) {
                if (pendingDirectoryPicker != null) {
                    JsBridgeManager.sendResponse(
                        webview = webview,
                        id = id,
                        method = method,
                        data = AuboBridgeData.DirectoryPickerResult(
                            cancelled = false,
                            message = "picker_busy"
                        )
                    )
                } else {
                    pendingDirectoryPicker = DirectoryPickerRequest(
                        webview = webview,
                        requestId = id,
                        method = method
                    )
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        )
                    }
                    runCatching {
                        // 1003: 目录选择请求码
                        startActivityForResult(intent, 1003)
                    }.onFailure { throwable ->
                        pendingDirectoryPicker = null
                        Logger.e("RobotMainActivity", "打开系统目录选择器失败", throwable)
                        JsBridgeManager.sendResponse(
                            webview = webview,
                            id = id,
                            method = method,
                            data = AuboBridgeData.DirectoryPickerResult(
                                cancelled = false,
                                message = "picker_unavailable"
                            )
                        )
                    }
                }

            } else if (method == BridgeMethod.UPLOAD_LOG_TO_WORKSPACE.methodName) {
                val uploadLogToAppData =
                    GsonUtil.fromJson(params?.toString(), AuboBridgeData.UploadLogToAppData::class.java)
                XXPermissions.with(this)
                    .permission(getStoragePermissions())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {

                            mViewModel.uploadLogToWorkspace(
                                this@RobotMainActivity,
                                uploadLogToAppData.packRuleCode,
                                id
                            )

                        }

                        override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                            val uploadLogToWebData = AuboBridgeData.UploadLogToWebData(0, "")
                            postOrBuffer(
                                id,
                                GsonUtil.toJson(uploadLogToWebData),
                                System.currentTimeMillis().toString(),
                                method
                            )
                            if (never) {
                                XXPermissions.startPermissionActivity(this@RobotMainActivity,permissions)
                            }
                        }
                    })

            } else if (method == BridgeMethod.CALL_AUBO_SDK.methodName) {
                try {
                    val sdkParams = GsonUtil.fromJson(params?.toString(), AuboBridgeData.SdkCallParams::class.java)
                    val result = AuboSdkBridgeManager.getInstance().executeSdkCall(sdkParams.data)
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.SdkCallResponse(success = true, result = result)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "SDK call failed", e)
                    JsBridgeManager.sendResponse(
                        webview, id, method,
                        AuboBridgeData.SdkCallResponse(success = false, errorMessage = e.message)
                    )
                }

            } else if (method == BridgeMethod.CALL_AUBO_SDK_RTDE.methodName) {

                try {
                    val type = JSONObject(params?.toString() ?: "{}").optString("type", "")
                    val success = when (type) {
                        "addRtdeTopicCallback" -> {
                            val p = GsonUtil.fromJson(params?.toString(), AuboBridgeData.RtdeSubscribeParams::class.java)
                            AuboSdkBridgeManager.getInstance().addRtdeTopicCallback(
                                p.robotIndex,
                                p.topicName,
                                p.frequency
                            )
                        }

                        "batchAddRtdeTopicCallbacks" -> {
                            val p = GsonUtil.fromJson(params?.toString(), AuboBridgeData.RtdeBatchSubscribeParams::class.java)
                            AuboSdkBridgeManager.getInstance().batchAddRtdeTopicCallbacks(
                                p.robotIndex,
                                p.topicName,
                                p.frequency
                            )
                        }
                        "registerVariableChangeEvent" -> {

                            AuboSdkBridgeManager.getInstance().registerVariableChangeEvent()
                            true
                        }
                        "registerScriptError" -> {

                            AuboSdkBridgeManager.getInstance().registerScriptError()
                            true
                        }

                        else -> {
                            Logger.w("RobotMainActivity", "Unknown RTDE type: $type")
                            false
                        }
                    }
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.RtdeSubscribeResponse(success = success)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "RTDE call failed", e)
                    JsBridgeManager.sendResponse(
                        webview, id, method,
                        AuboBridgeData.RtdeSubscribeResponse(success = false,errorMessage = e.message)
                    )
                }
            } else if ( method == BridgeMethod.GET_CONNECT_STATE.methodName) {
                JsBridgeManager.sendResponse(
                    webview,
                    id,
                    method,
                    getCurrentConnectStateData()
                )
            } else if (method == BridgeMethod.START_NETWORK_REALTIME_MONITOR.methodName) {
                networkDiagnosticManager.startRealtimeMonitoring { result ->
                    runOnUiThread {
                        postOrBufferEvent(
                            BridgeMethod.NETWORK_REALTIME_RESULT.methodName,
                            result,
                            System.currentTimeMillis().toString()
                        )
                    }
                }
                JsBridgeManager.sendResponse(webview, id, method, NetworkMonitorOperationResult(success = true))

            } else if (method == BridgeMethod.STOP_NETWORK_REALTIME_MONITOR.methodName) {
                networkDiagnosticManager.stopRealtimeMonitoring()
                JsBridgeManager.sendResponse(webview, id, method, NetworkMonitorOperationResult(success = true))

            } else if (method == BridgeMethod.START_NETWORK_MANUAL_CHECK.methodName) {
                val started = networkDiagnosticManager.startManualCheck { result ->
                    if (isFinishing || isDestroyed) {
                        return@startManualCheck
                    }
                    mWebView.post {
                        JsBridgeManager.sendResponse(webview, id, method, result)
                    }
                }

                if (!started) {
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        NetworkMonitorOperationResult(
                            success = false,
                            errorCode = "CHECK_IN_PROGRESS",
                            errorMessage = "A manual network check is already in progress"
                        )
                    )
                }
            } else if ( method == BridgeMethod.GET_SERVER_ID_AND_CLINET_ID.methodName) {
                val socketIdentity = WebSocketPingPong.getSocketIdentity()
                val serverIdAndClientIdData = AuboBridgeData.ServerIdAndClientIdData(
                    serverId = socketIdentity.serverId,
                    clientId = socketIdentity.clientId
                )
                Logger.i("serverIdAndClientIdData:$serverIdAndClientIdData")
                JsBridgeManager.sendResponse(webview, id, method,serverIdAndClientIdData)

            } else if (method == BridgeMethod.CLOSE_BACKEND_SOCKET.methodName) {
                try {
                    closeBackendSocket()
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.CommonOperationResponse(success = true)
                    )
                } catch (e: Exception) {
                    Logger.e("RobotMainActivity", "关闭后端WebSocket失败", e)
                    JsBridgeManager.sendResponse(
                        webview,
                        id,
                        method,
                        AuboBridgeData.CommonOperationResponse(
                            success = false,
                            errorMessage = e.message
                        )
                    )
                }
            } else if (method == BridgeMethod.SET_SOFT_KEYBOARD_ENABLED.methodName) {
                // 设置软键盘开关
                val paramsJson = JSONObject(params?.toString() ?: "{}")
                val enable = paramsJson.optBoolean("enabled", true)
               if(enable)
                   setSoftKeyboardEnabled(true)
                else
                   setSoftKeyboardEnabled(false)

            } else {
                Logger.w("JsBridgeManager", "unhandled method: $method")
            }

        } catch (t: Throwable) {
            Logger.e("JsBridge", " error", t)
        }
    }

}
