/*
 * A Compose row for one discovered device whose whole full-width column takes the tap. The ripple
 * comes from LocalIndication, and the click is handed to robotConnectClick together with the view
 * model, the device and the current Context.
 */
package cn.galritra.ui.widget

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.galritra.connect.DeviceInfoByUDP
import cn.galritra.util.MIN_DURATION
import cn.galritra.viewmodel.RobotSelectViewModel

/**
 * One robot of the list: its name and IP. A tap connects to it through [robotConnectClick], which
 * drops taps that follow the last accepted one within [MIN_DURATION] ms.
 */
@Composable
fun robotConnectItem(robotItem: DeviceInfoByUDP, robotSelectViewModel: RobotSelectViewModel) {
    // robotConnectClick is applied before padding, so the 16 dp padding lies inside the area that
    // takes the tap and shows the ripple. The interaction source is remembered so that it outlives
    // each recomposition of the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .robotConnectClick(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                minDuration = MIN_DURATION,
                robotSelectViewModel = robotSelectViewModel,
                robotItem = robotItem,
                context = LocalContext.current
            )
            .padding(16.dp)
    ) {
        Text(text = robotItem.name, style = MaterialTheme.typography.titleMedium)
        Text(text = robotItem.ip, style = MaterialTheme.typography.bodyMedium)
    }
}
