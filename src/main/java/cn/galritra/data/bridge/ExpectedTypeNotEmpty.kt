package cn.galritra.data.bridge

/**
 * Whitespace-only strings pass unless trimmed first.
 */
object ExpectedTypeNotEmpty : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotEmpty()
}
