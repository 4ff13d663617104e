/*
 * Generic envelope pairing a payload with a success flag, numeric code and message.
 */
package cn.galritra.data.repository

data class ApiResponse<T>(
    var data: T,
    var success: Boolean = true,
    var code: Int = -1,
    var message: String = ""
)
