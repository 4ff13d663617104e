/*
 * Mutable holder for one device's fields: address, identifiers, name, status values and a miss
 * count.
 */
package cn.galritra.connect

class DeviceInfoByUDP(
    var ip: String = "",
    var id: String = "",
    var name: String = "",
    var status: Int = 0,
    var runStatus: String = "",
    var interfaceVersion: String = "",
    var serverId: String = "",
    var reqMiss: Int = 0
)
