/*
 * Counts rapid taps in state that the caller owns and shares. A tap more than minDuration after
 * the stored time starts a new burst at count 1, and each tap inside that window adds one. The tap
 * that finds the count at 4 (the fifth) opens the dialog and resets the count.
 */
package cn.galritra.ui.widget

import android.os.SystemClock
import androidx.compose.runtime.MutableState

// Five clicks within minDuration of the first one open the control IP dialog.
class FastClickAction(
    private val minDuration: Long,
    private val lastClickTime: MutableState<Long>,
    private val clickCount: MutableState<Int>,
    private val showSetControlIpDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val currentTime = SystemClock.elapsedRealtime()
        val lastClickTimeValue = lastClickTime.value
        if (currentTime - lastClickTimeValue < minDuration) {
            if (clickCount.value >= 4) {
                showSetControlIpDialog.value = true
                // Restarting the window with the count at 0 means the next burst again needs five
                // taps.
                lastClickTime.value = currentTime
                clickCount.value = 0
            } else {
                clickCount.value = clickCount.value + 1
            }
        } else {
            lastClickTime.value = currentTime
            clickCount.value = 1
        }
    }
}
