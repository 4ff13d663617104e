/*
 * Turns discovery JSON from UDP broadcasts and HTTP status replies into CommonInfo values. Both
 * paths go through normalize, which rejects a missing id or serverId and fills any other absent
 * string with empty text.
 */
package cn.galritra.connect

import cn.galritra.data.repository.ApiResponse
import cn.galritra.util.GsonUtil
import com.google.gson.reflect.TypeToken

object DiscoveryDataParser {
    fun parseUdp(json: String): UDPBroadcastData {
        // Unlike parseHttp, a missing payload or commonInfo throws here rather than returning
        // null, and an absent customInfo or serverId gets a default.
        val raw = GsonUtil.getGsonInstance().fromJson(json, UDPBroadcastData::class.java) ?: throw IllegalArgumentException("Missing UDP payload")
        return UDPBroadcastData(
            commonInfo = normalize(raw.commonInfo),
            customInfo = raw.customInfo ?: CustomInfo(false),
            serverId = raw.serverId ?: "",
        )
    }

    fun parseHttp(json: String): CommonInfo? {
        return try {
            val type = object : TypeToken<ApiResponse<CommonInfo?>>() {}.type
            val response = GsonUtil.getGsonInstance().fromJson<ApiResponse<CommonInfo?>>(json, type)
            // A reply is accepted if success is set or code is 200. A missing id or serverId
            // throws inside normalize, which the catch below turns into null.
            if (response != null && (response.success || response.code == 200)) normalize(response.data) else null
        } catch (_: Exception) {
            null
        }
    }

    private fun normalize(raw: CommonInfo?): CommonInfo {
        val value = requireNotNull(raw) { "Missing commonInfo" }
        return value.copy(
            id = value.id ?: throw IllegalArgumentException("Missing commonInfo.id"),
            serverId = value.serverId ?: throw IllegalArgumentException("Missing commonInfo.serverId"),
            interfaceVersion = value.interfaceVersion ?: "",
            name = value.name ?: "",
            runStatus = value.runStatus ?: "",
            occupiedIp = value.occupiedIp ?: "",
            primaryHmiType = value.primaryHmiType ?: "",
            serverIp = value.serverIp ?: "",
            occupiedName = value.occupiedName ?: "",
        )
    }
}
