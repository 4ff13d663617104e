/*
 * Callback reporting the amount downloaded so far against a total.
 */
package cn.galritra.util

/**
 * 请求状态回调接口
 */
interface OnProgress {
    fun onProgress(downloaded: Long, total: Long)
}
