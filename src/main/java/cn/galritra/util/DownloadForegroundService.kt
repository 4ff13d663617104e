/*
 * Runs file downloads inside a foreground service. Each start intent carrying a taskId and url
 * becomes an OkHttp request on a three-thread pool, and the response body is streamed either into
 * a storage-access-framework tree given by destinationUri or into a directory under external
 * storage. Start, progress, success and failure go out as broadcasts limited to this package and
 * as notifications keyed by the taskId's hash, with progress throttled per task. The intent thread
 * and pool threads share taskIds and calls: onStartCommand adds, cancelOne and each task's finally
 * block remove, and whenever taskIds becomes empty the service leaves the foreground and stops
 * itself.
 */
package cn.galritra.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import cn.galritra.baseframe.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Suppresses deprecation warnings for the whole class, which covers calls such as
 * Environment.getExternalStorageDirectory in resolveSavePath.
 */
@Suppress("DEPRECATION")
class DownloadForegroundService : Service() {
    /**
     * onStartCommand acts only on the two action strings. CHANNEL_ID is shared by the foreground
     * stub and every per-task notification, and FOREGROUND_ID belongs to the stub alone.
     */
    companion object {
        private const val ACTION_START = "cn.galritra.download.ACTION_START"
        private const val ACTION_CANCEL = "cn.galritra.download.ACTION_CANCEL"
        private const val CHANNEL_ID = "AUBO_DOWNLOAD"
        private const val CHANNEL_NAME = "AUBO Downloads"
        private const val FOREGROUND_ID = 40000
    }

    /**
     * Lazy, so the system service is looked up on first use, after the service has its context; a
     * plain initializer would run during construction, before that context is attached.
     */
    private val nm by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    /**
     * At most three downloads run at once; later accepted tasks wait in the pool's queue while
     * already listed in taskIds.
     */
    private val pool = Executors.newFixedThreadPool(3)
    /**
     * One client is shared by every task. It allows 10 s to connect and 30 s between reads, and
     * sets no overall call timeout, so a long download only fails when a single read stalls.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * A taskId is present here only while its call is in flight. This map drives cancellation.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    /**
     * A taskId is present here from its accepted start request until its download ends, queued in
     * the pool or running. This set drives duplicate rejection, cancellation of a queued task and
     * stopping the service.
     */
    private val taskIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Holds the time in ms of each task's last progress report; tick alone reads and writes it. A
     * missing entry counts as 0, so a task's first chunk is reported at once.
     */
    private val lastTick = ConcurrentHashMap<String, Long>()

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the stub on API 26 and above.
        ensureChannel()
        // Entering the foreground here happens once per service instance, right after creation,
        // while later start commands reuse the same stub.
        startForeground(FOREGROUND_ID, foregroundStub("正在下载…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The action is non-null only when the intent is non-null, so the assertion cannot
            // fail in this branch.
            ACTION_START -> startOne(intent!!)
            ACTION_CANCEL -> cancelOne(intent?.getStringExtra("taskId"))
        }
        // After a restart the system may deliver a null intent; a null or unknown action matches
        // no branch, and like a start without taskId or url starts nothing, so the service stops
        // when no task remains.
        tryStopIfNoTasks()
        // If the process is killed, the system recreates the service and may call back with a null
        // intent, which the when above ignores.
        return START_STICKY
    }

    override fun onDestroy() {
        // Downloads already handed to the pool still finish; then its threads end.
        pool.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Reads the task's extras on the calling thread; without a taskId or url it returns at once,
     * and every other extra is optional.
     */
    private fun startOne(intent: Intent) {
        val taskId = intent.getStringExtra("taskId") ?: return
        val url = intent.getStringExtra("url") ?: return
        // The timestamp is echoed in every broadcast for this task, so receivers can tell apart
        // runs that reuse a taskId.
        val timestamp = intent.getStringExtra("timestamp") ?: System.currentTimeMillis().toString()
        val fileType = intent.getStringExtra("fileType")
        val filePath = intent.getStringExtra("filePath")   // 相对外部存储根的路径
        val httpMethod = intent.getStringExtra("httpMethod") // "GET"/"POST"
        val outputName = intent.getStringExtra("outputName")
        val destinationUri = intent.getStringExtra("destinationUri")

        // 防重复
        if (!taskIds.add(taskId)) return

        // The taskId is already in taskIds, so a cancel that arrives while the task waits in the
        // queue is seen once the call is registered.
        pool.execute {
            // The file that the file-system path writes, deleted when the download fails midway.
            var partialFile: File? = null
            try {
                val mediaTypeJson = "application/json; charset=utf-8".toMediaType()
                // With POST, another method or no method, the body is an empty JSON object. A GET
                // request never uses it.
                val body = when {
                    httpMethod.isNullOrBlank() -> "{}".toRequestBody(mediaTypeJson)
                    httpMethod.equals("POST", true) -> "{}".toRequestBody(mediaTypeJson)
                    else -> "{}".toRequestBody(mediaTypeJson)
                }

                // A missing method means GET, and uppercasing lets "post" match the POST branch;
                // for example "put" becomes "PUT" and takes the else branch with the empty JSON
                // body.
                val method = httpMethod?.uppercase() ?: "GET"
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Accept", "*/*")
                    .run {
                        when (method) {
                            "GET" -> get().build()
                            "POST" -> post(body).build()
                            else -> method(method, body).build()
                        }
                    }

                Logger.i(
                    "DownloadForegroundService",
                    "startOne taskId=$taskId, method=$method, url=$url, filePath=$filePath, outputName=$outputName"
                )

                val call = client.newCall(request)
                // Registered before execute() so cancelOne can cancel the call while it is still
                // connecting or reading. A cancel that came while the task was queued cancels it
                // here.
                calls[taskId] = call
                // cancelOne has already removed the id but found no call to cancel, so the call is
                // cancelled here. execute() then throws, and the catch stays silent because the id
                // is gone.
                if (taskId !in taskIds) call.cancel()
                // execute() blocks this pool thread until headers arrive, and use closes the
                // response on return@use or on an exception.
                call.execute().use { resp ->
                    if (resp.isSuccessful) {
                        // contentLength is -1 when the server gives no length, e.g. a chunked
                        // reply; any total ≤ 0 makes the notification bar indeterminate and tick
                        // report 0 %.
                        val total = resp.body?.contentLength() ?: -1L
                        // A non-blank destinationUri selects the document-tree path. Otherwise the
                        // file is written under the path built from filePath.
                        if (!destinationUri.isNullOrBlank()) {
                            // writeToDocumentTree deletes its own document on failure, so
                            // partialFile stays null on this path.
                            val writeResult = (resp.body?.byteStream() ?: throw IOException("empty body")).use { input ->
                                writeToDocumentTree(
                                    treeUri = destinationUri,
                                    requestedName = outputName ?: safeOutputName(url, fileType, method),
                                    input = input,
                                    total = total,
                                    call = call,
                                    taskId = taskId,
                                    timestamp = timestamp
                                )
                            }
                            // On this path the broadcast's filePath extra carries the document URI
                            // string, not a file-system path.
                            sendSuccess(
                                taskId,
                                timestamp,
                                writeResult.bytes,
                                total,
                                writeResult.uri,
                                writeResult.name,
                            )
                            notifySuccess(taskId, writeResult.name)
                            // return@use leaves only the use lambda, so the file-system branch is
                            // skipped while the finally block still runs.
                            return@use
                        }

                        val saveDirectory = File(resolveSavePath(filePath))
                        // If mkdirs fails, opening the FileOutputStream below throws and the catch
                        // reports a failure.
                        if (!saveDirectory.exists()) saveDirectory.mkdirs()

                        val requestedName = outputName ?: safeOutputName(url, fileType, "POST")
                        // Picks a name not yet taken in the directory, so an existing file is
                        // never overwritten or later deleted.
                        val savedFileName = resolveAvailableOutputName(saveDirectory, requestedName)
                        val saveFile = File(saveDirectory, savedFileName)

                        sendStarted(taskId, timestamp, total, savedFileName)
                        notifyProgress(taskId, 0, total, 0L)

                        // Set only now, so an error before the file is opened deletes nothing.
                        partialFile = saveFile
                        val sum = (resp.body?.byteStream() ?: throw IOException("empty body")).use { input ->
                            FileOutputStream(saveFile).use { out ->
                                val buf = ByteArray(8192)
                                var read: Int
                                var written = 0L
                                while (true) {
                                    read = input.read(buf)
                                    if (read == -1) break
                                    // A cancel during a blocking read makes read itself throw;
                                    // this check catches a cancel that lands between chunks. Both
                                    // end in the catch below.
                                    if (call.isCanceled()) throw RuntimeException("canceled")
                                    out.write(buf, 0, read)
                                    written += read
                                    tick(taskId, timestamp, written, total, savedFileName)
                                }
                                out.flush()
                                written
                            }
                        }
                        // Cleared once the stream is closed, so the finished file survives if
                        // reporting success throws.
                        partialFile = null
                        sendSuccess(
                            taskId,
                            timestamp,
                            sum,
                            total,
                            saveFile.absolutePath,
                            savedFileName,
                        )
                        notifySuccess(taskId, saveFile.name)
                    } else {
                        // Reads the whole error body into memory for the log and the failure
                        // message.
                        val errMsg = resp.body?.string() ?: ""
                        Logger.e("download failed, code=${resp.code}, body=$errMsg")
                        sendFailed(
                            taskId,
                            timestamp,
                            "HTTP ${resp.code} ${if (errMsg.isNotBlank()) errMsg else ""}",
                            outputName,
                        )
                        notifyFail(taskId, "下载失败（HTTP ${resp.code}）")
                    }
                }
            } catch (e: Exception) {
                // This catch receives network errors, cancellations, storage errors and failures
                // to create or write the target.
                Logger.e("download exception=${e.message}", e)
                // A cancelled task keeps its "已取消" notice and sends no failure.
                if (taskId in taskIds) {
                    sendFailed(taskId, timestamp, e.message ?: "error", outputName)
                    notifyFail(taskId, "下载失败")
                }
                partialFile?.delete()
            } finally {
                // Removing the entries lets the same taskId be started again, and lets the service
                // stop once no tasks remain.
                calls.remove(taskId)
                taskIds.remove(taskId)
                tryStopIfNoTasks()
            }
        }
    }

    /**
     * Runs on the main thread. An id with no task still gets the cancelled notice and triggers a
     * stop check.
     */
    private fun cancelOne(taskId: String?) {
        val id = taskId ?: return
        // Removed before the call is looked up, so a queued task that registers its call meanwhile
        // finds itself cancelled.
        taskIds.remove(id)
        // Cancelling makes a blocked execute() or body read on the pool thread throw an
        // IOException.
        calls[id]?.cancel()
        calls.remove(id)
        notifyFail(id, "已取消")
        tryStopIfNoTasks()
    }

    /**
     * Carries what startOne reports after a document-tree write: bytes written, the document URI
     * as a string, and the name actually used.
     */
    private data class DocumentWriteResult(
        val bytes: Long,
        val uri: String,
        val name: String,
    )

    /**
     * Reports at most once per second per task, e.g. at 512 of 2048 bytes it sends 25 %. The last
     * chunks may go unreported, but sendSuccess carries the final count.
     */
    private fun tick(taskId: String, ts: String, sum: Long, total: Long, outputFileName: String) {
        val now = System.currentTimeMillis()
        val last = lastTick[taskId] ?: 0L
        if (now - last >= 1000) {
            lastTick[taskId] = now
            sendProgress(taskId, ts, sum, total, outputFileName)
            notifyProgress(taskId, if (total > 0) ((sum * 100f) / total).toInt() else 0, total, sum)
        }
    }

    // ===== 路径/通知 =====
    private fun resolveSavePath(filePath: String?): String {
        // 根路径 + filePath；若未传，默认 Downloads/00RLogs/
        return if (filePath != null) {
            // filePath is appended without a separator, so it must start with "/" to land under
            // the storage root.
            Environment.getExternalStorageDirectory().absolutePath + filePath
        } else {
            // With no filePath, files go to the 00RLogs folder inside the public Downloads
            // directory.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/00RLogs/"
        }
    }

    private fun writeToDocumentTree(
        treeUri: String,
        requestedName: String,
        input: InputStream,
        total: Long,
        call: Call,
        taskId: String,
        timestamp: String,
    ): DocumentWriteResult {
        // A tree URI the device cannot open yields null, which becomes an IOException reported by
        // startOne's catch.
        val root = DocumentFile.fromTreeUri(this, Uri.parse(treeUri))
            ?: throw IOException("Invalid destination directory")
        if (!root.canWrite()) throw IOException("Destination directory is not writable")

        // Saving to a SAF tree URI uses ContentResolver/DocumentFile, not File/FileOutputStream.
        val fileName = resolveDocumentFileName(root, requestedName)
        // The extension is lowercased for the MIME lookup, e.g. "report.PDF" → "pdf" →
        // application/pdf; a name without a dot gets application/octet-stream.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val file = root.createFile(mimeType, fileName)
            ?: throw IOException("Failed to create destination file")

        // The started broadcast and the first notification are inside the try, so any failure
        // after createFile removes the new document.
        try {
            sendStarted(taskId, timestamp, total, fileName)
            notifyProgress(taskId, 0, total, 0L)

            contentResolver.openOutputStream(file.uri)?.use { out ->
                val buf = ByteArray(8192)
                var read: Int
                var sum = 0L
                while (true) {
                    read = input.read(buf)
                    if (read == -1) break
                    // Same cancellation check as the file-system loop.
                    if (call.isCanceled()) throw RuntimeException("canceled")
                    out.write(buf, 0, read)
                    sum += read
                    tick(taskId, timestamp, sum, total, fileName)
                }
                out.flush()
                // Because use is inline, this return leaves writeToDocumentTree itself, after the
                // output stream is closed.
                return DocumentWriteResult(sum, file.uri.toString(), fileName)
            } ?: throw IOException("Failed to open destination file")
        } catch (e: Exception) {
            // Deletes the partial document, then rethrows so startOne's catch reports the failure.
            file.delete()
            throw e
        }
    }

    /**
     * Example: "a/b/report.pdf" → "report.pdf"; if taken, then "report_1.pdf", "report_2.pdf" and
     * so on. With the dot at index 0, ".env" counts as having no extension and becomes ".env_1". A
     * blank name becomes download_<ms>. Each candidate costs one findFile lookup.
     */
    private fun resolveDocumentFileName(tree: DocumentFile, requestedName: String): String {
        // Keep the requested name. If it already exists, insert an index before the extension.
        val baseName = requestedName.substringAfterLast('/').substringAfterLast('\\').trim()
        val safeBase = baseName.ifBlank { "download_${System.currentTimeMillis()}" }
        val dotIndex = safeBase.lastIndexOf('.')
        val stem = if (dotIndex > 0) safeBase.substring(0, dotIndex) else safeBase
        val ext = if (dotIndex > 0) safeBase.substring(dotIndex) else ""
        var idx = 0
        while (true) {
            val candidate = if (idx == 0) safeBase else "${stem}_$idx$ext"
            if (tree.findFile(candidate) == null) return candidate
            idx++
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel is left untouched, so settings the user changed on it are kept.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    private fun foregroundStub(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AUBO 下载")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build()

    /**
     * Below API 33 this always returns true. When it returns false, every notify method skips
     * quietly while broadcasts still go out.
     */
    private fun canPostNotifications(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted || !NotificationManagerCompat.from(this).areNotificationsEnabled()) return false
        }
        return true
    }

    private fun notifyProgress(taskId: String, percent: Int, total: Long, sum: Long) {
        if (!canPostNotifications()) return
        // All notices of one task share this id, so started, progress, success and failure replace
        // one another instead of stacking.
        val nid = taskId.hashCode()
        val accurate = total > 0L
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在下载")
            .setContentText(if (accurate) "$percent%" else "下载中…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, if (accurate) percent else 0, !accurate)
            .build()
        nm.notify(nid, n)
    }

    private fun notifySuccess(taskId: String, name: String) {
        if (!canPostNotifications()) return
        val nid = taskId.hashCode()
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载完成")
            .setContentText(name)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(false)
            .build()
        nm.notify(nid, n)
    }

    private fun notifyFail(taskId: String, msg: String) {
        if (!canPostNotifications()) return
        val nid = taskId.hashCode()
        val n = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("下载失败")
            .setContentText(msg)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setOngoing(false)
            .build()
        nm.notify(nid, n)
    }

    private fun tryStopIfNoTasks() {
        // Called from the main thread and from pool threads, so it reads the concurrent set each
        // time instead of caching a count.
        if (taskIds.isEmpty()) {
            // REMOVE takes the "正在下载…" stub off the screen; each task's own notice stays.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // ===== 广播事件给 UI =====
    private fun sendStarted(taskId: String, ts: String, total: Long, outputFileName: String) {
        // setPackage limits delivery to receivers in this app.
        val i = Intent("cn.galritra.download.ACTION_STARTED").setPackage(packageName)
        i.putExtra("taskId", taskId); i.putExtra("timestamp", ts); i.putExtra("total", total); i.putExtra("outputFileName", outputFileName)
        sendBroadcast(i)
    }

    private fun sendProgress(taskId: String, ts: String, sum: Long, total: Long, outputFileName: String) {
        val i = Intent("cn.galritra.download.ACTION_PROGRESS").setPackage(packageName)
        i.putExtra("taskId", taskId); i.putExtra("timestamp", ts); i.putExtra("sum", sum); i.putExtra("total", total); i.putExtra("outputFileName", outputFileName)
        sendBroadcast(i)
    }

    private fun sendSuccess(taskId: String, ts: String, sum: Long, total: Long, path: String, outputFileName: String) {
        val i = Intent("cn.galritra.download.ACTION_SUCCESS").setPackage(packageName)
        i.putExtra("taskId", taskId); i.putExtra("timestamp", ts); i.putExtra("sum", sum); i.putExtra("total", total); i.putExtra("filePath", path); i.putExtra("outputFileName", outputFileName)
        sendBroadcast(i)
    }

    private fun sendFailed(taskId: String, ts: String, error: String, outputFileName: String?) {
        val i = Intent("cn.galritra.download.ACTION_FAILED").setPackage(packageName)
        i.putExtra("taskId", taskId); i.putExtra("timestamp", ts); i.putExtra("error", error)
        // The name is added only when the caller gave outputName, so failures of tasks without one
        // carry no outputFileName.
        if (!outputFileName.isNullOrBlank()) {
            i.putExtra("outputFileName", outputFileName)
        }
        sendBroadcast(i)
    }

    // ===== 工具 =====
    private fun safeOutputName(url: String, fileType: String?, httpMethod: String?): String {
        // 对 GET：尝试从 name=xxx 提取；对 POST 或解析失败：用路径尾段；缺少扩展名时补上 fileType
        if (httpMethod.equals("GET", true)) {
            // For GET, a non-empty name query parameter wins and is returned as is, without the
            // fileType suffix; e.g. "?name=a.txt" → "a.txt".
            try {
                val u = Uri.parse(url)
                val name = u.getQueryParameter("name")
                if (!name.isNullOrEmpty()) return name
            } catch (e: Throwable) {}
        }
        val last = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        // Adds the fileType only when it is missing, e.g. "log" with "zip" → "log.zip", while
        // "log.zip" stays as it is.
        return if (!fileType.isNullOrEmpty() && !last.endsWith(".$fileType")) "$last.$fileType" else last
    }

    /**
     * Same naming rule as resolveDocumentFileName but checked against the file system: "data.csv"
     * → "data_1.csv" → "data_2.csv" until a name is free.
     */
    private fun resolveAvailableOutputName(dir: File, requestedName: String): String {
        val baseName = requestedName.substringAfterLast('/').substringAfterLast('\\').trim()
        val safeBaseName = baseName.ifBlank { "download_${System.currentTimeMillis()}" }

        val dotIndex = safeBaseName.lastIndexOf('.')
        val stem = if (dotIndex > 0) safeBaseName.substring(0, dotIndex) else safeBaseName
        val ext = if (dotIndex > 0) safeBaseName.substring(dotIndex) else ""

        var candidate = safeBaseName
        var index = 0
        while (File(dir, candidate).exists()) {
            index++
            candidate = if (ext.isEmpty()) {
                "${stem}_$index"
            } else {
                "${stem}_$index$ext"
            }
        }
        return candidate
    }
}
