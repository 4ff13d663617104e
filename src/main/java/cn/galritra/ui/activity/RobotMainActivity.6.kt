package cn.galritra.ui.activity

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.WebSocketPingPong
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.bridge.BridgeMethod
import cn.galritra.data.bridge.JsBridgeManager
import cn.galritra.data.event.ScanResultEvent
import cn.galritra.databinding.ActivityRobotMainBinding
import cn.galritra.viewmodel.RobotMainViewModel
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RobotMainActivity : BaseActivity<RobotMainViewModel, ActivityRobotMainBinding>() {

    lateinit var mWebView: WebView

    /** 引导授权安装未知应用时待安装的 APK 名称 */
    private var pendingInstallApkName: String? = null

    /**
     * 设置软键盘启用/禁用
     * @param enabled true-启用软键盘，false-禁用软键盘
     */
    private fun setSoftKeyboardEnabled(enabled: Boolean) {
        runOnUiThread {
            if (enabled) {
                // 允许显示软键盘
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            } else {
                // 禁用软键盘
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.hide(WindowInsetsCompat.Type.ime())
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }
        }
    }

    /**
     * H5 向原生发送数据，经 WebSocket 转发
     *
     * @param queryAction JS 传过来的字符串数据
     */
    @JavascriptInterface
    fun webToNativeWsBridge(queryAction: String) {
        WebSocketPingPong.sendMessage(queryAction)
        Logger.i("H5 to Native WebSocket message: $queryAction")
    }

    /**
     * EventBus 扫码结果回传
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResultEvent(event: ScanResultEvent) {

        if (!::mWebView.isInitialized) {
            Logger.w("WebView 尚未初始化，扫码结果无法发送到前端")

            return
        }
        val scanResult = event.scanResult
        val typeSource = event.typeSource
        Logger.i("二维码结果:$scanResult")

        runOnUiThread {
            JsBridgeManager.sendEvent(
                mWebView,
                BridgeMethod.FINISH_SCAN_CODE.methodName,
                data = AuboBridgeData.FinishScanCode(
                    value = scanResult,
                    type = typeSource
                )
            )
        }
    }

    /**
     * 获取存储访问权限列表
     * targetSdk 33+ 使用 READ_MEDIA_*，低版本使用 READ_EXTERNAL_STORAGE
     */
    private fun getStoragePermissions(): List<String> {
        return if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            listOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * 查询可读取的已下载 APK 信息
     */
    private fun queryReadableDownloadedApks(apkNames: List<String>?): List<AuboBridgeData.DownloadedApkInfo> {
        return findReadableApkCandidates(apkNames).map { candidate ->
            AuboBridgeData.DownloadedApkInfo(
                apkName = candidate.apkName,
                filePath = candidate.filePath,
                fileSize = candidate.fileSize,
                modifiedTime = candidate.modifiedTime,
                readable = true
            )
        }
    }

    private fun installDownloadedApkByName(
        apkName: String?,
        requestId: String? = null,
        method: String? = null
    ) {
        val normalizedApkName = normalizeApkName(apkName)
        if (normalizedApkName.isNullOrBlank()) {
            sendInstallApkResponse(requestId, method, false, apkName, false, "apkName 不能为空")
            return
        }

        val candidate = findReadableApkCandidates(listOf(normalizedApkName))
            .firstOrNull { it.apkName.equals(normalizedApkName, ignoreCase = true) }
        if (candidate == null) {
            sendInstallApkResponse(requestId, method, false, normalizedApkName, false, "未找到可读取的 APK")
            return
        }

        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                pendingInstallApkName = normalizedApkName
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:$packageName".toUri()
                )
                kotlin.runCatching {
                    @Suppress("DEPRECATION")
                    startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APP)
                }.onFailure { error ->
                    pendingInstallApkName = null
                    sendInstallApkResponse(
                        requestId,
                        method,
                        false,
                        normalizedApkName,
                        true,
                        error.message
                    )
                    return@runOnUiThread
                }

                sendInstallApkResponse(
                    requestId,
                    method,
                    false,
                    normalizedApkName,
                    true,
                    "需要授权安装未知应用"
                )
                return@runOnUiThread
            }

            kotlin.runCatching {
                val apkUri = candidate.uri
                    ?: candidate.file?.let {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            it
                        )
                    }
                    ?: error("APK 路径不可用")

                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(installIntent)
            }.onSuccess {
                sendInstallApkResponse(requestId, method, true, normalizedApkName, false, null)
            }.onFailure { error ->
                sendInstallApkResponse(
                    requestId,
                    method,
                    false,
                    normalizedApkName,
                    false,
                    error.message
                )
            }
        }
    }

    private fun sendInstallApkResponse(
        requestId: String?,
        method: String?,
        success: Boolean,
        apkName: String?,
        needPermission: Boolean,
        error: String?
    ) {
        if (requestId.isNullOrBlank() || method.isNullOrBlank() || !::mWebView.isInitialized) {
            return
        }
        JsBridgeManager.sendResponse(
            mWebView,
            requestId,
            method,
            data = AuboBridgeData.InstallDownloadedApkResponse(
                success = success,
                apkName = apkName,
                needPermission = needPermission,
                error = error
            )
        )
    }

    private fun findReadableApkCandidates(apkNames: List<String>?): List<ApkFileCandidate> {
        val requestedNames = apkNames
            ?.mapNotNull { normalizeApkName(it) }
            ?.filter { it.isNotBlank() }
            ?.map { it.lowercase() }
            ?.toSet()
            .orEmpty()

        // 按小写名称去重，保留修改时间最新的文件
        fun putCandidate(
            requestedNames: Set<String>,
            resultByName: LinkedHashMap<String, ApkFileCandidate>,
            candidate: ApkFileCandidate
        ) {
            val key = candidate.apkName.lowercase()
            if (requestedNames.isNotEmpty() && key !in requestedNames) {
                return
            }
            val existing = resultByName[key]
            if (existing == null || candidate.modifiedTime > existing.modifiedTime) {
                resultByName[key] = candidate
            }
        }

        val resultByName = linkedMapOf<String, ApkFileCandidate>()
        queryReadableApksByFile().forEach { candidate ->
            putCandidate(requestedNames, resultByName, candidate)
        }
        queryReadableApksByMediaStore().forEach { candidate ->
            putCandidate(requestedNames, resultByName, candidate)
        }
        return resultByName.values.sortedWith(
            compareByDescending<ApkFileCandidate> { it.modifiedTime }
                .thenBy { it.apkName }
        )
    }

    private fun queryReadableApksByFile(): List<ApkFileCandidate> {
        @Suppress("DEPRECATION")
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val candidateDirs = listOf(
            File(downloadDir, "00RLogs"),
            downloadDir
        )
        return candidateDirs.flatMap { dir ->
            dir.listFiles()
                ?.filter { it.isFile && it.canRead() && it.name.endsWith(".apk", ignoreCase = true) }
                ?.map { file ->
                    ApkFileCandidate(
                        apkName = file.name,
                        filePath = file.absolutePath,
                        fileSize = file.length(),
                        modifiedTime = file.lastModified(),
                        file = file
                    )
                }
                .orEmpty()
        }
    }

    private fun queryReadableApksByMediaStore(): List<ApkFileCandidate> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_MODIFIED,
            MediaStore.Downloads.RELATIVE_PATH
        )
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
        val selectionArgs = arrayOf("%.apk")
        val sortOrder = "${MediaStore.Downloads.DATE_MODIFIED} DESC"
        val candidates = mutableListOf<ApkFileCandidate>()

        contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
            val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)

            while (cursor.moveToNext()) {
                val apkName = cursor.getString(nameIndex).orEmpty()
                if (!apkName.endsWith(".apk", ignoreCase = true)) continue

                val uri = ContentUris.withAppendedId(collection, cursor.getLong(idIndex))
                val canOpen = kotlin.runCatching {
                    contentResolver.openInputStream(uri)?.use { true } ?: false
                }.getOrDefault(false)
                if (!canOpen) continue

                val relativePath = cursor.getString(pathIndex).orEmpty()
                candidates.add(
                    ApkFileCandidate(
                        apkName = apkName,
                        filePath = if (relativePath.isBlank()) uri.toString() else "$relativePath$apkName",
                        fileSize = cursor.getLong(sizeIndex),
                        modifiedTime = cursor.getLong(modifiedIndex) * 1000L,
                        uri = uri
                    )
                )
            }
        }
        return candidates
    }

    companion object {

        const val REQUEST_INSTALL_UNKNOWN_APP = 1002

        /**
         * 检查 Activity 是否在运行
         */
        val isRunning: Boolean
        get() = running

    }

}
