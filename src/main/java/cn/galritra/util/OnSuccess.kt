/*
 * Callback that receives a local path when an operation succeeds.
 */
package cn.galritra.util

interface OnSuccess {
    fun onSuccess(localPath: String)
}
