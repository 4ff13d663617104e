/*
 * Device identity sent to the occupy endpoints; uuid is empty unless the caller supplies one.
 */
package cn.galritra.data.repository

data class OccupyData(
    val appIp: String,
    val deviceName: String,
    val uuid: String = ""
)
