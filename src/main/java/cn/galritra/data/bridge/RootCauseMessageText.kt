package cn.galritra.data.bridge

/**
 * Yields null when the throwable carries no message.
 */
object RootCauseMessageText : (Throwable) -> String? {
    override fun invoke(it: Throwable): String? = it.message
}
