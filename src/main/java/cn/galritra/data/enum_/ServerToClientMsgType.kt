/*
 * Maps the message types the server sends to numeric codes 3001 to 3003.
 */
package cn.galritra.data.enum_

/**
 * 服务器向客户端发送的消息类型
 */
enum class ServerToClientMsgType(val code:Int) {

    //服务器发送给客户端的设备id
    SEND_CLIENT_ID(3001),

    //服务器发送给客户端的服务器id
    SEND_SERVER_ID(3002),

    //移动端长时间没有收到运动指令或心跳
    MOVE_MSG_TIMEOUT(3003)

    ;
}
