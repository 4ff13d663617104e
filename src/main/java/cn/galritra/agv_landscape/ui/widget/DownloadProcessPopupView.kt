/*
 * A centred popup that downloads an upgrade APK into the app's external Downloads directory and
 * shows its progress, speed or failure. onCreate binds the layout and calls downloadAPK, which
 * runs the transfer on an IO coroutine owned by a SupervisorJob and moves every UI update to the
 * main thread. The total size is taken from each progress callback if present, otherwise from the
 * parsed size text, otherwise from a HEAD probe. On success the listener gets the file and the
 * popup dismisses itself. onDismiss cancels the job, and onDestroy clears the binding and
 * listener.
 */
package cn.galritra.agv_landscape.ui.widget

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import cn.galritra.R
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.repository.AppUpgradeInfoData
import cn.galritra.databinding.PopupDownloadProcessViewBinding
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.core.CenterPopupView
import java.io.File
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import okhttp3.OkHttpClient
import okhttp3.Request
import rxhttp.toDownloadFlow
import rxhttp.wrapper.param.RxHttp

/**
 * @desc 下载进度弹窗
 */
class DownloadProcessPopupView(
    context: Context,
    private val appInfoData: AppUpgradeInfoData
): CenterPopupView(context) {

    private var _binding: PopupDownloadProcessViewBinding? = null

    private var actionListener: OnPopupActionListener? = null


    /**
     * Non-null view of the binding; it throws if read before onCreate binds it or after onDestroy
     * clears it.
     */
    private val binding get() = _binding!!

    /**
     * Cancelling this job in onDismiss cancels the download coroutine launched on ioScope.
     */
    private val job = SupervisorJob()
    private val ioScope = CoroutineScope(Dispatchers.IO + job)

    override fun getImplLayoutId(): Int {

        return R.layout.popup_download_process_view
    }

    override fun onCreate() {
        super.onCreate()

        _binding = PopupDownloadProcessViewBinding.bind(popupImplView)
        // A maximum of 100 matches the percent values computed in the progress callback.
        binding.progressBar.setMax(100)
        binding.progressBar.isIndeterminate = false

        downloadAPK(appInfoData)

        binding.tvConfirmDismiss.setOnClickListener {
            dismiss()
        }
    }

    private fun downloadAPK(info: AppUpgradeInfoData) {
        val downloadId = info.versionFile.id
        // The host follows the download domain setting (NetUrl), as the distribution API does.
        val url = "${NetUrl.BASE_URL_DOWNLOAD}/storage/tx/download/$downloadId"

        // getExternalFilesDir can return null when external storage is unavailable; in that case
        // nothing is downloaded.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
            ?: run {
                ToastUtils.show("无法访问下载目录")
                return
            }
        val saveFilePath = "$baseDir/Steering-${info.version}.apk"
        // The version text is part of the file name, so the canonical check rejects a name that
        // resolves outside baseDir, such as one containing "../".
        if (!isInsideDir(File(baseDir), File(saveFilePath))) {
            Logger.i("下载失败：无效的文件名")
            binding.linDownloadProcess.visibility = View.GONE
            binding.linDownloadFail.visibility = View.VISIBLE
            return
        }

        // 在 ioScope 中启动协程，弹窗关闭时随 job 一起取消
        ioScope.launch {
            // The value -1 means the size is unknown; a probe is tried only when parsing gives
            // nothing positive.
            var totalFallback = parseSizeToBytes(info.size) ?: -1L
            if (totalFallback <= 0L) {
                // 尝试用 HEAD 探测一次
                val probe = probeContentLength(url)
                if (probe > 0) totalFallback = probe
            }

            val request = RxHttp.get(url)
                .addHeader("Accept-Encoding", "identity")

            request
                .toDownloadFlow(saveFilePath, true)
                .onProgress { p ->
                    // 某些服务器/下载器在进度回调里也可能返回总大小，优先用它
                    val total = if (p.totalSize > 0) p.totalSize else totalFallback
                    val current = p.currentSize
                    val speed = p.speed

                    // For example, current 5,242,880 and total 20,971,520 give 25; an unknown
                    // total gives -1 and switches the bar to indeterminate.
                    val percent: Int = if (total > 0) {
                        ((current * 100) / total).toInt().coerceIn(0, 100)
                    } else {
                        -1  // indeterminate
                    }
                    // Bytes per second become MB/s rounded to two decimals: 1,572,864 B/s gives
                    // 1.5.
                    val speedMb = (speed / (1024.0 * 1024) * 100).let { round(it) / 100.0 }
                    withContext(Dispatchers.Main) {
                        binding.tvProgressSpeed.text = "$speedMb MB/s"

                        if (percent >= 0) {
                            // The indeterminate flag is written only when it changes, so each
                            // callback does not reset the bar.
                            if (binding.progressBar.isIndeterminate) {
                                binding.progressBar.isIndeterminate = false
                            }
                            binding.progressBar.progress = percent
                            binding.tvProgressText.text = "$percent%"
                        } else {
                            if (!binding.progressBar.isIndeterminate) {
                                binding.progressBar.isIndeterminate = true
                            }
                            // With no known total, the bytes received so far are shown instead of
                            // a percentage.
                            binding.tvProgressText.text = formatBytes(current)
                        }
                    }
                }
                .catch { e ->
                    withContext(Dispatchers.Main) {
                        // A failure replaces the progress layout with the failure layout, and the
                        // popup stays open.
                        Logger.i("下载失败：${e.message}")
                        binding.linDownloadProcess.visibility = View.GONE
                        binding.linDownloadFail.visibility = View.VISIBLE
                    }
                }
                .collect { path ->
                    withContext(Dispatchers.Main) {
                        path.let {
                            val apkFile = File(it)
                            ToastUtils.show("下载成功")
                            actionListener?.onConfirm(apkFile)

                            // Dismissing runs onDismiss, which cancels the job once the file has
                            // been handed over.
                            this@DownloadProcessPopupView.dismiss()
                        }
                    }
                }
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            // The trailing separator stops a sibling such as ".../Download2" from matching
            // ".../Download", and also rejects the directory itself.
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    private fun parseSizeToBytes(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        var s = text.trim().uppercase() // 小写不影响匹配，但后面统一成大写判断
        // A full-width B is mapped to an ASCII B so the unit regex can match it.
        s = s.replace("Ｂ", "B")

        // 直接是纯数字，认为是字节
        if (s.all { it.isDigit() }) return s.toLongOrNull()

        // 用正则更灵活地解析：例如 "1.2 GB", "1024KB", "512 b"
        val regex = Regex("""([\d.]+)\s*([KMG]?B?|[KMG])""")
        // The first match is used, so "1.2 GB" gives "1.2" and "GB", which is 1.2 × 1,073,741,824,
        // truncated to 1,288,490,188.
        val m = regex.find(s) ?: return null
        val numStr = m.groupValues[1]
        val unitRaw = m.groupValues[2]

        val value = numStr.toDouble()
        // 支持的单位："B", "K", "KB", "M", "MB", "G", "GB"，其余返回 null
        return when (unitRaw) {
            "B" -> value.toLong()
            "K", "KB" -> (value * 1024).toLong()
            "M", "MB" -> (value * 1024 * 1024).toLong()
            "G", "GB" -> (value * 1024 * 1024 * 1024).toLong()
            else -> null
        }
    }
    /**
     * HEAD 请求探测 Content-Length（如果服务器支持）
     */
    private fun probeContentLength(url: String): Long {
        // Any exception, or a missing or non-numeric header, yields -1, which the caller treats as
        // unknown.
        return try {
            val client = OkHttpClient.Builder()
                .build()
            val req = Request.Builder().url(url).head()
                .addHeader("Accept-Encoding", "identity")
                .build()
            // use() closes the response after the header is read.
            client.newCall(req).execute().use { resp ->
                val header = resp.header("Content-Length")
                header?.toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {
            -1L
        }
    }

    // 带动画地设置进度
    private fun setSmoothProgress(bar: ProgressBar, value: Int) {
        bar.setProgress(value, true)
    }
    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        // digitGroups is the base-1024 logarithm: 1,536,000 bytes gives 2, so the result is "1.46
        // MB", and values under 1024 give 0 and print as plain bytes.
        val digitGroups = (ln(bytes.toDouble()) / ln(1024.0)).toInt()
        return if (digitGroups <= 0) {
            String.format(Locale.getDefault(), "%d B", bytes)
        } else {
            String.format(Locale.getDefault(), "%.2f %sB", bytes / 1024.0.pow(digitGroups.toDouble()), "KMGTPE"[digitGroups - 1])
        }
    }
    /**
     * The listener must be set before the download completes, or onConfirm is skipped.
     */
    fun setOnPopupActionListener(listener: OnPopupActionListener) {
        actionListener = listener
    }

    override fun onDismiss() {
        super.onDismiss()

        if (job.isActive) {
            job.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        _binding = null

        actionListener = null
    }

    /**
     * onConfirm runs on the main thread with the saved APK, just before the popup dismisses.
     */
    interface OnPopupActionListener {
        fun onConfirm(downloadedApkFile: File)
        fun onCancel()
    }
}
