/*
 * Holds compile-time string constants. The log prefix and directory come in common and custom
 * pairs, and AUBOSingle starts from the common pair.
 */
package cn.galritra.data

object AUBOConstants {
    const val ANDROID = "Android"
    const val AUBO_JsBridge = "auboJsBridge"
    const val EXTRA_ROBOT_IP = "extra_robot_ip"
    const val COMMON_LOG_FILE_NAME_PRE = "aubostudio"
    const val CUSTOM_LOG_FILE_NAME_PRE = "cobotstudio"
    const val COMMON_LOG_DIR = "AuboStudioLog"
    const val CUSTOM_LOG_DIR = "CobotStudioLog"

    const val COMMON_SERVER_INFO = "commonServerInfo"
}
