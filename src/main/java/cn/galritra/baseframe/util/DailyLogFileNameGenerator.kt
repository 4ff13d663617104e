/*
 * Builds xlog log file names from a fixed prefix plus the local date of each entry's timestamp, so
 * all entries from one calendar day share one file.
 */
package cn.galritra.baseframe.util

import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DailyLogFileNameGenerator(
    private val fileNamePrefix: String
) : FileNameGenerator {
    private val nameFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

    override fun generateFileName(logLevel: Int, timestamp: Long): String {
        // The log level is ignored; with prefix "app" the result is "app_" followed by the
        // yyyyMMdd date and ".log".
        return "${fileNamePrefix}_${nameFormat.format(Date(timestamp))}.log"
    }

    /**
     * Returning true lets the file printer ask for a new name later, so that logs after midnight
     * move to the next day's file.
     */
    override fun isFileNameChangeable(): Boolean = true
}
