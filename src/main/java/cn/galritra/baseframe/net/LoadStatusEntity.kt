package cn.galritra.baseframe.net

/**
 * The outcome of a failed request that has no onError of its own, sent through
 * BaseViewModel.loadingChange.showError.
 *
 * @param requestCode the code the request was started with
 * @param throwable what the request threw
 * @param loadingType the request's loading type
 */
data class LoadStatusEntity(
    val requestCode: String,
    val throwable: Throwable,
    val loadingType: Int
) {
    /** The failure's message, or the exception's class name when it has none. */
    val errorMessage: String
        get() = throwable.message ?: throwable.javaClass.simpleName
}
