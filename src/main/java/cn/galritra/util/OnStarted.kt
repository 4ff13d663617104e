/*
 * Callback that receives a total as a Long at the start.
 */
package cn.galritra.util

interface OnStarted {
    fun onStarted(total: Long)
}
