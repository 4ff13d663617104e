/*
 * Body sent by occupyByAdminPassword: the caller's IP, device name and password.
 */
package cn.galritra.data.repository

data class OccupiedPasswordData(
    val appIp: String,
    val deviceName: String,
    val password: String
)
