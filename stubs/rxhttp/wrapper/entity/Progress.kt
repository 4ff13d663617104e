// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp.wrapper.entity

/**
 * Download progress: bytes written so far, the whole size (-1 when the server does not tell) and
 * the current speed in bytes per second.
 */
class Progress(val currentSize: Long, val totalSize: Long, val speed: Long) {
    override fun toString(): String = "Progress(currentSize=$currentSize, totalSize=$totalSize, speed=$speed)"
}
