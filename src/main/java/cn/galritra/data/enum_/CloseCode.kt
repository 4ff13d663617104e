package cn.galritra.data.enum_

/**
 *error code
 *
 */
enum class CloseCode(val code: Int) {

    //    客户端连接个数超过上限
    EXCEEDS_LIMIT(4001),

    //    客户端长时间不发送 心跳数据
    NOT_RESPONDING(4002),


}
