/*
 * Debounces taps on any composable. A tap runs onClick only when more than minDuration
 * milliseconds of elapsed realtime have passed since the last accepted tap. The timestamp is
 * remembered at each call site, so every use keeps its own throttle.
 */
package cn.galritra.ui.widget

import android.os.SystemClock
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role

fun Modifier.clickableLimit(
    interactionSource: MutableInteractionSource,
    indication: Indication,
    minDuration: Long,
    onClick: () -> Unit
): Modifier = composed {
    val lastClickTime = remember { mutableStateOf(0L) }

    clickable (
        interactionSource = interactionSource,
        indication = indication,
        role = Role.Button,
        onClick = {
            val currentTime = SystemClock.elapsedRealtime()
            if (currentTime - lastClickTime.value > minDuration) {
                // Only accepted taps move the timestamp, so rejected taps don't extend the wait.
                lastClickTime.value = currentTime
                onClick()
            }
        }
    )
}
