/*
 * Wraps Android's DownloadManager so each download reports started, progress, success or failure
 * callbacks. start enqueues a request into the public Downloads folder and creates one
 * DownloadObserver per id. That observer re-queries the record whenever the downloads content
 * changes and also polls it every second on the main looper. Besides the system's own final
 * states, the observer fails a download when its byte count stalls for 30 seconds or its record
 * stays missing for 5 seconds. The observers map ties ids to observers, and the poll loop
 * continues only while the id is in it. stop, reached through cancel or a final result, clears the
 * map entry, the pending poll and the content registration together.
 */
package cn.galritra.util

import android.app.DownloadManager
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.galritra.baseframe.util.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Android 系统 DownloadManager 的轻量封装。
 *
 * 通过注册后的 ContentObserver 及定时查询，把系统下载状态转换为 App 内的进度和结果回调。
 */
class SystemDownloader(private val ctx: Context) {
    private val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by download id. An entry's presence is what keeps run rescheduling, and stop removes
     * it exactly once.
     */
    private val observers = ConcurrentHashMap<Long, DownloadObserver>()

    /** 使用系统下载管理器启动后台下载，不阻塞调用方线程。 */
    fun start(
        url: String,
        outputName: String,
        subDir: String,
        onProgress: OnProgress,
        onSuccess: OnSuccess,
        onFailed: OnFailed,
        onStarted: OnStarted
    ): Long {
        // The file lands at Downloads/<subDir>/<outputName> in external public storage, and both
        // metered and roaming links are allowed.
        val req = DownloadManager.Request(Uri.parse(url))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$subDir/$outputName")
            .setTitle(outputName)
        val id = dm.enqueue(req)
        val observer = DownloadObserver(id, onProgress, onSuccess, onFailed, onStarted)
        try {
            // notifyForDescendants is true, so changes to any download under my_downloads trigger
            // onChange. onChange still only re-queries this observer's id.
            ctx.contentResolver.registerContentObserver(
                Uri.parse("content://downloads/my_downloads"), true, observer
            )
        } catch (t: Exception) {
            // If registration throws, the just-enqueued system download is removed so no untracked
            // task is left, then the original exception reaches the caller.
            runCatching { dm.remove(id) }
            throw t
        }

        // This must happen before the first post: run reschedules only while observers contains
        // the id, so posting first could end polling after one query.
        observers[id] = observer
        Logger.i(TAG, "System download enqueued, id=$id, outputName=$outputName, url=$url")
        // The first query runs on the main thread; after that, run reposts itself every
        // QUERY_INTERVAL_MS.
        mainHandler.post(observer)
        return id
    }

    /**
     * 取消由当前下载器启动的系统下载任务。
     *
     * 移除系统下载任务后停止观察，避免取消后又触发成功或失败回调。
     */
    fun cancel(id: Long) {
        // Posted to the main looper, the thread that runs every query, so the removal and stop
        // cannot interleave with a query in progress.
        mainHandler.post {
            dm.remove(id)
            stop(id)
        }
    }

    private fun stop(id: Long) {
        // Ids not in the map return here, so a second stop for the same id does nothing.
        val observer = observers.remove(id) ?: return
        // Setting finished first makes any query already posted return at once. The pending poll
        // is then dropped and the registration released, and an unregister error is only logged.
        observer.markFinished()
        mainHandler.removeCallbacks(observer)
        try {
            ctx.contentResolver.unregisterContentObserver(observer)
        } catch (t: Throwable) {
            Logger.e(TAG, "Failed to unregister system download observer, id=$id", t)
        }
    }

    companion object {
        private const val TAG = "SystemDownloader"
        private const val QUERY_INTERVAL_MS = 1000L
        private const val NO_PROGRESS_TIMEOUT_MS = 30_000L
        /**
         * These are negative app-defined codes, so they stay apart from DownloadManager's positive
         * reason codes and from the 400..599 HTTP range below.
         */
        const val ERROR_NETWORK_WAIT_TIMEOUT = -1001
        const val ERROR_DOWNLOAD_RECORD_MISSING = -1003
        private const val MISSING_RECORD_CONFIRM_MS = 5_000L

        /**
         * 将系统下载状态中的原因码转为可读说明。
         *
         * 未知原因保留原始数值便于排查。
         */
        fun describeReason(reason: Int): String {
            // 0 means the record reports no reason. Named constants are matched before the range,
            // so for example reason 404 gives "Server returned HTTP 404".
            return when (reason) {
                0 -> "None"
                DownloadManager.ERROR_CANNOT_RESUME -> "System downloader cannot resume the download"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "External storage device not found"
                DownloadManager.ERROR_FILE_ERROR -> "Failed to read or write the destination file"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP data transfer failed"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Insufficient storage space"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Too many download URL redirects"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Server returned an unsupported HTTP status code"
                ERROR_DOWNLOAD_RECORD_MISSING -> "System download record not found"
                ERROR_NETWORK_WAIT_TIMEOUT -> "Download timed out after 30 seconds without progress; check the tablet's Internet access"
                DownloadManager.ERROR_UNKNOWN -> "Unknown system downloader error"
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Waiting for a Wi-Fi network"
                DownloadManager.PAUSED_UNKNOWN -> "System downloader paused for an unknown reason"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for an available network"
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "System downloader is waiting to retry"
                in 400..599 -> "Server returned HTTP $reason"
                else -> "System downloader error, reason=$reason"
            }
        }
    }

    /** 周期查询系统下载记录，判断成功、失败以及 30 秒无进度超时等结果。 */
    private inner class DownloadObserver(
        private val id: Long,
        private val onProgress: OnProgress,
        private val onSuccess: OnSuccess,
        private val onFailed: OnFailed,
        private val onStarted: OnStarted
    ) : ContentObserver(mainHandler), Runnable {
        /**
         * Once true, queryStatus returns at once and both finish methods do nothing, so at most
         * one of success or failure is delivered.
         */
        @Volatile
        private var finished = false
        private var startedSent = false
        private var lastDownloadedBytes = 0L
        /**
         * The stall timer starts at construction, so a download stuck in PENDING at 0 bytes fails
         * about 30 seconds after start.
         */
        private var lastProgressTime = SystemClock.elapsedRealtime()
        /**
         * 0 means no missing-record streak is running. It is set on the first empty query and
         * reset whenever the record is found.
         */
        private var missingRecordStartTime = 0L
        /**
         * -1 matches no DownloadManager status, so the first query that finds the record always
         * logs its state.
         */
        private var lastStatus = -1
        private var lastReason = 0

        override fun onChange(selfChange: Boolean) {
            // Posting again runs the query as its own main-thread task. Because changes to other
            // downloads in the tree also land here, queries can happen more often than once per
            // second.
            mainHandler.post { queryStatus() }
        }

        override fun run() {
            queryStatus()
            // Rescheduling ends once the observer is finished or stop has taken the id out of the
            // map.
            if (!finished && observers.containsKey(id)) {
                mainHandler.postDelayed(this, QUERY_INTERVAL_MS)
            }
        }

        fun markFinished() {
            finished = true
        }

        private fun queryStatus() {
            if (finished) return
            try {
                // Query errors, including a missing column from getColumnIndexOrThrow, are caught
                // below and only logged, so the next tick simply retries.
                val cursor = dm.query(DownloadManager.Query().setFilterById(id))
                // A null cursor and an empty cursor both count toward the missing-record streak.
                if (cursor == null) {
                    handleMissingRecord()
                    return
                }
                cursor.use { 
                    if (!it.moveToFirst()) {
                        handleMissingRecord()
                        return@use
                    }
                    missingRecordStartTime = 0L

                    val downloaded = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    // Only changes of status or reason are logged, so steady progress does not add
                    // a line per poll.
                    if (status != lastStatus || reason != lastReason) {
                        Logger.i(
                            TAG,
                            "System download state changed, id=$id, status=${statusName(status)}, reason=$reason(${describeReason(reason)}), bytes=$downloaded, total=$total"
                        )
                        lastStatus = status
                        lastReason = reason
                    }
                    when (status) {
                        // PENDING reports the start once but sends no progress; the stall check
                        // still runs.
                        DownloadManager.STATUS_PENDING -> {
                            sendStartedOnce(total)
                            checkNoProgressTimeout(status, reason, downloaded)
                        }
                        // PAUSED also goes through the stall check, so a pause longer than 30
                        // seconds, for example waiting for a network, ends with
                        // ERROR_NETWORK_WAIT_TIMEOUT.
                        DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED -> {
                            sendStartedOnce(total)
                            postProgress(downloaded, total)
                            checkNoProgressTimeout(status, reason, downloaded)
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // A null local URI becomes "", which resolveLocalPath turns into an
                            // empty path for onSuccess.
                            val localUri = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) ?: ""
                            Logger.i(TAG, "System download completed, id=$id, bytes=$downloaded, total=$total, uri=$localUri")
                            finishSuccess(localUri)
                        }
                        // System-reported failures leave the system record in place because
                        // removeSystemTask defaults to false. Only the app's own timeouts remove
                        // it.
                        DownloadManager.STATUS_FAILED -> finishFailed(reason)
                    }
                }
            } catch (t: Exception) {
                Logger.e(TAG, "Failed to query system download state, id=$id", t)
            }
        }

        /** 将系统下载状态映射为可读文本，用于日志。 */
        private fun statusName(status: Int): String {
            return when (status) {
                DownloadManager.STATUS_PENDING -> "PENDING"
                DownloadManager.STATUS_RUNNING -> "RUNNING"
                DownloadManager.STATUS_PAUSED -> "PAUSED"
                DownloadManager.STATUS_SUCCESSFUL -> "SUCCESSFUL"
                DownloadManager.STATUS_FAILED -> "FAILED"
                else -> "UNKNOWN($status)"
            }
        }

        private fun sendStartedOnce(total: Long) {
            // onStarted fires once per observer, on the first PENDING, RUNNING or PAUSED query.
            if (startedSent) return
            startedSent = true
            try {
                onStarted.onStarted(total)
            } catch (t: Throwable) {
                Logger.e(TAG, "Failed to handle system download start callback, id=$id", t)
            }
        }

        private fun postProgress(downloaded: Long, total: Long) {
            try {
                onProgress.onProgress(downloaded, total)
            } catch (t: Throwable) {
                Logger.e(TAG, "Failed to handle system download progress callback, id=$id", t)
            }
        }

        /**
         * 当已下载字节数超过 30 秒没有增长时判定网络等待超时。
         *
         * 清理系统下载任务后通过失败回调通知调用方。
         */
        private fun checkNoProgressTimeout(status: Int, reason: Int, downloaded: Long) {
            val now = SystemClock.elapsedRealtime()
            // Only a strict increase resets the timer. For example, bytes rising from 0 to 500 at
            // 10 s move the deadline to 40 s; if they stay at 500, the first query at or after 40
            // s fails.
            if (downloaded > lastDownloadedBytes) {
                lastDownloadedBytes = downloaded
                lastProgressTime = now
                return
            }
            if (now - lastProgressTime >= NO_PROGRESS_TIMEOUT_MS) {
                Logger.e(
                    TAG,
                    "System download timed out without progress, id=$id, status=${statusName(status)}, reason=$reason(${describeReason(reason)}), bytes=$downloaded"
                )
                // The system task is removed as well, so the stalled download does not keep
                // running after onFailed.
                finishFailed(ERROR_NETWORK_WAIT_TIMEOUT, removeSystemTask = true)
            }
        }

        /** 下载记录缺失持续 5 秒后才判定失败。 */
        private fun handleMissingRecord() {
            // Example: a query finds no record at 0 ms and starts the streak; queries at 1 s to 4
            // s wait. The first query at or after 5 s fails, unless a query in between finds the
            // record.
            val now = System.currentTimeMillis()
            if (missingRecordStartTime == 0L) {
                missingRecordStartTime = now
                return
            }
            if (now - missingRecordStartTime >= MISSING_RECORD_CONFIRM_MS) {
                finishFailed(ERROR_DOWNLOAD_RECORD_MISSING, removeSystemTask = true)
            }
        }

        private fun finishSuccess(localUri: String) {
            if (finished) return
            finished = true
            // The path is resolved before stop, and stop runs before onSuccess. The observer is
            // therefore already unregistered when the callback runs, even if the callback throws.
            val path = resolveLocalPath(localUri)
            stop(id)
            try {
                onSuccess.onSuccess(path)
            } catch (t: Throwable) {
                Logger.e(TAG, "Failed to handle system download success callback, id=$id", t)
            }
        }

        private fun finishFailed(reason: Int, removeSystemTask: Boolean = false) {
            if (finished) return
            // Setting finished before stop and the callback means a nested query or a second
            // result is ignored.
            finished = true
            val message = describeReason(reason)
            Logger.e(TAG, "System download failed, id=$id, reason=$reason, message=$message")
            if (removeSystemTask) {
                // A removal error is only logged; stop and onFailed still run.
                runCatching { dm.remove(id) }.onFailure {
                    Logger.e(TAG, "Failed to remove timed-out download, id=$id", it)
                }
            }
            stop(id)
            try {
                onFailed.onFailed(reason)
            } catch (t: Throwable) {
                Logger.e(TAG, "Failed to handle system download failure callback, id=$id", t)
            }
        }

        private fun resolveLocalPath(localUri: String): String {
            if (localUri.isBlank()) return ""
            return runCatching { Uri.parse(localUri).path ?: "" }.getOrDefault("")
        }
    }
}
