package cn.galritra.api

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's shared OkHttp setup.
 */
object NetHttpClient {

    /** Builder of the client RxHttp sends with; each build() makes a client with these timeouts. */
    val defaultOkHttpClient: OkHttpClient.Builder by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
    }
}
