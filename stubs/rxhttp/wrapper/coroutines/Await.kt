// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp.wrapper.coroutines

/** A request that is sent, and its answer parsed, when [await] is called. */
interface Await<T> {
    suspend fun await(): T
}
