package cn.galritra.baseframe.net

/**
 * How a request started with rxHttpRequest shows that it is running.
 */
object LoadingType {
    /** No loading UI. */
    const val LOADING_NULL = 0

    /** A modal loading dialog over the screen. */
    const val LOADING_DIALOG = 1
}
