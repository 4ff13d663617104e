/*
 * Sends log messages to logcat, to a shared log file, or to both, on top of the XLog library. init
 * builds one FilePrinter and one AndroidPrinter, installs both as XLog's global setup, and derives
 * three more loggers from them: logcat-only, file-only and raw-file. init must run first; until
 * then the logcat*, file* and raw loggers are null and their calls drop the message without error.
 * appendRawLog runs init by itself whenever the requested folder or prefix differs from the
 * current ones.
 */
package cn.galritra.baseframe.util

import android.content.Context
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志工具类
 * 基于 XLog 封装
 * 提供全局 TAG("Native") + 额外 TAG 分类显示
 * 文件日志：每天一个文件 + 大小超限时再切割
 */
object Logger {

    // 日志根目录名
    private const val BASE_DIR = "00RLogs"
    private const val TAG = "Native"
    private const val RAW_FILE_TAG = "__RAW_FILE__"

    /**
     * These three loggers stay null until init runs. They are replaced as a set on every init.
     */
    private var logcatOnlyLogger: com.elvishew.xlog.Logger? = null
    private var fileOnlyLogger: com.elvishew.xlog.Logger? = null
    private var rawFileLogger: com.elvishew.xlog.Logger? = null

    /**
     * Volatile, so getLogDir sees the directory set by an init on another thread.
     */
    @Volatile
    private var currentLogDir: File? = null

    @Volatile
    private var logFolderPath: String = "AuboStudioLog"

    @Volatile
    private var logFileNamePrefix: String = "aubostudio"

    private val isDebug = false

    /**
     * Formats each non-raw file line's timestamp to the millisecond.
     */
    private val dateFormat by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.CHINA)
    }

    /**
     * With isDebug false, this is 8 * 1024 * 1024 = 8388608 bytes, handed to FileSizeNamedBackup.
     */
    private val logFileSize: Long get() = if (isDebug) 16 * 1024 * 1024L else 8 * 1024 * 1024L

    /**
     * 仅输出到 Logcat（带 Border），不写入本地文件
     */
    @JvmStatic
    fun logcatI(msg: String) {
        logcatOnlyLogger?.i(msg)
    }

    @JvmStatic
    fun logcatD(msg: String) {
        logcatOnlyLogger?.d(msg)
    }

    @JvmStatic
    fun logcatW(msg: String) {
        logcatOnlyLogger?.w(msg)
    }

    @JvmStatic
    fun logcatE(msg: String) {
        logcatOnlyLogger?.e(msg)
    }

    // ============================================================
    // 仅输出到本地日志文件（使用 fileOnlyLogger），不写入 Logcat
    // ============================================================

    @JvmStatic
    fun fileI(msg: String) {
        fileOnlyLogger?.i(msg)
    }

    @JvmStatic
    fun fileD(msg: String) {
        fileOnlyLogger?.d(msg)
    }

    @JvmStatic
    fun fileW(msg: String) {
        fileOnlyLogger?.w(msg)
    }

    @JvmStatic
    fun fileE(msg: String) {
        fileOnlyLogger?.e(msg)
    }

    /**
     * 初始化日志工具类
     * @param context 上下文
     */
    @JvmStatic
    @Synchronized
    fun init(
        context: Context,
        folderPath: String = "AuboStudioLog",
        fileNamePrefix: String = "aubostudio"
    ) {
        // These are stored before anything is built, because isRawLoggerReady compares against
        // them.
        Logger.logFolderPath = folderPath
        Logger.logFileNamePrefix = fileNamePrefix

        // With the defaults, the relative directory name is "00RLogs/AuboStudioLog".
        val appFilesDirName = "$BASE_DIR/${this.logFolderPath}"
        val folder = LogFileHelper.getOrCreateLogDir(appFilesDirName, context.applicationContext)
        currentLogDir = folder

        // The global XLog setup, fileOnlyLogger and rawFileLogger all share this one printer, so
        // every kind of file output lands in the same files.
        val filePrinter = buildSharedFilePrinter(folder)
        val logcatPrinter = AndroidPrinter()

        // This global setup is what the d/i/w/e methods below write through, with tag "Native".
        XLog.init(
            LogConfiguration.Builder()
                .logLevel(LogLevel.ALL)
                .tag(TAG)
                .build(),
            logcatPrinter,
            filePrinter
        )

        // Only this logger draws borders, and only in logcat.
        logcatOnlyLogger = XLog.printers(logcatPrinter)
            .tag(TAG)
            .enableBorder()
            .build()

        fileOnlyLogger = XLog.printers(filePrinter)
            .tag(TAG)
            .build()

        // The flattener recognises this tag and writes these messages unformatted.
        rawFileLogger = XLog.printers(filePrinter)
            .tag(RAW_FILE_TAG)
            .build()

        // These two lines go through android.util.Log, so they reach logcat only.
        android.util.Log.i(TAG, "日志目录已选定: ${folder.absolutePath}")
        android.util.Log.i(TAG, "日志文件规则已初始化: prefix=${this.logFileNamePrefix}, maxSize=$logFileSize")
    }

    /**
     * 获取当前日志目录
     */
    @JvmStatic
    fun getLogDir(): File? = currentLogDir

    /**
     * 向实际日志文件原样追加一行内容，不增加时间戳、级别等前缀。
     */
    @JvmStatic
    fun appendRawLog(
        context: Context,
        folderPath: String = Logger.logFolderPath,
        fileNamePrefix: String = Logger.logFileNamePrefix,
        msg: String
    ) {
        // The outer check skips locking in the common case. The inner one runs under the same
        // monitor that @Synchronized init uses, so two racing callers initialise once. A different
        // folder or prefix rebuilds every printer, including XLog's global one.
        if (!isRawLoggerReady(folderPath, fileNamePrefix)) {
            synchronized(this) {
                if (!isRawLoggerReady(folderPath, fileNamePrefix)) {
                    init(context, folderPath, fileNamePrefix)
                }
            }
        }
        rawFileLogger?.i(msg)
    }

    /**
     * 清除 LogFileHelper 的日志目录缓存。
     */
    @JvmStatic
    fun clearLogDirCache() = LogFileHelper.clearCache()

    /**
     * Ready only if a raw logger exists and both the folder and the prefix match the current ones.
     */
    private fun isRawLoggerReady(folderPath: String, fileNamePrefix: String): Boolean {
        return rawFileLogger != null &&
            this.logFolderPath == folderPath &&
            this.logFileNamePrefix == fileNamePrefix
    }

    private fun buildSharedFilePrinter(logDir: File): FilePrinter {
        return FilePrinter.Builder(logDir.absolutePath)
            .fileNameGenerator(DailyLogFileNameGenerator(logFileNamePrefix))
            .backupStrategy(FileSizeNamedBackup(logFileSize, 30))
            .writer(SuffixFallbackWriter())
            .flattener { timestamp, level, tag, msg ->
                // RAW_FILE_TAG 的日志原样写入，不加前缀
                if (tag == RAW_FILE_TAG) {
                    // Raw messages get no prefix. Other messages come out as "[<time>] [<level
                    // name>] [Native] hello".
                    msg
                } else {
                    "[${dateFormat.format(Date(timestamp))}] [${LogLevel.getLevelName(level)}] [$tag] $msg"
                }
            }
            .build()
    }

    private inline fun logRawOrFormat(
        msg: String,
        args: Array<out Any?>,
        rawLog: (String) -> Unit,
        formatLog: (String, Array<out Any?>) -> Unit
    ) {
        // With no args, the text is passed as-is, so a "%" in a plain message is never read as a
        // format specifier.
        if (args.isEmpty()) {
            rawLog(msg)
        } else {
            formatLog(msg, args)
        }
    }

    // ============================================================
    // d/i/w/e 同时输出到 Logcat 和本地日志文件；仅写 Logcat 请使用 logcatX(...)
    // ============================================================

    @JvmStatic
    fun d(msg: String) = XLog.d(msg)

    /**
     * A call with exactly two String arguments picks the non-vararg d(tag, msg), not formatting.
     * The same applies to i, w and e.
     */
    @JvmStatic
    fun d(msg: String, vararg args: Any?) = logRawOrFormat(msg, args, XLog::d, XLog::d)

    @JvmStatic
    fun d(tag: String, msg: String) = XLog.tag(tag).d(msg)

    @JvmStatic
    fun i(msg: String) = XLog.i(msg)

    @JvmStatic
    fun i(msg: String, vararg args: Any?) = logRawOrFormat(msg, args, XLog::i, XLog::i)

    @JvmStatic
    fun i(tag: String, msg: String) = XLog.tag(tag).i(msg)

    @JvmStatic
    fun w(msg: String) = XLog.w(msg)

    @JvmStatic
    fun w(msg: String, vararg args: Any?) = logRawOrFormat(msg, args, XLog::w, XLog::w)

    @JvmStatic
    fun w(tag: String, msg: String) = XLog.tag(tag).w(msg)

    @JvmStatic
    fun e(msg: String) = XLog.e(msg)

    @JvmStatic
    fun e(msg: String, vararg args: Any?) = logRawOrFormat(msg, args, XLog::e, XLog::e)

    @JvmStatic
    fun e(msg: String, e: Throwable?) = XLog.e(msg, e)

    @JvmStatic
    fun e(tag: String, msg: String) = XLog.tag(tag).e(msg)

    @JvmStatic
    fun e(tag: String, msg: String, tr: Throwable?) {
        // A null Throwable takes the plain overload, so no throwable is attached.
        if (tr == null) {
            XLog.tag(tag).e(msg)
        } else {
            XLog.tag(tag).e(msg, tr)
        }
    }
}
