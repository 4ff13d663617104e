package cn.galritra.data.enum_

/**
 *客户端向服务器发送的消息类型
 */
enum class ClientToServerMsgType(val code:Int) {

    //app 版本
    APP_VERSION(5001),

    //    app发送 数据位 开始移动消息+时间校准
    TIME_VERIFY_START_MOVE_MSG(5002),

    /**
     * 移动心跳消息
     */
    MOVE_HEARTBEAT_MSG(5003);
}
