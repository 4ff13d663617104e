package cn.galritra.ui.widget

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.galritra.connect.DeviceInfoByUDP
import cn.galritra.connect.DeviceManager
import cn.galritra.viewmodel.RobotSelectViewModel

/**
 * The robots found on the network, one row each (see [robotConnectItem]); a tap on a row connects
 * to that robot. When first shown it starts the UDP discovery of [DeviceManager] and the view
 * model's polling of it, and the list follows the view model's list.
 */
@Composable
fun RobotSelect() {
    val robotSelectViewModel = remember { RobotSelectViewModel() }
    val endDevices = remember { mutableStateOf<List<DeviceInfoByUDP>>(emptyList()) }

    LaunchedEffect(Unit) {
        DeviceManager.onNetworkChanged(true)
        robotSelectViewModel.startFetchingRobotList()
        robotSelectViewModel.listData.collect { endDevices.value = it }
    }

    LazyColumn {
        items(count = endDevices.value.size, key = IndexLabel) { index ->
            with(RobotItemContent(robotSelectViewModel, endDevices)) { Item(index) }
        }
    }
}
