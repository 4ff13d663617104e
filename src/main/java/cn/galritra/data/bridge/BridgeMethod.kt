package cn.galritra.data.bridge

/**
 * RPC method names used by the JS bridge.
 */
enum class BridgeMethod(val methodName: String) {
    /** 保存日志 */
    SAVE_LOG("saveLog"),

    /** 移动日志文件到AUBO */
    MOVE_LOG_FILE_TO_AUBO("moveLogFileToAUBO"),

    /** 获取Wifi信息 */
    GET_WIFI_INFO("getWifiInfo"),

    /** wifi连接状态 */
    WIFI_CONNECT_STATE("wifiConnectState"),

    /** Wifi打开状态 */
    WIFI_OPEN_STATE("wifiOpenState"),

    /** 推送信号强度 */
    WIFI_SIGNAL_STRENGTH("wifiSignalStrength"),

    /** 下载文件 */
    DOWNLOAD_FILE("downloadFile"),

    /** 获取下载完成的安装包列表 */
    GET_DOWNLOADED_APK_LIST("getDownloadedApkList"),

    /** 安装下载完成的安装包 */
    INSTALL_DOWNLOADED_APK("installDownloadedApk"),

    /** 信源信息 */
    SOURCE_INFO("sourceInfo"),

    /** 获取局域网ip地址列表 */
    GET_DEVICELIST_BY_UDP("getDeviceListByUDP"),

    /** 获取 U 盘列表 */
    GET_USB_DRIVE_LIST("getUsbDriveList"),

    /** 选择文件夹 */
    PICK_DIRECTORY("pickDirectory"),

    /** 关闭APP扫描二维码 */
    FINISH_SCAN_CODE("finishScanCode"),

    /** APP扫描二维码 */
    EVOKE_SCAN_CODE("evokeScanCode"),

    /** 跳转配网 */
    GO_TO_WIFI_SETTING("goToWifiSetting"),

    /** 复制到剪切板 */
    COPY_CLIPBOARD("copyClipboard"),

    /** 从剪切板粘贴 */
    PASTE_CLIPBOARD("pasteClipboard"),

    /** 退出App */
    EXIT_APP("exitAPP"),

    /** APP中WebView页面获取或失去焦点 */
    WEB_ACTIVITY_STATE("webActivityState"),

    /** 选择文件操作 */
    SELECT_FILE("selectFile"),

    /** 拷贝日志文件 */
    COPY_LOG_FILE("copyLogFile"),

    /** 测试2 */
    DEBUG_TEST2("debugTest2"),

    /** 测试1 */
    DEBUG_TEST1("debugTest1"),

    /** 获取网络IP */
    GET_NETWORK_IP("getNetworkIP"),

    /** 获取设备信息 */
    GET_CLIENT_DEVICEINFO("getClientDeviceInfo"),

    /** 关闭欢迎页 */
    CLOSE_SPLASH_VIEW("closeSplashView"),

    /** 弹窗：跳转至WIFI设置页面 */
    SHOW_GO_TO_WIFI_ALERT("showGoToWifiAlert"),

    /** 是否是原生App */
    IS_NATIVE_APP("isNativeApp"),

    /** 弹窗：退出App */
    SHOW_EXIT_APP_ALERT("showExitAppAlert"),

    /** 重新加载WebView */
    RELOAD_WEBVIEW("reloadWebView"),

    /** 当前已连接的设备 */
    CURRENT_CONNECTED_DEVICE("currentConnectedDevice"),

    /** 跳转搜索设备页面 */
    JUMP_SEARCH_DEVICE_ACTIVITY("jumpSearchDeviceActivity"),

    /** 获取已连接设备信息 */
    GET_COMMON_SERVER_INFO("getCommonServerInfo"),

    /** 设置当前WebView语言 */
    SET_LANGUAGE("setLanguage"),

    /** 上传日志到工作空间 */
    UPLOAD_LOG_TO_WORKSPACE("uploadLogToWorkspace"),

    /** 原生返回键/手势返回事件通知（Android → Vue） */
    ON_NATIVE_BACK("onNativeBack"),

    /** bridge message type: request */
    SDK_RPC_CALL("sdkRpcCall"),

    /** 通讯连接 */
    SDK_CONNECT("sdkConnect"),

    /** 通讯断开 */
    SDK_DISCONNECT("sdkDisconnect"),

    /** sdk登录 */
    SDK_LOGIN("sdkLogin"),

    /** 订阅主题 */
    SDK_SUBSCRIBE_TOPIC("sdkSubscribeTopic"),

    /** 取消订阅主题 */
    SDK_UNSUBSCRIBE_TOPIC("sdkUnsubscribeTopic"),

    /** 主题回调 */
    SDK_TOPIC_CALLBACK("sdkTopicCallback"),

    /** 批量订阅主题 */
    SDK_BATCH_SUBSCRIBE_TOPICS("sdkBatchSubscribeTopics"),

    /** 批量取消订阅主题 */
    SDK_BATCH_UNSUBSCRIBE_TOPICS("sdkBatchUnsubscribeTopics"),

    /** 连接状态变更 */
    CONNECT_STATE_CHANGE("connectStateChange"),

    /** 获取连接状态 */
    GET_CONNECT_STATE("getConnectState"),

    /** 开启网络实时检测 */
    START_NETWORK_REALTIME_MONITOR("startNetworkRealtimeMonitor"),

    /** 停止网络实时检测 */
    STOP_NETWORK_REALTIME_MONITOR("stopNetworkRealtimeMonitor"),

    /** 网络实时检测结果 */
    NETWORK_REALTIME_RESULT("networkRealtimeResult"),

    /** 手动网络检测 */
    START_NETWORK_MANUAL_CHECK("startNetworkManualCheck"),

    /** 获取服务器id和连接设备id */
    GET_SERVER_ID_AND_CLINET_ID("getServerIdAndClientId"),

    /** 获取Web配置 */
    GET_WEB_CONFIG("getWebConfig"),

    /** 关闭后台socket */
    CLOSE_BACKEND_SOCKET("closeBackendSocket"),

    /** 检查当前平台是否支持语音助手唤醒 */
    IS_AI_ASSISTANT_VOICE_WAKEUP_SUPPORTED("isAiAssistantVoiceWakeupSupported"),

    /** 设置 WebView 语音采集页面可见状态 */
    SET_WEB_AUDIO_CAPTURE_STATE("setWebAudioCaptureState"),

    /** WebView 侧同步语音识别启停状态 */
    SET_WEB_AUDIO_RECORDING_ENABLED("setWebAudioRecordingEnabled"),

    /** 语音播报（TextToSpeech） */
    TEXT_TO_SPEECH("textToSpeech"),

    /** 触发 App 内文本指令弹窗 */
    TOGGLE_COMMAND_DIALOG("toggleCommandDialog"),

    /** 通用 AuboRtde SDK 调用入口 */
    CALL_AUBO_SDK_RTDE("callAuboSdkRtde"),

    /** 通用 Aubo SDK 调用入口 */
    CALL_AUBO_SDK("callAuboSdk"),

    /** 设置软键盘启用状态 */
    SET_SOFT_KEYBOARD_ENABLED("setSoftKeyboardEnabled")


}
