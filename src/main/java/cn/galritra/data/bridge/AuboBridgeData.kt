/*
 * Declares the payloads passed between the native app and its web page, grouped as classes nested
 * in AuboBridgeData. The nested (not inner) classes need no AuboBridgeData instance to be created.
 * Mutable holders with var fields are filled in step by step. Data classes with val fields are
 * built whole and get generated equals, hashCode and copy. When every constructor parameter has a
 * default, Kotlin also generates a no-argument constructor; Gson can call it, which is how a field
 * missing from parsed JSON keeps its default.
 */
package cn.galritra.data.bridge

/**
 * Holds plain data classes only. Fields are public and unchecked, so null or empty values pass
 * through as given.
 *
 * Classes that the page sends (parsed with Gson) give every field a default, so a field the page
 * leaves out keeps its default.
 */
class AuboBridgeData {

    /**
     * Both fields start as null and stay nullable, so a missing url or title reaches the reader as
     * null.
     */
    class ActivityData {
        var url: String? = null
        var title: String? = null
    }

    class JSPostData {
        /**
         * Starts at 0, so a code that is never set reads as 0.
         */
        var code: Int = 0
        var data: String? = null
        var id: String? = null
        var action: String? = null
        var response: String? = null
    }

    /**
     * T is erased at runtime, so Gson can fill data with T only when given a type that names T.
     * Without one, data holds Gson's default types, for example a map for a JSON object.
     */
    class BodyData<T> {
        var action: String? = null
        var data: T? = null
        var response: String? = null
    }

    /**
     * A plain mutable holder: code starts at 0 and the four strings at null until they are set.
     */
    class Data {
        var authorization: String? = null
        var deviceId: String? = null
        var userId: String? = null
        var appId: String? = null
        var code: Int = 0


    }


    //原生主动推送公共接口返回类
    class SourceChannelInfo(
        //原生渠道回传原始数据
        var sourceInfo: String?
    )




    /*
        --------------------------------------------- Apps Data Class ----------------------------------------------------
         */
    data class DownloadInfo(
        var url: String = "",
        var path: String? = null,
        var httpMethod: String? = null,
        var timestamp: String = "",
        // 下载进度回传给 Web 的事件名
        var callbackName: String = "",
        // 输出文件名，为空时由下载器按 url 生成
        var outputName: String? = null,
        // Web 选定的目标目录（SAF tree uri），为空时下载到公共下载目录
        var destinationUri: String? = null
    )

    /**
     * status holds one of the constants below. Its own default of 0 matches none of them, so a
     * status that is never set reads as none of start, downloading, success or failed.
     */
    class DownloadStatus {
        /**
         * These are const values, so a use such as DownloadStatus.DOWNLOAD_STATUS_SUCCESS compiles
         * to the plain value 3.
         */
        companion object {
            // 下载状态常量，分别表示开始、下载中、下载成功和下载失败
            const val DOWNLOAD_STATUS_START = 1 // 开始下载
            const val DOWNLOAD_STATUS_DOWNLOADING = 2 // 下载中
            const val DOWNLOAD_STATUS_SUCCESS = 3 // 下载成功
            const val DOWNLOAD_STATUS_FAILED = 4   // 下载失败
        }

        // 下载状态
        var status: Int = 0
        // 已下载字节数
        var download: Long = 0
        // 总共下载的字节数
        var total: Long = 0
        // 时间戳
        var timestamp: String? = null
        // 输出文件名
        var outputFileName: String? = null
    }

    /**
     * It is a plain class, not a data class, so it has no generated equals: two instances with the
     * same ip and id are still unequal. reqMiss starts at 0.
     */
    class DeviceInfoByUDP(
        //设备 IP
        var ip: String = "",
        //设备 ID
        var id: String = "",
        //设备名称
        var name: String = "",
        //连接状态
        var status: Int = 0,
        // 运行模式
        var runStatus: String = "",

        var interfaceVersion: String = "",
        //设备序列号
        var serverId: String = "",
        // 占用者 IP
        var occupiedIp: String = "",
        // 上次使用的机器人序号
        var lastRobotIndex: Int = 0,
        // 主 HMI 类型
        var primaryHmiType: String = "",

        //UDP请求未响应次数
        var reqMiss: Int = 0
    )

    /*
        --------------------------------------------- RobotMainActivity bridge ----------------------------------------------------
         */

    /** getNetworkIP / currentConnectedDevice：IP 与网络类型 */
    data class NetworkIP(
        val ip: String = "",
        val type: String = ""
    ) {
        // 旧版 AuboBridge 只回传 WiFi IP
        var wifiIP: String? = null
    }

    /** getWebConfig：与页面地址里的 webConfig 参数同名 */
    data class WebConfigData(
        val sdkType: String,
        val showIpDialog: Array<String>,
        val htmlSource: String,
        val backendFailedDialogMode: String
    )

    /** isNativeApp：页面来源 */
    data class HtmlSourceData(val htmlSource: String)

    /**
     * Has no defaults, so every field must be passed when the native side builds it. Being a data
     * class, two reports with equal fields compare equal.
     */
    data class ClientDeviceInfo(
        val appId: String,
        val appVersionCode: String,
        val appVersionName: String,
        val deviceBrand: String,
        val deviceModel: String,
        val deviceName: String,
        val manufacturer: String,
        val osVersion: String,
        val platform: String
    )

    /** connectStateChange / getConnectState */
    data class ConnectStateData(
        val sdkConnect: Boolean,
        val backendConnect: Boolean,
        val backendClose: Int?,
        val delay: Long?,
        val sessionId: String
    )

    data class ServerIdAndClientIdData(
        val serverId: String,
        val clientId: String
    )

    /**
     * errorMessage defaults to null, so a success can be built as just
     * CommonOperationResponse(true).
     */
    data class CommonOperationResponse(
        val success: Boolean,
        val errorMessage: String? = null
    )

    /**
     * A text the page leaves out reads as "", not null.
     */
    data class ClipboardData(val clipboardText: String = "")

    data class LanguageData(val language: String)

    data class LogData(val logStr: String = "")

    /**
     * A file name that is left out is an empty string rather than null, so a blank check catches
     * it.
     */
    data class CopyLogFileData(
        val sourceFileName: String = "",
        val targetFileName: String = ""
    )

    data class ShowGoToWifiAlertData(
        val title: String = "",
        val content: String = "",
        val btnTxt: String = ""
    )

    data class WebActivityLifecycleState(val state: String)

    /** evokeScanCode：typeSource 原样随扫码结果回传 */
    data class EvokeScanCode(val typeSource: Int = 0)

    /** finishScanCode */
    data class FinishScanCode(
        val value: String?,
        val type: Int
    )

    /**
     * A packRuleCode the page leaves out reads as 0.
     */
    data class UploadLogToAppData(val packRuleCode: Int = 0)

    /** status 1 成功、0 失败；fileId 为工作空间里的文件 id */
    data class UploadLogToWebData(
        val status: Int,
        val fileId: String
    )

    data class UsbDriveInfo(
        val name: String,
        val path: String,
        val uuid: String,
        val volumeUuid: String,
        val state: String
    )

    /** pickDirectory：selected=false 时 reason 说明原因 */
    data class DirectoryPickerResult(
        val selected: Boolean,
        val treeUri: String? = null,
        val reason: String? = null
    )

    /**
     * A missing apkNames and an explicit JSON null both give null here, so they cannot be told
     * apart. An empty list stays a third, separate value.
     */
    data class ApkDownloadQuery(val apkNames: List<String>? = null)

    /**
     * fileSize and modifiedTime are Long, so values above Int's 2,147,483,647 fit.
     */
    data class DownloadedApkInfo(
        val apkName: String,
        val filePath: String,
        val fileSize: Long,
        val modifiedTime: Long,
        val readable: Boolean
    )

    /**
     * downloadDirectory is required even when apks is empty.
     */
    data class DownloadedApkListResponse(
        val downloadDirectory: String,
        val apks: List<DownloadedApkInfo>
    )

    /**
     * apkName is null both when the page leaves it out and when it sends null.
     */
    data class InstallDownloadedApkParams(val apkName: String? = null)

    data class InstallDownloadedApkResponse(
        val success: Boolean,
        val apkName: String?,
        val needPermission: Boolean,
        val error: String?
    )

    /**
     * A flag the page leaves out reads as false, as in the two state classes below.
     */
    data class VoiceWakeupState(val voiceWakeup: Boolean = false)

    data class WebAudioCaptureState(val active: Boolean = false)

    data class WebAudioRecordingState(val enabled: Boolean = false)

    /** toggleCommandDialog */
    data class CommandDialogState(val visible: Boolean)

    /**
     * textToSpeech. speechRate and pitch of 0 or less count as 1; queueMode 1 queues after the
     * current speech, anything else interrupts it.
     */
    data class TextToSpeechRequest(
        val text: String? = null,
        val language: String? = null,
        val speechRate: Float? = null,
        val pitch: Float? = null,
        val queueMode: Int? = null
    )

    data class TextToSpeechResponse(
        val success: Boolean,
        val message: String?
    )

    /*
        --------------------------------------------- Robot SDK ----------------------------------------------------
         */

    /** callAuboSdk：data 为依次调用的方法链，每一步在上一步的返回值上调用 */
    data class SdkCallParams(val data: List<SdkCallStep> = emptyList())

    /**
     * args may be null, which is distinct from an empty list. Under Gson's default number
     * handling, a JSON number in this List<Any?> arrives as a Double; for example, 3 becomes 3.0.
     */
    data class SdkCallStep(
        val name: String = "",
        val args: List<Any?>? = null
    )

    /**
     * result is typed Any?, so Gson writes it by the runtime type of the value it holds.
     */
    data class SdkCallResponse(
        val success: Boolean,
        val result: Any? = null,
        val errorMessage: String? = null
    )

    /** callAuboSdkRtde，type=addRtdeTopicCallback */
    data class RtdeSubscribeParams(
        val type: String = "",
        val robotIndex: Int = 0,
        val topicName: String = "",
        val frequency: Int = 0
    )

    /** callAuboSdkRtde，type=batchAddRtdeTopicCallbacks */
    data class RtdeBatchSubscribeParams(
        val type: String = "",
        val robotIndex: Int = 0,
        val topicName: List<String> = emptyList(),
        val frequency: Int = 0
    )

    data class RtdeSubscribeResponse(
        val success: Boolean,
        val errorMessage: String? = null
    )
}
