/*
 * Throttled tap handler for one robot entry. A tap more than minDuration milliseconds after the
 * last accepted one records the device's name and IP in the shared RobotSelectViewModel and then
 * asks it to connect to that IP. The time of the last accepted tap is remembered at each call
 * site, so every row throttles on its own.
 */
package cn.galritra.ui.widget

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import cn.galritra.connect.DeviceInfoByUDP
import cn.galritra.viewmodel.RobotSelectViewModel

fun Modifier.robotConnectClick(
    interactionSource: MutableInteractionSource,
    indication: Indication,
    minDuration: Long,
    robotSelectViewModel: RobotSelectViewModel,
    robotItem: DeviceInfoByUDP,
    context:Context
): Modifier = composed {
    val lastClickTime = remember { mutableStateOf(0L) }

    clickable (
        interactionSource = interactionSource,
        indication = indication,
        role = Role.Button,
        onClick = {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - lastClickTime.value > minDuration) {
                // Only accepted taps move the timestamp, so repeated taps during a connect attempt
                // are dropped rather than queued.
                lastClickTime.value = currentTime
                // The name and selected IP are stored before connectDevice is called.
                robotSelectViewModel.connectDeviceName = robotItem.name
                robotSelectViewModel.selectIP = robotItem.ip
                robotSelectViewModel.connectDevice(robotItem.ip,context)
            }
        }
    )
}
