/*
 * An xLog file Writer that appends each log line to a file, falling back to indexed variants of
 * the requested file when it cannot be opened or written. open records the requested file and its
 * name, closes any current stream, then scans indexes 0 to maxFallbackIndex through
 * LogFileHelper.buildIndexedFile. appendLog writes and flushes through the one shared buffered
 * stream. On failure it reopens from the requested file and retries once, dropping the line if
 * that also fails.
 */
package cn.galritra.baseframe.util

import android.util.Log
import com.elvishew.xlog.printer.file.writer.Writer
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * The bound is inclusive, so the default 999 gives 1000 candidates, indexes 0 through 999.
 */
internal class SuffixFallbackWriter(
    private val maxFallbackIndex: Int = 999
) : Writer() {
    private var bufferedWriter: BufferedWriter? = null
    private var preferredFile: File? = null
    private var openedFile: File? = null
    /**
     * Keeps the name passed to open, not the name of the variant actually opened, so callers see
     * one stable name.
     */
    private var openedLogicalFileName: String? = null

    override fun open(file: File): Boolean {
        preferredFile = file
        openedLogicalFileName = file.name
        // preferredFile is set first because closeOpenedResources clears only the stream and
        // openedFile, leaving at most one stream alive.
        closeOpenedResources()
        return openWithFallback(file)
    }

    override fun isOpened(): Boolean {
        // Turns false if the file was deleted while the stream is still held.
        return bufferedWriter != null && openedFile?.exists() == true
    }

    override fun getOpenedFile(): File? = openedFile

    override fun getOpenedFileName(): String? = openedLogicalFileName

    override fun appendLog(log: String) {
        if (tryAppend(log)) {
            return
        }

        // The retry scans again from index 0 of the requested file, so an earlier candidate that
        // has become writable is used again.
        val retryFile = preferredFile ?: openedFile ?: return
        Log.w(TAG, "当前日志文件追加失败，尝试扩展文件名继续写入: ${retryFile.absolutePath}")
        closeOpenedResources()
        if (openWithFallback(retryFile) && tryAppend(log)) {
            return
        }

        Log.w(TAG, "日志内容写入失败，已丢弃本条日志: ${retryFile.absolutePath}")
    }

    override fun close(): Boolean {
        closeOpenedResources()
        preferredFile = null
        openedLogicalFileName = null
        return true
    }

    // Tries the base file and then its indexed variants until one can be opened for appending.
    private fun openWithFallback(baseFile: File): Boolean {
        for (index in 0..maxFallbackIndex) {
            val candidate = LogFileHelper.buildIndexedFile(baseFile, index)
            // Existing read-only candidates are skipped without an open attempt.
            if (candidate.exists() && !candidate.canWrite()) {
                continue
            }

            if (tryOpenCandidate(candidate)) {
                return true
            }
        }

        Log.w(TAG, "所有候选日志文件都无法打开: ${baseFile.absolutePath}")
        closeOpenedResources()
        return false
    }

    private fun tryOpenCandidate(candidate: File): Boolean {
        return try {
            candidate.parentFile?.let { parent ->
                if (!parent.exists()) {
                    parent.mkdirs()
                }
            }
            if (!candidate.exists()) {
                candidate.createNewFile()
            }
            if (!candidate.canWrite()) {
                false
            } else {
                bufferedWriter = BufferedWriter(
                    OutputStreamWriter(FileOutputStream(candidate, true), Charsets.UTF_8)
                )
                openedFile = candidate
                true
            }
        } catch (e: IOException) {
            Log.w(TAG, "打开日志文件失败: ${candidate.absolutePath}", e)
            false
        }
    }

    private fun tryAppend(log: String): Boolean {
        val writer = bufferedWriter ?: return false
        return try {
            writer.write(log)
            writer.newLine()
            // Flushing every line puts each entry in the file before appendLog returns.
            writer.flush()
            true
        } catch (e: IOException) {
            Log.w(TAG, "追加日志失败: ${openedFile?.absolutePath}", e)
            false
        }
    }

    private fun closeOpenedResources() {
        try {
            bufferedWriter?.close()
        } catch (e: IOException) {
            Log.w(TAG, "关闭日志文件失败: ${openedFile?.absolutePath}", e)
        } finally {
            // The finally block clears both fields even if close throws, so isOpened reports false
            // afterwards.
            bufferedWriter = null
            openedFile = null
        }
    }

    companion object {
        private const val TAG = "SuffixFallbackWriter"
    }
}
