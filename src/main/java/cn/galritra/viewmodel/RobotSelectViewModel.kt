/*
 * Keeps the UI state for choosing a robot and connecting to it: connection status, a failure flag,
 * the chosen name and IP, and the discovered device list. startFetchingRobotList runs a loop that
 * rereads DeviceManager every 2 seconds and publishes the mapped list through listData.
 * connectDevice stores the chosen address in AUBOSingle and NetUrl and then opens
 * RobotMainActivity, so network calls made from that activity use the new address.
 */
package cn.galritra.viewmodel

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.connect.DeviceInfoByUDP
import cn.galritra.connect.DeviceManager
import cn.galritra.data.AUBOSingle
import cn.galritra.ui.activity.RobotMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RobotSelectViewModel : BaseViewModel() {
    val TAG = "ToolSelectViewModel"
    /**
     * Starts at 1, and connectDevice sets it to 2; nothing in this class sets it back.
     */
    var connectStatus: Int by mutableIntStateOf(1)
    var whetherShowConnectFaile = mutableStateOf(false)
    var connectDeviceName by mutableStateOf("")
    var selectIP by mutableStateOf("")

    private val _listData = MutableStateFlow<List<DeviceInfoByUDP>>(emptyList())
    val listData: StateFlow<List<DeviceInfoByUDP>> = _listData.asStateFlow()

    fun getRobotList() {
        val list = fetchUpdatedDeviceList()
        _listData.value = list
    }

    // 将 DeviceManager 中发现的设备转换为列表数据
    private fun fetchUpdatedDeviceList(): List<DeviceInfoByUDP> {
        // A null address or null name becomes an empty string, so list entries never carry nulls.
        return DeviceManager.getDeviceWithIPs().map { DeviceInfoByUDP(it.first ?: "", it.second.commonInfo.id, it.second.commonInfo.name ?: "") }
    }


    /**
     * Reference to the running refresh loop, kept so that a later start can cancel it.
     */
    private var fetchingJob: Job? = null

    suspend fun startFetchingRobotList() {
        // One loop at a time on the IO dispatcher, refreshing listData every 2 seconds. It is a
        // child of the caller's coroutine, so it ends with the caller (the screen) or at the next
        // call.
        fetchingJob?.cancel()
        fetchingJob = CoroutineScope(currentCoroutineContext() + Dispatchers.IO).launch {
            while (isActive) {  // 检查协程是否处于活跃状态
                getRobotList()  // 更新设备列表
                delay(2000)  // 延迟2秒
            }
        }
    }

    fun connectDevice(wifiRouteIPAddress: String, context: Context){
        connectStatus = 2
        AUBOSingle.IPAddress = wifiRouteIPAddress

        //把动态 ip 更新到网络请求地址
        NetUrl.updateRobotBaseUrl(wifiRouteIPAddress)
        NetUrl.BASE_URL = "http://$wifiRouteIPAddress:${NetUrl.ROBOT_HTTP_PORT}"
        //跳转到机器人主页面
        val intent = Intent(context, RobotMainActivity::class.java)
        // Navigation happens right after the address is stored, so the main page starts with the
        // new base URL already set.
        context.startActivity(intent)
    }
}
