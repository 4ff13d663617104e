package cn.galritra.common.log

import android.os.Environment
import android.os.Process
import android.util.Log
import cn.galritra.common.extensions.getApplication
import cn.galritra.common.extensions.getProcessName
import cn.galritra.common.utils.AppUtil
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.FormatFlagsConversionMismatchException
import java.util.Locale
import java.util.UnknownFormatConversionException

/**
 * Concise, easy to use, logs based printing tool, based on the encapsulation of XLog
 */
object Logger {

    private val isDebug: Boolean = false
    /**
     * With isDebug false this is 8 * 1024 * 1024 = 8388608 bytes per file before rollover.
     */
    private val logFileSize: Long
        get() = if (isDebug) (16 * 1024 * 1024).toLong() else (8 * 1024 * 1024).toLong()

    private var sAppTag = "Logger"
    private var sIsDebug = false
    private val mTag: String = "AUBO"

    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)
    }

    @JvmStatic
    fun init() {
        // Int.MIN_VALUE is below every level, so nothing is filtered out.
        val logLevel = Int.MIN_VALUE

        // log header interceptor
        val logConfiguration = LogConfiguration.Builder()
            .logLevel(logLevel)
            .tag(mTag)
            .addInterceptor { items ->
                items.tag = String.format(
                    "%s_%d_%d",
                    items.tag,
                    Process.myPid(),
                    Process.myTid()
                )
                items

            }.build()

        val androidPrinter = AndroidPrinter()
        // The date is read once here, so a process keeps writing the same "AUBO_yyyyMMdd.log" file
        // even after the day changes.
        val logFileName = mTag + "_" + currentDate + ".log"
        val filePrinter = FilePrinter
            .Builder(logFilePath)
            .fileNameGenerator(ChangelessFileNameGenerator(logFileName))
            .backupStrategy(
                FileSizeBackupStrategy2(
                    logFileSize,
                    1
                )
            )
            .flattener { time, level, tag, message ->
                String.format(
                    "%s|%s|%s|%s|%s",
                    dateFormat.format(time),
                    AppUtil.versionName,
                    LogLevel.getShortLevelName(level),
                    tag,
                    message
                )
            }
            .build()

        XLog.init(logConfiguration, androidPrinter, filePrinter)
    }

    private val processName: String
        get() {
            // Keeps the part after the last ':', e.g. "app:push" gives "push". A name with no
            // colon, or a null name, gives "main".
            val processName = getProcessName(getApplication()) ?: ""
            val parts = processName.split(":")
            return if (parts.size > 1) {
                parts[parts.size - 1]
            } else {
                "main"
            }
        }

    /**
     * Recomputed on every read, and it may create the Downloads/Native/log directory. If that
     * directory cannot be found or created, it falls back to filesDir/log.
     */
    val logFilePath: String
        get() {
            var logPath = ""
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,"Native/log")
            if (dir.exists() ||dir.mkdirs()) {
                logPath = dir.absolutePath
            } else {
                logPath = getApplication().filesDir.absolutePath + File.separator + "log"
            }
            Log.d(mTag, "logFilePath() returned: " + logPath)
            return logPath
        }

    val currentDate: String
        get() {
            val c = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            return sdf.format(c.time)
        }


    /**
     * Send a VERBOSE log message.
     *
     * @param tag The tag of the log message
     *
     * @param msg The message you would like logged.
     */
    fun v(tag: String = mTag, msg: String) {
        // The per-call tag goes into the message text. The entry itself keeps the global tag.
        XLog.v("%s %s", tag, msg)
    }


    /**
     * Send a DEBUG log message.
     *
     * @param tag The tag of the log message
     *
     * @param msg The message you would like logged.
     */
    @JvmStatic
    fun d(tag: String = mTag, msg: String, vararg args: Any?) {
        val log = XLog.tag(tag).build()
        if (args.isEmpty()) {
            log.d(msg)
        } else {
            // A format string that does not match its arguments is caught here, so logging never
            // throws to the caller.
            try {
                log.d(msg, *args)
            } catch (e: Exception) {
                handleLogException(log, e)
            }
        }

    }


    /**
     * Send a INFO log message.
     *
     * @param tag  The tag of the log message
     *
     * @param msg  The message you would like logged.
     * @param args The format arguments of the message.
     */

    @JvmStatic
    fun i(tag: String = mTag, msg: String, vararg args: Any?) {
        val log = XLog.tag(tag).build()
        if (args.isEmpty()) {
            log.i(msg)
        } else {
            try {
                log.i(msg, *args)
            } catch (e: Exception) {
                handleLogException(log, e)
            }
        }
    }

    @JvmStatic
    fun w(tag: String = mTag, msg: String, vararg args: Any?) {
        val log = XLog.tag(tag).build()
        if (args.isEmpty()) {
            log.w(msg)
        } else {
            try {
                log.w(msg, *args)
            } catch (e: Exception) {
                handleLogException(log, e)
            }
        }
    }

    private fun handleLogException(log: com.elvishew.xlog.Logger, e: Exception) {
        // Format errors are recorded as an error entry in the log. Any other failure only goes to
        // standard error.
        if (e is FormatFlagsConversionMismatchException || e is UnknownFormatConversionException) {
            log.e("log format exception", e)
        } else {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun w(tag: String = mTag, msg: String, e: Throwable) {
        XLog.tag(tag).build().w(msg, e)
    }


    @JvmStatic
    fun e(tag: String = mTag, msg: String, vararg args: Any?) {
        val log = XLog.tag(tag).build()
        if (args.isEmpty()) {
            log.e(msg)
        } else {
            try {
                log.e(msg, *args)
            } catch (e: Exception) {
                handleLogException(log, e)
            }
        }
    }


    @JvmStatic
    fun e(tag: String = mTag, msg: String, e: Throwable) {
        XLog.tag(tag).build().e(msg, e)
    }


    fun verboseLoggable(): Boolean {
        return loggable(Log.VERBOSE)
    }

    fun debugLoggable(): Boolean {
        return loggable(Log.DEBUG)
    }


    fun infoLoggable(): Boolean {
        return loggable(Log.INFO)
    }

    private fun setup(appTag: Any, isDebug: Boolean) {
        sAppTag = parseTag(appTag)
        sIsDebug = isDebug
    }

    private fun parseTag(tag: Any): String {
        return when (tag) {
            is Class<*> -> {
                tag.simpleName
            }

            else -> {
                tag.toString()
            }
        }
    }

    private fun loggable(level: Int): Boolean {
        // sIsDebug turns on every level. Otherwise the system log level for sAppTag decides.
        return sIsDebug || Log.isLoggable(sAppTag, level)
    }


    /**
     * Send a VERBOSE log message.
     *
     * @param msg The message you would like logged.
     */
    fun v(
        msg: String, vararg args: Any?
    ) {
        // Formatting happens before the call, outside any try, so a mismatched format string
        // throws here.
        val message = String.format(msg, *args)
        v(mTag, message)
    }


    /**
     * Send a DEBUG log message.
     *
     * @param msg The message you would like logged.
     */

    @JvmStatic
    fun d(
        msg: String, vararg args: Any?
    ) {
        d(mTag, msg, *args)
    }


    /**
     * Send an INFO log message.
     *
     * @param msg The message you would like logged.
     */

    @JvmStatic
    fun i(
        msg: String, vararg args: Any?
    ) {
        i(mTag, msg, *args)
    }


    /**
     * Sends a message to the warning log.
     *
     * @param msg       The logging info to print out.
     * @param arguments The format arguments of the message.
     */
    fun w(
        msg: String, vararg arguments: Any?
    ) {
        w(mTag, msg, *arguments)
    }


    /**
     * Sends a message to the warning log.
     *
     * @param msg The logging info to print out.
     * @param e   Exception error records，
     */
    fun w(msg: String, e: Throwable) {
        w(mTag, msg, e)
    }


    /**
     * Sends a message to the error log.
     *
     * @param msg       The logging info to print out.
     * @param arguments The format arguments of the message.
     */

    @JvmStatic
    fun e(
        msg: String, vararg arguments: Any?
    ) {
        e(mTag, msg, *arguments)
    }


    /**
     * Sends a message to the error log.
     *
     * @param msg The logging info to print out.
     * @param e   Exception error records，
     */

    @JvmStatic
    fun e(msg: String, e: Throwable?) {
        XLog.tag(mTag).build().e(msg, e)
    }

    /**
     * Returns the full stack trace as text. If that fails it returns the failure's message, which
     * may be null.
     */
    fun getThrowableString(e: Throwable): String? {
        return try {
            val sw = StringWriter()
            val pw = PrintWriter(sw, true)
            e.printStackTrace(pw)
            pw.flush()
            sw.flush()
            sw.toString()
        } catch (ix: Exception) {
            ix.message
        }
    }

    private fun isPriorityTag(tag: String): Boolean {
        return false
    }

    fun Logger() {}

}
