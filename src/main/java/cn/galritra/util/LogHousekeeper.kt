/*
 * Deletes old log files whose names start with the prefix from a Downloads subfolder, keeping the
 * newest maxKeep. On a background thread it gathers candidates from up to three sources, merges
 * them and removes duplicates. The sources are direct file access when all-files access is
 * granted, MediaStore rows owned by this package, and an optional SAF tree with a persisted write
 * grant. It then sorts the candidates by modification time and deletes the oldest surplus. Each
 * candidate carries its own delete closure, so deletion goes through the source that found it.
 * Failures are logged, never thrown to the caller.
 */
package cn.galritra.util

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File

object LogHousekeeper {
    private const val TAG = "LogHousekeeper"
    private const val RELATIVE_PATH = "Download/00RLogs/AuboStudioLog/"
    private const val SUB_DIR = "00RLogs/AuboStudioLog"
    private const val LOG_PREFIX = "aubostudio"


    @JvmStatic
    fun cleanOldAuboStudioLogs(
        context: Context,
        maxKeep: Int = 30,
        treeUri: Uri? = null
    ) {
        // The method returns before any scanning or deleting happens, and the log is the only
        // report of the result.
        Thread {
            try {
                val deletables = collectDeletables(context, treeUri)

                val deletableCount = deletables.size
                // maxKeep is how many matching logs survive. For example, 42 candidates with
                // maxKeep 30 means the 12 oldest are deleted. A maxKeep of zero or below deletes
                // every candidate.
                if (deletableCount <= maxKeep) {
                    Log.i(TAG, "Skip clean: deletableCount($deletableCount) <= maxKeep($maxKeep).")
                    return@Thread
                }

                // Ascending order puts the oldest first, and entries whose time could not be read
                // (0) sort first, so they are deleted first.
                val toDelete = deletables
                    .sortedBy { it.lastModifiedMs }
                    .take(deletableCount - maxKeep)

                var deleted = 0
                val failedFiles = mutableListOf<String>()

                for (f in toDelete) {
                    try {
                        if (f.delete()) {
                            deleted++
                        } else {
                            failedFiles += f.name
                        }
                    } catch (t: Throwable) {
                        // A throwing closure is recorded with its exception class so that one bad
                        // entry does not stop the loop.
                        failedFiles += f.name + " (${t.javaClass.simpleName})"
                    }
                }

                Log.i(
                    TAG,
                    "Clean finished: deletable=$deletableCount, kept=$maxKeep, deleted=$deleted, failed=${failedFiles.size}" +
                            if (failedFiles.isNotEmpty()) ", failedFiles=$failedFiles" else ""
                )
            } catch (t: Throwable) {
                Log.e(TAG, "Clean error: ${t.message}", t)
            }
        }.start()
    }

    /**
     * This is a source-neutral candidate. The closure captures the handle its source needs (File,
     * content URI or DocumentFile) and reports whether the deletion succeeded.
     */
    private data class DeletableLog(
        val name: String,
        val lastModifiedMs: Long,
        val delete: () -> Boolean
    )

    /**
     * Entries are deduplicated by name plus timestamp in whole seconds (the media index keeps only
     * seconds), so only the same name with the same time collapses to one entry.
     */
    private fun collectDeletables(context: Context, treeUri: Uri?): List<DeletableLog> {
        /**
         * Sources are appended in the order file access, MediaStore, SAF. Because distinctBy keeps
         * the first of any duplicates, a file seen by several sources is deleted through the
         * earliest source's closure.
         */
        val all = mutableListOf<DeletableLog>()

        // 1) 全文件访问 java.io.File（Android 11+ 且授予 MANAGE_EXTERNAL_STORAGE）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            all += fromFilesAllAccess()
        }

        // 2) MediaStore：只删除当前 App 自己写入（owner_package_name = ctx.packageName）的条目
        all += fromMediaStoreOwnedByMe(context)

        // 3) 可选：SAF Tree（需传入 treeUri）
        all += fromSafTree(context, treeUri)

        // 去重（多来源可能重复）
        return all.distinctBy { it.name + "@" + it.lastModifiedMs / 1000 }
    }

    private fun fromFilesAllAccess(): List<DeletableLog> {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val dir = File(downloads, SUB_DIR)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        // The listing is not recursive and the prefix match ignores case. A null listFiles result
        // gives no entries.
        val list = dir.listFiles()?.filter { it.isFile && it.name.startsWith(LOG_PREFIX, ignoreCase = true) } ?: emptyList()
        return list.map { f ->
            DeletableLog(
                name = f.name,
                lastModifiedMs = safeLastModified(f),
                delete = { f.delete() }
            )
        }
    }

    private fun fromMediaStoreOwnedByMe(context: Context): List<DeletableLog> {
        val out = mutableListOf<DeletableLog>()
        // Any failure during the query is swallowed, and rows already read are still returned.
        runCatching {
            val cr = context.contentResolver
            val table = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED
            )
            val selection =
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
                        "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ? AND " +
                        "${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?"
            // The trailing % turns both LIKE terms into prefix matches, and the owner check limits
            // results to files this package created.
            val args = arrayOf(RELATIVE_PATH + "%", LOG_PREFIX + "%", context.packageName)

            cr.query(table, projection, selection, args, null)?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val dateCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val name = c.getString(nameCol)
                    val dateMs = normalizeDateModified(c, dateCol)
                    val uri = ContentUris.withAppendedId(table, id)
                    out += DeletableLog(
                        name = name,
                        lastModifiedMs = dateMs,
                        delete = {
                            try {
                                // Success means at least one row was removed.
                                cr.delete(uri, null, null) > 0
                            } catch (_: SecurityException) {
                                // 无权删除时视为失败
                                false
                            }
                        }
                    )
                }
            }
        }
        return out
    }

    private fun fromSafTree(context: Context, treeUri: Uri?): List<DeletableLog> {
        if (treeUri == null) return emptyList()
        // 权限校验：需要已持久化的写权限
        val hasPerm = context.contentResolver.persistedUriPermissions.any {
            it.uri == treeUri && it.isWritePermission
        }
        if (!hasPerm) return emptyList()

        return runCatching {
            // This return leaves the whole function with an empty list, not just the runCatching
            // block.
            val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
            if (!root.isDirectory || !root.canWrite()) return emptyList()
            // Only direct children of the tree are scanned, not subfolders.
            root.listFiles()
                .filter { it.isFile && (it.name ?: "").startsWith(LOG_PREFIX, ignoreCase = true) }
                .map { df ->
                    DeletableLog(
                        name = df.name ?: "unknown",
                        lastModifiedMs = df.lastModified(),
                        delete = { df.delete() }
                    )
                }
        }.getOrElse { emptyList() }
    }

    // 兼容秒/毫秒的 DATE_MODIFIED
    private fun normalizeDateModified(c: Cursor, idx: Int): Long {
        val v = runCatching { c.getLong(idx) }.getOrDefault(0L)
        if (v <= 0L) return 0L
        // Values below 10^12 are treated as seconds. For example, 1_700_000_000 becomes
        // 1_700_000_000_000 ms, while millisecond values pass through unchanged. Read errors and
        // non-positive values become 0.
        return if (v < 1_000_000_000_000L) v * 1000 else v
    }

    /**
     * This returns 0 when reading the time throws, the same unknown-time value MediaStore entries
     * use, so such files sort as oldest.
     */
    private fun safeLastModified(f: File): Long =
        runCatching { f.lastModified() }.getOrDefault(0L)
}
