/*
 * Immutable value holder of thirteen fields with generated equality and copy, and both pose fields
 * accept any object.
 */
package cn.galritra.connect

data class WeldInfo(
    val expandPose: Any,
    val host: String,
    val id: Int,
    val macAddress: String,
    val mounting: Int,
    val name: String,
    val pauseBack: Int,
    val retractPose: Any,
    val speedFraction: Int,
    val stayTime: Int,
    val supplierCode: String,
    val updateTime: String,
    val weldMachineType: String
)
