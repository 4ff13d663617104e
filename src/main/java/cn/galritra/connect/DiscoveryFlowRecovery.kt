/*
 * Retries a failing discovery flow up to three times on ordinary exceptions. It reports each
 * 1-based attempt and waits 1, 2 then 4 seconds before resubscribing.
 */
package cn.galritra.connect

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen

fun <T> Flow<T>.retryDiscoveryFailures(
    onRetry: (Throwable, Long) -> Unit,
): Flow<T> = retryWhen { cause, attempt ->
    if (cause !is Exception || cause is CancellationException || attempt >= 3) {
        false
    } else {
        onRetry(cause, attempt + 1)
        delay(1000L shl attempt.toInt())
        true
    }
}
