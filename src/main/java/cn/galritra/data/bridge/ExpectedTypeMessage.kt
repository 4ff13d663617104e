package cn.galritra.data.bridge

/**
 * Yields null when the throwable was built without a message.
 */
object ExpectedTypeMessage : (Throwable) -> String? {
    override fun invoke(it: Throwable): String? = it.message
}
