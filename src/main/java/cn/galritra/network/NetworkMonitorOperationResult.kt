/*
 * Reports whether a monitor operation succeeded, with an optional error code and message.
 */
package cn.galritra.network

data class NetworkMonitorOperationResult(
    val success: Boolean,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
