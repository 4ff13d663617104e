package cn.galritra.connect

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * interfaceVersion : string, 协议版本
 * name : string, 机器人型号名称
 */
@Parcelize
data class CommonInfo(
    val id: String = "",
    val interfaceVersion: String = "",
    val name: String = "",
    val runStatus: String = "",
    val status: Int = 0,
    val occupiedIp: String = "",
    val lastRobotIndex: Int = 0,
    val serverId: String = "",
    val primaryHmiType: String = "",
    var serverIp: String = "",
    val accessControl: Int = AccessControlType.CLOSE.code,
    // 占用者名称
    val occupiedName:String=""
) :
    Parcelable
