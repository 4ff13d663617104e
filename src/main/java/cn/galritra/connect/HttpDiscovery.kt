/*
 * Scans every host from startHost to endHost under subnetPrefix with an HTTP GET on port and path,
 * parses each successful reply, records its host in ObservedIpRegistry and publishes the list
 * through httpFlow. Both the periodic loop and refreshOnce go through refreshInternal, whose mutex
 * lets only one scan run at a time. A scan of the same prefix finishing less than two seconds
 * earlier makes the new request a no-op. A result is dropped if subnetPrefix changed while it was
 * being gathered.
 */
package cn.galritra.connect

import android.os.SystemClock
import cn.galritra.baseframe.util.Logger
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP discovery based on configured subnet prefix.
 * Scan hosts and read /api/settings/robot-name/info, then update flow.
 */
object HttpDiscovery {
    /**
     * Hard cap on permits, so concurrency above 32 is clamped down: the default 64 runs 32
     * requests at once.
     */
    private const val MAX_ACTIVE_REQUESTS = 32
    private const val RECENT_SCAN_DEDUP_MS = 2_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scanMutex = Mutex()

    /**
     * Replaced whole by each scan; consumers see the latest host list only.
     */
    private val _httpFlow = MutableStateFlow<List<CommonInfo>>(emptyList())
    val httpFlow: StateFlow<List<CommonInfo>> = _httpFlow.asStateFlow()

    @Volatile var subnetPrefix: String = "172.18.14"
    @Volatile var startHost: Int = 0
    @Volatile var endHost: Int = 254
    @Volatile var port: Int = 8090
    @Volatile var path: String = "/api/settings/robot-name/info"
    @Volatile var concurrency: Int = 64

    @Volatile var connectTimeoutMs: Long = 500
    @Volatile var readTimeoutMs: Long = 800
    @Volatile var callTimeoutMs: Long = 1200

    @Volatile private var periodicJob: Job? = null
    @Volatile private var lastCompletedPrefix: String? = null
    @Volatile private var lastCompletedAtMs: Long = 0L

    /**
     * Built once on first use, so timeout fields changed after the first scan do not reach the
     * client.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    @Synchronized
    fun startPeriodic(periodMs: Long = 10_000L) {
        // With @Synchronized, this check keeps concurrent callers from starting a second loop.
        if (periodicJob?.isActive == true) return
        periodicJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                refreshInternal(reason = "periodic")
                // The period counts from the end of a scan, so scans are spaced by scan time plus
                // periodMs.
                delay(periodMs)
            }
        }
    }

    suspend fun refreshOnce() {
        refreshInternal(reason = "manual")
    }

    private suspend fun refreshInternal(reason: String) {
        scanMutex.withLock {
            val currentPrefix = subnetPrefix
            val now = SystemClock.elapsedRealtime()
            // Example: same prefix, last completion 1500 ms ago, skip; at 2000 ms or later the
            // scan runs.
            if (lastCompletedPrefix == currentPrefix && now - lastCompletedAtMs < RECENT_SCAN_DEDUP_MS) {
                Logger.i("HttpDiscovery", "skip duplicated scan, reason=$reason, subnetPrefix=$currentPrefix")
                return
            }
            Logger.i("HttpDiscovery", "scan started, reason=$reason, subnetPrefix=$currentPrefix")
            try {
                val result = fetchFromHttp(currentPrefix)
                // The prefix is re-read here; a changed prefix means this result belongs to an old
                // subnet.
                if (subnetPrefix == currentPrefix) {
                    _httpFlow.value = result
                } else {
                    Logger.i("HttpDiscovery", "discard stale scan result, scanned=$currentPrefix, current=$subnetPrefix")
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the periodic job stops the loop instead of being logged
                // as a failure.
                throw e
            } catch (e: Exception) {
                if (subnetPrefix == currentPrefix) {
                    _httpFlow.value = emptyList()
                }
                Logger.e("HttpDiscovery", "scan failed, reason=$reason, subnetPrefix=$currentPrefix, error=${e.message}", e)
            } finally {
                // Stamped even after failure or cancellation, so a failed scan also suppresses
                // repeats for two seconds.
                lastCompletedPrefix = currentPrefix
                lastCompletedAtMs = SystemClock.elapsedRealtime()
            }
        }
    }

    private suspend fun fetchFromHttp(prefixSnapshot: String): List<CommonInfo> = coroutineScope {
        val results = Collections.synchronizedList(mutableListOf<CommonInfo>())
        // Example: concurrency 64 gives 32, 0 gives 1.
        val parallelism = concurrency.coerceIn(1, MAX_ACTIVE_REQUESTS)
        val semaphore = Semaphore(parallelism)

        // One coroutine per host, 255 for 0..254, but only parallelism of them hold a permit at
        // once.
        val jobs = (startHost..endHost).map { n ->
            async(Dispatchers.IO) {
                // Once the scope is cancelled, hosts not yet started are skipped.
                if (!isActive) return@async
                semaphore.withPermit {
                    try {
                        val host = "$prefixSnapshot.$n"
                        val url = "http://$host:$port$path"

                        val req = Request.Builder()
                            .url(url)
                            .get()
                            .header("Accept", "application/json")
                            .build()

                        // use closes the response; a non-2xx status or missing body drops this
                        // host.
                        client.newCall(req).execute().use { resp ->
                            if (!resp.isSuccessful) return@withPermit
                            val body = resp.body?.string() ?: return@withPermit
                            // A body the parser rejects yields null and adds nothing.
                            DiscoveryDataParser.parseHttp(body)?.let { ObservedIpRegistry.updateFromHttp(it.serverId, it.id, host); results.add(it) }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }

        // Results arrive in completion order, not host order, hence the synchronized list shared
        // across coroutines.
        jobs.awaitAll()
        results.toList()
    }
}
