// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.await
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** A request's result as a flow, optionally with progress reports. */
class CallFlow<T> internal constructor(
    private val block: suspend FlowCollector<T>.(progress: (suspend (Progress) -> Unit)?) -> Unit,
) : Flow<T> {

    /** The flow with [progress] called as the transfer goes on (from the transfer's thread). */
    fun onProgress(progress: suspend (Progress) -> Unit): Flow<T> = flow { block(progress) }.flowOn(Dispatchers.IO)

    override suspend fun collect(collector: FlowCollector<T>) {
        flow<T> { block(null) }.flowOn(Dispatchers.IO).collect(collector)
    }
}

/**
 * Downloads the response body to [destPath] and emits that path once the file is complete. With
 * [append], an existing partial file is continued with a Range request (written from the start
 * again when the server ignores the range).
 */
fun RxHttp.toDownloadFlow(destPath: String, append: Boolean = false): CallFlow<String> =
    CallFlow { progress -> download(this@toDownloadFlow, destPath, append, progress) }

private const val PROGRESS_INTERVAL_MS = 200L

/** Wall time of the transfer, in ms (a real clock, whatever the host does to the app's clocks). */
private fun nowMs(): Long = System.nanoTime() / 1_000_000

private suspend fun FlowCollector<String>.download(
    request: RxHttp,
    destPath: String,
    append: Boolean,
    progress: (suspend (Progress) -> Unit)?,
) {
    val file = File(destPath)
    val offset = if (append && file.isFile) file.length() else 0L
    if (offset > 0) request.addHeader("Range", "bytes=$offset-")
    val response = request.newCall().await { it }
    response.use { resp ->
        if (resp.code == 416 && offset > 0) {
            // Nothing left past what the file already holds.
            progress?.invoke(Progress(offset, offset, 0))
            emit(destPath)
            return
        }
        if (!resp.isSuccessful) {
            throw HttpStatusCodeException("HTTP ${resp.code}")
        }
        val body = resp.body ?: throw IOException("No body from ${resp.request.url}")
        val resume = offset > 0 && resp.code == 206
        val start = if (resume) offset else 0L
        val length = body.contentLength()
        val total = if (length >= 0) start + length else -1L
        file.parentFile?.mkdirs()
        var current = start
        var lastTime = nowMs()
        var lastBytes = current
        var speed = 0L
        FileOutputStream(file, resume).use { out ->
            body.byteStream().use { input ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    current += n
                    val now = nowMs()
                    if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                        speed = (current - lastBytes) * 1000 / (now - lastTime)
                        lastTime = now
                        lastBytes = current
                        progress?.invoke(Progress(current, total, speed))
                    }
                }
            }
        }
        val now = nowMs()
        if (now > lastTime) speed = (current - lastBytes) * 1000 / (now - lastTime)
        progress?.invoke(Progress(current, if (total >= 0) total else current, speed))
    }
    emit(destPath)
}
