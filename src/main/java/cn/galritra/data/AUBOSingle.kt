/*
 * Shared mutable settings. The log prefix and directory default to the common constants and can be
 * reassigned.
 */
package cn.galritra.data

object AUBOSingle {
    var CONTROL_TIME_DIFFERENCE: Long = 0L
    var APP_VERSION_CODE: Int = 1
    var LOG_FILE_NAME_PRE: String = AUBOConstants.COMMON_LOG_FILE_NAME_PRE
    var LOG_DIR: String = AUBOConstants.COMMON_LOG_DIR
    var IPAddress = ""
}
