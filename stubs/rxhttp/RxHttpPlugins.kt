// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp

import okhttp3.OkHttpClient

/** Holds the OkHttpClient that every RxHttp request is sent with. */
object RxHttpPlugins {

    @Volatile
    private var okHttpClient: OkHttpClient? = null

    @JvmStatic
    fun init(client: OkHttpClient): RxHttpPlugins {
        okHttpClient = client
        return this
    }

    /** The client given to [init]; a default client until then. */
    @JvmStatic
    fun getOkHttpClient(): OkHttpClient =
        okHttpClient ?: synchronized(this) { okHttpClient ?: OkHttpClient().also { okHttpClient = it } }
}
