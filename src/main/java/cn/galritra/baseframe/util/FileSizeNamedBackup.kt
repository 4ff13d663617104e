/*
 * Tells xlog's file printer to roll a log file over once it reaches maxBytes, and names each
 * backup by putting ".back.N" before the extension, keeping up to maxBackupIndex backups.
 */
package cn.galritra.baseframe.util

import com.elvishew.xlog.printer.file.backup.BackupStrategy2
import java.io.File

class FileSizeNamedBackup(
    private val maxBytes: Long,
    private val maxBackupIndex: Int = 30
) : BackupStrategy2 {
    /**
     * The check uses >=, so a file of exactly maxBytes is already rolled over.
     */
    override fun shouldBackup(logFile: File): Boolean = logFile.length() >= maxBytes

    override fun getBackupFileName(fileName: String, backupIndex: Int): String {
        val idx = fileName.lastIndexOf('.')
        // For "app.log" with index 2 the result is "app.back.2.log", while ".log" (dot at 0)
        // becomes ".log.back.2".
        return if (idx > 0) {
            fileName.substring(0, idx) + ".back." + backupIndex + "." + fileName.substring(idx + 1)
        } else {
            "$fileName.back.$backupIndex"
        }
    }

    override fun getMaxBackupIndex(): Int = maxBackupIndex
}
