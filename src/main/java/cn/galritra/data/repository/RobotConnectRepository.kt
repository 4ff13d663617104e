/*
 * Builds RxHttp requests for the robot's HTTP API, each returned as an Await the caller must
 * await. The occupy-related calls turn their data class into a JSON string with a new Gson and
 * merge it into a JSON post body. The other calls use query or form parameters, and no state is
 * kept between calls.
 */
package cn.galritra.data.repository

import cn.galritra.connect.CommonInfo
import com.google.gson.Gson
import java.io.File
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toAwaitResponse

object RobotConnectRepository {

    /**
     * 获取 机器人当前的基本信息
     */
    fun getRobotInfo(): Await<CommonInfo> {
        return RxHttp.get("/api/settings/robot-name/info")
            .toAwaitResponse<CommonInfo>()
    }

    fun getLatestVersion(): Await<AppUpgradeInfoData> {
        // The fixed appId query parameter picks which app's latest release is asked for.
        return RxHttp.get("/api/distribution/latest")
            .add("appId", "cn.galritra")
            .setDomainToBaseUrlDownloadIfAbsent()
            .toAwaitResponse<AppUpgradeInfoData>()
    }

    /**
     * 抢占 结果
     */
    fun postOccupyControl(occupyData: OccupyData): Await<OccupyResultData> {
        // The object becomes a JSON string first, and addAll then merges its fields into the post
        // body.
        val strData = Gson().toJson(occupyData)
        return RxHttp.postJson("/api/robot/occupy")
            .addAll(strData)
            .toAwaitResponse<OccupyResultData>()
    }

    /**
     * Sends the same OccupyData shape as postOccupyControl but expects a bare Int back.
     */
    fun findOccupiedResult(occupyData: OccupyData): Await<Int> {
        val strData = Gson().toJson(occupyData)
        return RxHttp.postJson("/api/robot/find-occupied-result")
            .addAll(strData)
            .toAwaitResponse<Int>()
    }

    /**
     * Same serialize-then-addAll steps, with OccupiedPasswordData and a Boolean reply.
     */
    fun occupyByAdminPassword(occupiedPasswordData: OccupiedPasswordData): Await<Boolean> {
        val strData = Gson().toJson(occupiedPasswordData)
        return RxHttp.postJson("/api/robot/occupy-by-admin-password")
            .addAll(strData)
            .toAwaitResponse<Boolean>()
    }

    /**
     * Takes OccupyData like the other occupy calls and expects a Boolean reply.
     */
    fun cancelOccupiedRequest(occupyData: OccupyData): Await<Boolean> {
        val strData = Gson().toJson(occupyData)
        return RxHttp.postJson("/api/robot/cancel-occupied-request")
            .addAll(strData)
            .toAwaitResponse<Boolean>()
    }

    fun uploadToWs(file: File): Await<String> {
        // The multipart form always sends the folder log/webscope and the name app_log.zip,
        // whatever the given File is called.
        return RxHttp.postForm("/api/file/upload-to-ws")
            .add("aimFolder", "log/webscope")
            .add("fileName", "app_log.zip")
            .addFile("file", file)
            .toAwaitResponse<String>()
    }
}
