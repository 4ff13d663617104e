/*
 * Routes each file download either to a system-download helper or to a foreground service, then
 * reports its progress to a listener kept for that task. downloadToExternalStorage works out the
 * target directory and a free output name under a lock, stores the task in the shared tasks map,
 * and then starts the chosen route. The service route reports back through broadcasts that
 * serviceReceiver handles, and the system route reports through callbacks. Both routes update the
 * task's sum, total and progress, and both finish by removing the task. While any task remains, a
 * main-looper handler pushes onDownloading to every listener once per interval, and start, success
 * and failure events are posted to the main thread.
 */
package cn.galritra.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.util.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class DownloadManager private constructor() {

    companion object {
        @Volatile
        private var instance: DownloadManager? = null

        @JvmStatic
        fun get(): DownloadManager {
            // Double-checked locking on the @Volatile instance means only one instance is built,
            // even when several threads call get() at the same time; once it exists, the lock is
            // skipped.
            if (instance == null) synchronized(this) { if (instance == null) instance = DownloadManager() }
            return instance!!
        }

        const val TAG = "DownloadManager"
        /**
         * Milliseconds between progress pushes from tick, and also the delay before the first push
         * after ensureTickRunning.
         */
        const val POST_MSG_INTERVAL = 1000L

        // 与 Service 通信的广播
        const val ACTION_PROGRESS = "cn.galritra.download.ACTION_PROGRESS"
        const val ACTION_SUCCESS  = "cn.galritra.download.ACTION_SUCCESS"
        const val ACTION_FAILED   = "cn.galritra.download.ACTION_FAILED"
        const val ACTION_STARTED  = "cn.galritra.download.ACTION_STARTED"
        const val ACTION_CANCEL = "cn.galritra.download.ACTION_CANCEL"

        /**
         * Keys read from service broadcasts in serviceReceiver and written into the start and
         * cancel intents, so both sides must use the same strings.
         */
        const val EXTRA_TASK_ID  = "taskId"
        const val EXTRA_SUM      = "sum"
        const val EXTRA_TOTAL    = "total"
        const val EXTRA_FILE_PATH= "filePath"
        const val EXTRA_TIMESTAMP= "timestamp"
        const val EXTRA_ERROR    = "error"
        const val EXTRA_OUTPUT_FILE_NAME = "outputFileName"

        /**
         * The only message code tick handles; ensureTickRunning checks for it so that a single
         * polling loop is pending at a time.
         */
        private const val MSG_UPDATE_PROGRESS = 208
    }

    /**
     * Every callback reaches the listener on the main thread: start, success and failure go
     * through main.post, and onDownloading is called from tick's handleMessage.
     */
    interface OnDownloadListener {
        fun onStart(totalSize: Long, timestamp: String, outputFileName: String)
        fun onDownloading(progress: Int, downloadedSize: Long, total: Long, timestamp: String, outputFileName: String)
        fun onDownloadSuccess(sum: Long, total: Long, timestamp: String, downloadFilePath: String, outputFileName: String)
        fun onDownloadFailed(timestamp: String, throwable: Throwable, outputFileName: String)
    }

    /**
     * resolvedOutputName is mutable because a service broadcast may replace it after the task is
     * created; later listener calls then use the new name.
     */
    private data class DownloadTask(
        val taskId: String,
        val url: String,
        val timestamp: String,
        val fileType: String,
        val httpMethod: String,
        val filePath: String?,
        val outputName: String?,
        val destinationUri: String?,
        var resolvedOutputName: String,
        val targetDirectory: String,
        val listener: OnDownloadListener?
    ) {
        /**
         * The counters are written by the receiver or by system-download callbacks and read by the
         * tick handler, so they are volatile; total stays -1 and progress becomes -1 while the
         * size is unknown.
         */
        @Volatile var progress: Int = 0
        @Volatile var sum: Long = 0
        @Volatile var total: Long = -1L
        /** 当走 SystemDownloader 时写入系统下载ID，用于取消 */
        var systemDownloadId: Long? = null
    }

    /**
     * Keyed by taskId, so starting a second download with an existing id replaces the first entry
     * in the map.
     */
    private val tasks = ConcurrentHashMap<String, DownloadTask>()

    /** 系统下载器（GET 单文件到 /Download 时使用） */
    private var systemDownloader: SystemDownloader? = null

    private val main = Handler(Looper.getMainLooper())

    /** 周期推送（仅推 UI，不打断 Service） */
    private val tick = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The handler re-arms itself only while tasks is non-empty, so the loop stops once the
            // last task is removed.
            if (msg.what == MSG_UPDATE_PROGRESS) {
                handleTickMessage()
                if (tasks.isNotEmpty()) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL)
                }
            }
        }
    }

    private var receiverRegistered = false
    /**
     * Registers once on the application context for the four status actions; cancel is not
     * listened for because it is sent to the service instead.
     */
    private fun ensureServiceReceiver(appCtx: Context) {
        if (receiverRegistered) return
        val f = IntentFilter().apply {
            addAction(ACTION_STARTED)
            addAction(ACTION_PROGRESS)
            addAction(ACTION_SUCCESS)
            addAction(ACTION_FAILED)
        }
        ContextCompat.registerReceiver(appCtx, serviceReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    fun downloadToExternalStorage(
        activity: Activity,
        taskId: String,
        url: String,
        fileType: String,
        timestamp: String,
        filePath: String?,
        httpMethod: String?,
        outputName: String?,
        destinationUri: String?,
        onDownloadListener: OnDownloadListener,
    ) {
        // A null method defaults to GET, and upper-casing makes "get" and "GET" behave the same in
        // the route checks.
        val method = (httpMethod?.uppercase() ?: "GET")
        val task: DownloadTask

        // The lock covers both the free-name search, which checks names held by in-flight tasks,
        // and the insertion, so two concurrent calls cannot pick the same name.
        synchronized(tasks) {
            val targetDir = resolveTargetDirectory(filePath, method)
            // With a destinationUri the name is only normalized and is not checked against
            // existing files in the directory.
            val safeOut = if (!destinationUri.isNullOrBlank()) {
                normalizeOutputName(safeOutputName(url, fileType, method, outputName))
            } else {
                resolveAvailableOutputName(url, fileType, method, filePath, outputName)
            }

            task = DownloadTask(
                taskId = taskId,
                url = url,
                timestamp = timestamp,
                fileType = fileType,
                httpMethod = method,
                filePath = filePath,
                outputName = outputName,
                destinationUri = destinationUri,
                resolvedOutputName = safeOut,
                targetDirectory = targetDir.absolutePath,
                listener = onDownloadListener
            )
            tasks[taskId] = task
        }

        val appCtx = activity.applicationContext
        ensureServiceReceiver(appCtx)

        // Used only in the route log line; the actual choice is made by useSystemDownloader.
        val toPublicDownloads = (filePath == null) || filePath.startsWith("/Download")
        val useSystemDownloader =
            destinationUri.isNullOrBlank() &&
                shouldUseSystemDownloader(url, filePath, task.httpMethod)
        Logger.i(
            TAG,
            "download route taskId=$taskId, method=${task.httpMethod}, toPublicDownloads=$toPublicDownloads, " +
                "useSystemDownloader=$useSystemDownloader, url=$url"
        )

        if (useSystemDownloader) {
            // —— 走系统 DownloadManager（GET 且落 /Download）——
            try {
                // Created lazily on the first system-route download and reused after that.
                if (systemDownloader == null) {
                    systemDownloader = SystemDownloader(activity.applicationContext)
                }

                val progressCb = object : OnProgress {
                    override fun onProgress(sum: Long, total: Long) {
                        task.sum = sum
                        task.total = total
                        // Example: sum 512 and total 2048 give progress 25; a total of 0 or -1
                        // gives -1.
                        task.progress = if (total > 0) (sum * 100f / total).toInt() else -1
                        ensureTickRunning()
                    }
                }
                val successCb = object : OnSuccess {
                    override fun onSuccess(localPath: String) {
                        task.listener?.let { l ->
                            main.post {
                                l.onDownloadSuccess(
                                    task.sum,
                                    task.total,
                                    timestamp,
                                    localPath,
                                    task.resolvedOutputName
                                )
                            }
                        }
                        val ctx = activity.applicationContext
                        DownloadNotify.success(ctx, taskId, task.resolvedOutputName)
                        // The task is removed right after the success call is posted, so no
                        // further ticks report it; the posted call uses values captured from the
                        // task.
                        removeTask(taskId)
                    }
                }
                val failedCb = object : OnFailed {
                    override fun onFailed(reason: Int) {
                        val errMsg = SystemDownloader.describeReason(reason)
                        Logger.e(TAG, "system download failed, taskId=$taskId, reason=$reason, error=$errMsg")
                        task.listener?.let { l ->
                            main.post {
                                l.onDownloadFailed(timestamp, IOException(errMsg), task.resolvedOutputName)
                            }
                        }
                        val ctx = activity.applicationContext
                        DownloadNotify.fail(ctx, taskId, errMsg)
                        removeTask(taskId)
                    }
                }
                val startedCb = object : OnStarted {
                    override fun onStarted(totalSize: Long) {
                        task.total = totalSize
                        task.listener?.let { l ->
                            main.post {
                                l.onStart(totalSize, timestamp, task.resolvedOutputName)
                            }
                        }
                        ensureTickRunning()
                    }
                }

                // The returned id is stored so that cancelDownload can cancel this system
                // download.
                task.systemDownloadId = systemDownloader!!.start(
                    url,
                    task.resolvedOutputName,
                    "00RLogs",
                    progressCb,
                    successCb,
                    failedCb,
                    startedCb
                )


                // 注意：成功/失败/移除，都在上面的回调里处理
                return
            } catch (e: Exception) {
                // Any exception while setting up or enqueuing reports a failure to the listener,
                // shows a failure notification and drops the task, so nothing keeps polling it.
                Logger.e(TAG, "system download enqueue failed, taskId=$taskId", e)
                main.post {
                    task.listener?.onDownloadFailed(timestamp, e, task.resolvedOutputName)
                }
                val ctx = activity.applicationContext
                DownloadNotify.fail(ctx, taskId, "Failed to start download")
                removeTask(taskId)
                return
            }
        }

        // —— 其余情况走前台服务 ——
        val intent = Intent(appCtx, DownloadForegroundService::class.java).apply {
            // The service receives the already resolved output name rather than the raw outputName
            // argument.
            action = "cn.galritra.download.ACTION_START"
            putExtra(EXTRA_TASK_ID, taskId)
            putExtra("url", url)
            putExtra("fileType", fileType)
            putExtra(EXTRA_TIMESTAMP, timestamp)
            putExtra(EXTRA_FILE_PATH, filePath)
            putExtra("httpMethod", task.httpMethod)
            putExtra("outputName", task.resolvedOutputName)
            putExtra("destinationUri", task.destinationUri)
        }
        // From Android O onward a service started from the background must be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.applicationContext.startForegroundService(intent)
        } else {
            activity.applicationContext.startService(intent)
        }
    }

    /**
     * An unknown taskId is only logged. Otherwise the system download is cancelled if one exists,
     * a cancel intent is sent to the service, and the task is removed. No listener callback fires,
     * and later broadcasts for the id are ignored.
     */
    fun cancelDownload(ctx: Context, taskId: String) {
        val t = tasks[taskId]
        if(t==null){
            Logger.e(TAG, "cancelDownload failed, taskId not exist: $taskId")
            return
        }


        // 若走系统下载 → 直接 remove
        t.systemDownloadId?.let { id ->
            systemDownloader?.cancel(id)
        }

        // 若走前台服务 → 发送取消给 Service
        val cancelIntent = Intent(ctx.applicationContext, DownloadForegroundService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_TASK_ID, taskId)
        }
        ctx.applicationContext.startService(cancelIntent)

        // UI 清理
        removeTask(taskId)
    }

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Broadcasts with no action, no task id, or an id that is no longer in tasks are
            // dropped, which covers events that arrive after a cancel or a finish.
            val action = intent.action ?: return
            val taskId = intent.getStringExtra(EXTRA_TASK_ID) ?: return
            val task = tasks[taskId] ?: return
            // A non-blank name from the service overrides the local name before any action is
            // handled, so the start, success and failure callbacks report the service's name.
            intent.getStringExtra(EXTRA_OUTPUT_FILE_NAME)?.takeIf { it.isNotBlank() }?.let {
                task.resolvedOutputName = it
            }

            when (action) {
                // Progress is only stored here; the listener hears about it on the next tick.
                ACTION_PROGRESS -> {
                    val sum = intent.getLongExtra(EXTRA_SUM, 0)
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1)
                    task.sum = sum
                    task.total = total
                    task.progress = if (total > 0) (sum * 100f / total).toInt() else -1
                }
                ACTION_STARTED -> {
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1)
                    task.total = total
                    task.listener?.let { l ->
                        main.post {
                            l.onStart(total, task.timestamp, task.resolvedOutputName)
                        }
                    }
                    ensureTickRunning()
                }
                ACTION_SUCCESS -> {
                    val sum = intent.getLongExtra(EXTRA_SUM, 0)
                    val total = intent.getLongExtra(EXTRA_TOTAL, -1)
                    // A missing path is passed to the listener as an empty string.
                    val path = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""
                    task.listener?.let { l ->
                        main.post {
                            l.onDownloadSuccess(
                                sum,
                                total,
                                task.timestamp,
                                path,
                                task.resolvedOutputName
                            )
                        }
                    }
                    removeTask(taskId)
                }
                ACTION_FAILED -> {
                    // If the broadcast carries no error text, the listener gets a generic message.
                    val err = intent.getStringExtra(EXTRA_ERROR) ?: "download failed"
                    task.listener?.let { l ->
                        main.post {
                            l.onDownloadFailed(task.timestamp, IOException(err), task.resolvedOutputName)
                        }
                    }
                    removeTask(taskId)
                }
            }
        }
    }

    private fun ensureTickRunning() {
        // Frequent progress callbacks therefore never stack up extra polling loops.
        if (!tick.hasMessages(MSG_UPDATE_PROGRESS)) {
            tick.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL)
        }
    }

    private fun handleTickMessage() {
        // Every task in the map gets onDownloading, including one whose progress is still -1
        // because its total is unknown.
        if (tasks.isEmpty()) return
        tasks.values.forEach { t ->
            t.listener?.onDownloading(
                t.progress,
                t.sum,
                t.total,
                t.timestamp,
                t.resolvedOutputName
            )
        }
    }

    private fun removeTask(taskId: String) {
        tasks.remove(taskId)
        // Clearing tick's queue stops polling, but calls already posted on main are in a separate
        // handler and still run.
        if (tasks.isEmpty()) tick.removeCallbacksAndMessages(null)
    }

    /**
     * Priority order: an explicit outputName, then the "name" query parameter for GET, then the
     * text after the last '/' in the URL. For example, ".../files/log" with fileType "zip" becomes
     * "log.zip". A query string or fragment is dropped before that text is cut at the last '/'.
     */
    private fun safeOutputName(url: String, fileType: String, httpMethod: String, outputName: String?): String {
        if (!outputName.isNullOrEmpty()) return outputName
        if (httpMethod.equals("GET", true)) {
            runCatching {
                val u = Uri.parse(url)
                // The return inside the inlined runCatching leaves safeOutputName directly, and
                // the name parameter is returned without fileType appended; a parse error falls
                // through to the URL path.
                u.getQueryParameter("name")?.let { if (it.isNotEmpty()) return it }
            }
        }
        val raw = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        // A URL ending in '/' leaves raw empty, so with fileType "zip" the result is ".zip".
        return if (fileType.isNotEmpty() && !raw.endsWith(".$fileType")) "$raw.$fileType" else raw
    }

    private fun resolveAvailableOutputName(
        url: String,
        fileType: String,
        httpMethod: String,
        filePath: String?,
        outputName: String?
    ): String {
        // The suggested name is first stripped of path parts and then made unique inside the
        // target directory.
        val suggested = normalizeOutputName(safeOutputName(url, fileType, httpMethod, outputName))
        val dir = resolveTargetDirectory(filePath, httpMethod)
        return buildAvailableOutputName(dir, suggested)
    }

    /**
     * A GET to a null or /Download path, and any request with a null path, lands in the "00RLogs"
     * folder under public Downloads. Any other path is appended to the external storage root, so
     * "/Documents/x" becomes root + "/Documents/x".
     */
    private fun resolveTargetDirectory(filePath: String?, httpMethod: String): File {
        val isGetMethod = httpMethod.equals("GET", true)
        val isPublicDownload = filePath == null || filePath.startsWith("/Download")
        return if (isGetMethod && isPublicDownload) {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "00RLogs"
            )
        } else if (filePath != null) {
            File("${Environment.getExternalStorageDirectory().absolutePath}$filePath")
        } else {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "00RLogs"
            )
        }
    }

    /**
     * Uses the same GET and public-path test as resolveTargetDirectory and adds the host check.
     */
    private fun shouldUseSystemDownloader(url: String, filePath: String?, httpMethod: String): Boolean {
        val isGetMethod = httpMethod.equals("GET", true)
        val isPublicDownload = filePath == null || filePath.startsWith("/Download")
        if (!isGetMethod || !isPublicDownload) return false
        return !isLiteralPrivateOrLocalUrl(url)
    }

    /**
     * Returns true only for "localhost" or an IPv4 literal in a private range. Host names, IPv6
     * hosts and unparseable URLs return false.
     */
    private fun isLiteralPrivateOrLocalUrl(url: String): Boolean {
        val host = runCatching { Uri.parse(url).host?.trim() }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: return false

        if (host.equals("localhost", ignoreCase = true)) return true

        val parts = parseIpv4Literal(host) ?: return false
        return isPrivateIpv4Address(parts[0], parts[1])
    }

    private fun parseIpv4Literal(host: String): IntArray? {
        val segments = host.split('.')
        if (segments.size != 4) return null

        val parts = IntArray(4)
        segments.forEachIndexed { index, segment ->
            if (segment.isEmpty() || segment.any { !it.isDigit() }) return null
            val value = segment.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            parts[index] = value
        }
        return parts
    }

    private fun normalizeOutputName(outputName: String): String {
        // Keeps only the text after the last '/' or '\\', so " a/b\\c.txt " becomes "c.txt"; a
        // blank result becomes "download_" plus the current millis.
        val normalized = outputName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()
        return normalized.ifBlank { "download_${System.currentTimeMillis()}" }
    }

    /**
     * Example: if "log.zip" exists on disk or is claimed by an active task in the same directory,
     * it tries "log_1.zip", then "log_2.zip", and so on until a name is free.
     */
    private fun buildAvailableOutputName(targetDir: File, requestedName: String): String {
        val dotIndex = requestedName.lastIndexOf('.')
        // A name whose only dot is at index 0, such as ".zip", is treated as having no extension,
        // so its variants become ".zip_1".
        val baseName = if (dotIndex > 0) requestedName.substring(0, dotIndex) else requestedName
        val extension = if (dotIndex > 0) requestedName.substring(dotIndex) else ""

        var index = 0
        while (true) {
            val candidate = if (index == 0) requestedName else "${baseName}_${index}${extension}"
            val existsOnDisk = File(targetDir, candidate).exists()
            val existsInTask = tasks.values.any {
                it.targetDirectory == targetDir.absolutePath && it.resolvedOutputName == candidate
            }
            if (!existsOnDisk && !existsInTask) {
                return candidate
            }
            index++
        }
    }

    /**
     * Checks only the first two octets: 10.x, 127.x, 169.254.x, 172.16 to 172.31, and 192.168.x.
     */
    private fun isPrivateIpv4Address(first: Int, second: Int): Boolean =
        first == 10 ||
            first == 127 ||
            (first == 169 && second == 254) ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
}
