/*
 * Compose modifiers that make an element clickable with the Button role and filter clicks by
 * elapsed real time. clickableLimit drops clicks that come too soon after the last accepted one.
 * fastClick fires only on a fifth quick click. Each keeps its time, and for fastClick a count, in
 * remembered state, so filtering restarts when the element leaves composition.
 */
package cn.galritra.util

import android.os.SystemClock
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role

const val MIN_DURATION = 300L

fun Modifier.clickableLimit(minDuration: Long = MIN_DURATION, onClick: () -> Unit): Modifier =
    composed {
        // Delegates to the overload below with the ambient indication and a remembered interaction
        // source.
        clickableLimit(
            indication = LocalIndication.current,
            interactionSource = remember { MutableInteractionSource() },
            minDuration = minDuration,
            onClick = onClick
        )
    }

fun Modifier.clickableLimit(
    indication: Indication? = null,
    interactionSource: MutableInteractionSource = MutableInteractionSource(),
    minDuration: Long = MIN_DURATION,
    onClick: () -> Unit
): Modifier = composed {
    // Starting at 0 lets the first click through as long as elapsedRealtime already exceeds
    // minDuration.
    var lastClickTime by remember { mutableStateOf(0L) }
    clickable(
        indication = indication,
        interactionSource = interactionSource,
        role = Role.Button
    ) {
        // 防止连续快速点击，两次点击间隔不超过 minDuration 毫秒，直接 return
        val clickTime = SystemClock.elapsedRealtime()
        // With 300, clicks at 1000, 1300 and 1301 keep the first, drop the second (exactly 300)
        // and accept the third, because dropped clicks never move lastClickTime.
        if ((clickTime - lastClickTime) <= minDuration) return@clickable
        lastClickTime = clickTime
        onClick.invoke()
    }
}

const val MIN_DURATION_FAST_CLICK = 4000L

fun Modifier.fastClick(
    indication: Indication? = null,
    interactionSource: MutableInteractionSource = MutableInteractionSource(),
    minDuration: Long = MIN_DURATION_FAST_CLICK,
    onClick: () -> Unit
): Modifier = composed {
    var lastClickTime by remember { mutableStateOf(0L) }
    var clickCount by remember { mutableStateOf(0) }
    clickable(
        indication = indication,
        interactionSource = interactionSource,
        role = Role.Button
    ) {
        // 与上次记录时间间隔小于 minDuration 的点击累计次数，第 5 次点击时触发并重新计数
        val clickTime = SystemClock.elapsedRealtime()
        // lastClickTime moves only on a restart or a fire, so all five clicks must fall within
        // minDuration of the first. Clicks at 10000, 10500, 11000 and 11500 raise the count from 1
        // to 4, and 12000 fires and resets it.
        if ((clickTime - lastClickTime) < minDuration) {
            if (clickCount >= 4) {
                onClick.invoke()
                lastClickTime = clickTime
                clickCount = 0
            } else {
                clickCount += 1
            }
        } else {
            lastClickTime = clickTime
            clickCount = 1
        }
    }
}
