package cn.galritra.data.bridge

/**
 * Returns null when the throwable has no cause.
 */
object ExpectedTypeCause : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
