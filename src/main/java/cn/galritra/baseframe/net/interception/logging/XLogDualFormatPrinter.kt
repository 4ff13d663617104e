/*
 * Formats each HTTP request and response twice and writes both results through Logger: a
 * multi-line readable form to logcat and a single-line key=value form to the log file. Each print
 * method truncates the body separately for each destination by UTF-8 byte count, and the file copy
 * is then put on one line with oneLine. The result goes to a build helper, and logcatI is called
 * before fileI. The binary-body variants do not truncate anything and put a fixed marker where the
 * body would go. The class holds only its constructor settings.
 */
package cn.galritra.baseframe.net.interception.logging

import cn.galritra.baseframe.util.Logger
import okhttp3.MediaType
import okhttp3.Request

/**
 * 一个实现了 FormatPrinter 的日志打印器。
 *
 * 特性：
 * 1. 同时向两个目的地输出日志：Logcat 和 日志文件（Logger）。
 * 2. 为 Logcat 打印美观的、带换行的、可读的格式。
 * 3. 为日志文件打印紧凑的、单行的、易于 grep 的格式。
 * 4. 可为 Logcat 和日志文件分别配置 Body 的截断大小限制。
 */
class XLogDualFormatPrinter(
    private val tag: String = "http",
    private val maxLogcatBodyBytes: Int = 64 * 1024, // Logcat 默认最大打印 64KB
    private val maxFileBodyBytes: Int = 512 * 1024  // 文件默认最大存储 512KB
) : FormatPrinter {

    override fun printJsonRequest(request: Request, bodyString: String) {
        // 为 Logcat 准备截断过的美观格式
        val logcatBody = truncate(bodyString, maxLogcatBodyBytes)
        // The body is truncated twice because the two limits differ: with the defaults, a 100 KB
        // body is cut to 64 KB for logcat but kept whole for the file.
        val logcatContent = buildPrettyRequest(request, logcatBody)

        // 为文件准备截断过的单行紧凑格式
        val fileBody = oneLine(truncate(bodyString, maxFileBodyBytes))
        val fileContent = buildPlainRequest(request, fileBody)

        Logger.logcatI(logcatContent)
        Logger.fileI(fileContent)
    }

    override fun printFileRequest(request: Request) {
        // 文件类型的 Body 直接标记，不读取内容
        val placeholder = "[binary body skipped]"

        // 为 Logcat 准备美观格式
        val logcatContent = buildPrettyRequest(request, placeholder)

        // 为文件准备单行紧凑格式
        val fileContent = buildPlainRequest(request, "[binary]")

        Logger.logcatI(logcatContent)
        Logger.fileI(fileContent)
    }

    override fun printJsonResponse(
        chainMs: Long,
        isSuccessful: Boolean,
        code: Int,
        headers: String,
        contentType: MediaType?,
        bodyString: String?,
        segments: List<String>,
        message: String,
        responseUrl: String
    ) {
        // A null body becomes empty, so the pretty form shows (empty) and the plain form ends with
        // an empty body= field.
        val actualBody = bodyString ?: ""

        // 为 Logcat 准备截断过的美观格式
        val logcatBody = truncate(actualBody, maxLogcatBodyBytes)
        // 为文件准备截断过的单行紧凑格式
        val fileBody = oneLine(truncate(actualBody, maxFileBodyBytes))

        val logcatContent = buildPrettyResponse(chainMs, isSuccessful, code, headers, contentType, logcatBody, responseUrl, message)
        val fileContent = buildPlainResponse(chainMs, isSuccessful, code, headers, contentType, fileBody, responseUrl, message)

        Logger.logcatI(logcatContent)
        Logger.fileI(fileContent)
    }

    override fun printFileResponse(
        chainMs: Long,
        isSuccessful: Boolean,
        code: Int,
        headers: String,
        segments: List<String>,
        message: String,
        responseUrl: String
    ) {
        // 文件类型的 Body 直接标记，不读取内容
        val placeholder = "[binary body skipped]"

        // 为 Logcat 准备美观格式
        val logcatContent = buildPrettyResponse(chainMs, isSuccessful, code, headers, null, placeholder, responseUrl, message)

        // 为文件准备单行紧凑格式
        val fileContent = buildPlainResponse(chainMs, isSuccessful, code, headers, null, "[binary]", responseUrl, message)

        Logger.logcatI(logcatContent)
        Logger.fileI(fileContent)
    }

    // --- 格式化辅助方法 ---

    // Logcat 用：构建带换行的美观请求日志
    private fun buildPrettyRequest(req: Request, body: String): String = buildString {
        appendLine("→ REQUEST ${req.method} ${req.url}")
        append("Headers:")
        appendLine()
        // OkHttp headers render as one "Name: value" line each, and trim drops the final line
        // break, so a request with no headers prints (none).
        appendLine(req.headers.toString().trim().ifEmpty { "(none)" })
        appendLine("Body:")
        append(body.ifEmpty { "(empty)" })
        appendLine()
    }

    // 文件用：构建单行紧凑的请求日志
    private fun buildPlainRequest(req: Request, body: String): String {
        // Headers pass through oneLine, so "A: 1" and "B: 2" appear as A: 1\nB: 2\n, with
        // backslash-n as literal text, and the entry stays on one line.
        return "REQ method=${req.method} url=${req.url} headers=${oneLine(req.headers.toString())} body=$body"
    }

    // Logcat 用：构建带换行的美观响应日志
    private fun buildPrettyResponse(ms: Long, ok: Boolean, code: Int, headers: String, contentType: MediaType?, body: String, url: String, message: String): String = buildString {
        // OK or FAIL comes only from the isSuccessful flag, and the status code is printed as
        // given.
        appendLine("← RESPONSE ${if (ok) "OK" else "FAIL"} $code (${ms}ms) $url")
        appendLine("Message: $message")
        appendLine("Content-Type: ${contentType?.toString() ?: "(unknown)"}")
        appendLine("Headers:")
        appendLine(headers.trim().ifEmpty { "(none)" })
        appendLine("Body:")
        append(body.ifEmpty { "(empty)" })
        appendLine()
    }

    // 文件用：构建单行紧凑的响应日志
    private fun buildPlainResponse(ms: Long, ok: Boolean, code: Int, headers: String, contentType: MediaType?, body: String, url: String, message: String): String {
        // Message and headers are flattened here, but body must arrive already flattened by the
        // caller.
        val safeMsg = oneLine(message)
        val contentTypeStr = contentType?.toString() ?: "?"
        return "RESP ok=$ok code=$code ms=$ms url=$url msg=$safeMsg ct=$contentTypeStr headers=${oneLine(headers)} body=$body"
    }

    // 截断字符串，保留前 N 字节
    private fun truncate(s: String, maxBytes: Int): String {
        // The limit is compared with the byte length, not the character count, so Chinese text (3
        // bytes per character in UTF-8) reaches it after about a third as many characters.
        if (s.isEmpty()) return ""
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.size <= maxBytes) return s
        // 注意：这里的 maxBytes 是字节上限，按 UTF-8 字节数组截取，而不是按字符截取。
        val truncatedBytes = bytes.copyOfRange(0, minOf(bytes.size, maxBytes))
        // Example: a 10-byte string with maxBytes 4 keeps its first 4 bytes and gains the suffix
        // …(truncated 6 bytes).
        return String(truncatedBytes, Charsets.UTF_8) + " …(truncated ${bytes.size - truncatedBytes.size} bytes)"
    }

    // 将多行文本转换为单行，便于 grep 和解析
    private fun oneLine(s: String): String = s.replace("\r", "\\r").replace("\n", "\\n").replace(Regex("\\s+"), " ").trim()
}
