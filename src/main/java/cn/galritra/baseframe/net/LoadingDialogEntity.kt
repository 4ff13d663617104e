package cn.galritra.baseframe.net

/**
 * One show or hide of the loading UI for a request, sent through
 * BaseViewModel.loadingChange.loading.
 *
 * @param loadingType the request's loading type; [LoadingType.LOADING_NULL] requests send none
 * @param isShow true when the request starts, false when it ends
 * @param requestCode the code the request was started with
 */
data class LoadingDialogEntity(
    val loadingType: Int,
    val isShow: Boolean,
    val requestCode: String
)
