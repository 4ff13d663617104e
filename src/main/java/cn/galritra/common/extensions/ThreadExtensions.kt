package cn.galritra.common.extensions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background threads for [io]; idle ones end after a minute. */
private val ioExecutor: ExecutorService by lazy { Executors.newCachedThreadPool() }

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs [block] on a background thread, for file and network work.
 */
fun io(block: () -> Unit) {
    ioExecutor.execute(block)
}

/**
 * Runs [block] on the main thread: at once when called there, otherwise posted to it.
 */
fun main(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}
