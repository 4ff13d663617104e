package cn.galritra.baseframe.net

import kotlinx.coroutines.CoroutineScope

/**
 * The settings of one request started with rxHttpRequest.
 */
class HttpRequestDsl {

    /** The request itself; runs on the main thread in the view model's scope and may suspend. */
    var onRequest: suspend CoroutineScope.() -> Unit = {}

    /** Called on the main thread with what [onRequest] threw; without it the failure goes to showError. */
    var onError: ((Throwable) -> Unit)? = null

    /** One of [LoadingType]; a loading dialog unless set otherwise. */
    var loadingType: Int = LoadingType.LOADING_DIALOG

    /** Names the request in the loading and error events it sends. */
    var requestCode: String = ""
}
