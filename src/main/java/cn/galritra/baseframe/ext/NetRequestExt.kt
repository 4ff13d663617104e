package cn.galritra.baseframe.ext

import androidx.lifecycle.viewModelScope
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.net.HttpRequestDsl
import cn.galritra.baseframe.net.LoadStatusEntity
import cn.galritra.baseframe.net.LoadingDialogEntity
import cn.galritra.baseframe.net.LoadingType
import cn.galritra.baseframe.util.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a request in the view model's scope on the main thread.
 *
 * Unless its loading type is [LoadingType.LOADING_NULL], loadingChange.loading shows the loading
 * UI while it runs. What onRequest throws goes to onError, or to loadingChange.showError when the
 * request has no onError. The request is cancelled with the view model.
 */
fun BaseViewModel.rxHttpRequest(requestDslClass: HttpRequestDsl.() -> Unit): Job {
    val dsl = HttpRequestDsl().apply(requestDslClass)
    return viewModelScope.launch {
        val showLoading = dsl.loadingType != LoadingType.LOADING_NULL
        if (showLoading) {
            loadingChange.loading.value = LoadingDialogEntity(dsl.loadingType, true, dsl.requestCode)
        }
        try {
            dsl.onRequest(this)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.e("rxHttpRequest", "request ${dsl.requestCode} failed: ${e.message}", e)
            val onError = dsl.onError
            if (onError != null) {
                onError(e)
            } else {
                loadingChange.showError.value = LoadStatusEntity(dsl.requestCode, e, dsl.loadingType)
            }
        } finally {
            if (showLoading) {
                loadingChange.loading.value = LoadingDialogEntity(dsl.loadingType, false, dsl.requestCode)
            }
        }
    }
}
