package cn.galritra.data.bridge

/**
 * Strips surrounding whitespace; an all-whitespace string becomes empty.
 */
object ExpectedTypeTrimmed : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
