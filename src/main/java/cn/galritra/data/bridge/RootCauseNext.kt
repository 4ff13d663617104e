package cn.galritra.data.bridge

/**
 * Returns null at the end of the cause chain.
 */
object RootCauseNext : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
