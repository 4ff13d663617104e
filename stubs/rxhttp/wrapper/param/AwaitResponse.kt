// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library. RxHttp generates toAwaitResponse from the app's response parser: like it,
// this one unwraps the app's envelope cn.galritra.data.repository.ApiResponse.
package rxhttp.wrapper.param

import cn.galritra.data.repository.ApiResponse
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import okhttp3.Response
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException
import java.lang.reflect.Type

/**
 * When awaited, sends the request and parses the body as `ApiResponse<T>`. The data comes back
 * when the envelope says success (`success` true or `code` 200); otherwise a [ParseException]
 * carries the envelope's message. A status outside 2xx throws [HttpStatusCodeException].
 */
inline fun <reified T> RxHttp.toAwaitResponse(): Await<T> = toAwaitResponse(object : TypeToken<T>() {}.type)

@PublishedApi
internal fun <T> RxHttp.toAwaitResponse(dataType: Type): Await<T> = object : Await<T> {
    override suspend fun await(): T = newCall().await { response -> parseApiResponse<T>(response, dataType) }
}

private fun <T> parseApiResponse(response: Response, dataType: Type): T {
    response.use {
        val body = it.body?.string().orEmpty()
        val envelopeType = TypeToken.getParameterized(ApiResponse::class.java, dataType).type
        val envelope: ApiResponse<T>? = try {
            RxHttp.gson.fromJson(body, envelopeType)
        } catch (e: JsonParseException) {
            if (!it.isSuccessful) throw HttpStatusCodeException("HTTP ${it.code}")
            throw ParseException("Not a JSON response from ${it.request.url}", e)
        }
        val message = envelope?.message?.takeIf { m -> m.isNotBlank() }
        if (!it.isSuccessful) {
            throw HttpStatusCodeException(message ?: "HTTP ${it.code}")
        }
        if (envelope == null) throw ParseException("Empty response from ${it.request.url}")
        if (!(envelope.success || envelope.code == 200)) throw ParseException(message)
        @Suppress("UNCHECKED_CAST")
        val data = (envelope.data as Any?) ?: if (dataType == String::class.java) "" else null
        return data as T ?: throw ParseException("No data in response from ${it.request.url}")
    }
}
