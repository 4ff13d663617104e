/*
 * Renders one lazy-list row by reading the device at that index from the shared endDevices state.
 * It then hands the device and the view model to robotConnectItem.
 */
package cn.galritra.ui.widget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galritra.connect.DeviceInfoByUDP
import cn.galritra.viewmodel.RobotSelectViewModel

internal class RobotItemContent(
    private val robotSelectViewModel: RobotSelectViewModel,
    private val endDevices: MutableState<List<DeviceInfoByUDP>>,
) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be within the current list, or this lookup throws.
        val robotItem = endDevices.value[index]
        robotConnectItem(robotItem,robotSelectViewModel)
    }
}
