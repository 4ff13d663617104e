/*
 * Bundles a common part, a custom part and a server id.
 */
package cn.galritra.connect

data class UDPBroadcastData(
    val commonInfo: CommonInfo,
    val customInfo: CustomInfo,
    val serverId: String
)
