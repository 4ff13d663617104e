/*
 * Maps an integer index to its decimal string, returned as Any.
 */
package cn.galritra.ui.widget

internal object IndexLabel : (Int) -> Any {
    override fun invoke(index: Int): Any = index.toString()
}
