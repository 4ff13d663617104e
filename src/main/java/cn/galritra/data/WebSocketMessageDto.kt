/*
 * Message with an integer type, an untyped payload, and a status that stays null unless given.
 */
package cn.galritra.data

data class WebSocketMessageDto(
    val type: Int,
    val data: Any,
    val status: Int? = null
)
