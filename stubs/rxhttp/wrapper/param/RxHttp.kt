// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library. RxHttp's own RxHttp class is generated from the app's annotations: like
// that generated class, this one resolves relative paths against cn.galritra.api.NetUrl.
package rxhttp.wrapper.param

import cn.galritra.api.NetUrl
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rxhttp.RxHttpPlugins
import java.io.File
import java.io.IOException
import java.net.URLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One HTTP request under construction. Paths without a scheme are resolved against
 * [NetUrl.BASE_URL] when the request is sent (or against another domain chosen with a
 * setDomainTo... call). Nothing is sent until the request is awaited or collected.
 */
class RxHttp private constructor(
    private val method: String,
    private var url: String,
    private val bodyType: BodyType,
) {
    private enum class BodyType { NONE, FORM, JSON }

    /** Query parameters (no body) or form fields. */
    private val params = ArrayList<Pair<String, String?>>()
    private val jsonBody = JsonObject()
    private val files = ArrayList<Pair<String, File>>()
    private val headers = Headers.Builder()

    /** Adds a query parameter, a form field or a JSON field, as the request's kind says. */
    fun add(key: String, value: Any?): RxHttp {
        if (bodyType == BodyType.JSON) {
            jsonBody.add(key, gson.toJsonTree(value))
        } else {
            params.add(key to value?.toString())
        }
        return this
    }

    /** Adds every field of a JSON object given as text. */
    fun addAll(jsonObject: String): RxHttp {
        val obj = JsonParser.parseString(jsonObject).asJsonObject
        for ((key, value) in obj.entrySet()) {
            if (bodyType == BodyType.JSON) jsonBody.add(key, value) else params.add(key to value.asText())
        }
        return this
    }

    /** Adds a file part; the form is then sent as multipart/form-data. */
    fun addFile(key: String, file: File): RxHttp {
        files.add(key to file)
        return this
    }

    fun addHeader(key: String, value: String): RxHttp {
        headers.add(key, value)
        return this
    }

    /** Sends a relative path to [NetUrl.BASE_URL_DOWNLOAD] instead of the default domain. */
    fun setDomainToBaseUrlDownloadIfAbsent(): RxHttp {
        url = addDomainIfAbsent(url, NetUrl.BASE_URL_DOWNLOAD)
        return this
    }

    /** The full address the request goes to. */
    fun getUrl(): String = addDomainIfAbsent(url, NetUrl.BASE_URL)

    fun buildRequest(): Request {
        val builder = Request.Builder().headers(headers.build())
        val fullUrl = getUrl().toHttpUrl()
        when (bodyType) {
            BodyType.NONE -> {
                val withQuery = fullUrl.newBuilder()
                params.forEach { (k, v) -> withQuery.addQueryParameter(k, v) }
                builder.url(withQuery.build()).method(method, null)
            }
            BodyType.JSON -> builder.url(fullUrl).method(method, jsonBody.toString().toRequestBody(JSON_TYPE))
            BodyType.FORM -> builder.url(fullUrl).method(method, formBody())
        }
        return builder.build()
    }

    fun newCall(): Call = RxHttpPlugins.getOkHttpClient().newCall(buildRequest())

    private fun formBody(): RequestBody {
        if (files.isEmpty()) {
            val form = FormBody.Builder()
            params.forEach { (k, v) -> form.add(k, v ?: "") }
            return form.build()
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        params.forEach { (k, v) -> multipart.addFormDataPart(k, v ?: "") }
        files.forEach { (k, file) ->
            val type = (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream").toMediaType()
            multipart.addFormDataPart(k, file.name, file.asRequestBody(type))
        }
        return multipart.build()
    }

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @PublishedApi
        internal val gson = Gson()

        @JvmStatic
        fun get(url: String): RxHttp = RxHttp("GET", url, BodyType.NONE)

        @JvmStatic
        fun postJson(url: String): RxHttp = RxHttp("POST", url, BodyType.JSON)

        @JvmStatic
        fun postForm(url: String): RxHttp = RxHttp("POST", url, BodyType.FORM)

        private fun JsonElement.asText(): String? = when {
            isJsonNull -> null
            isJsonPrimitive -> asString
            else -> toString()
        }

        private fun addDomainIfAbsent(url: String, domain: String): String {
            if (url.startsWith("http://", true) || url.startsWith("https://", true)) return url
            require(domain.isNotBlank()) { "No base URL to send \"$url\" to" }
            return domain.trimEnd('/') + "/" + url.trimStart('/')
        }
    }
}

/**
 * Sends the call and hands the response to [handle] on OkHttp's thread (so the body is read off the
 * main thread); cancelling the coroutine cancels the call.
 */
@PublishedApi
internal suspend fun <R> Call.await(handle: (Response) -> R): R = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            val result = try {
                handle(response)
            } catch (t: Throwable) {
                response.close()
                cont.resumeWithException(t)
                return
            }
            cont.resume(result)
        }
    })
}
