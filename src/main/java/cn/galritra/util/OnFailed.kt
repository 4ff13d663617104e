/*
 * Callback that receives an integer reason when something fails.
 */
package cn.galritra.util

interface OnFailed {
    fun onFailed(reason: Int)
}
