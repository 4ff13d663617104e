/*
 * Each update turns window and inset measurements into a Layout. The Layout holds the reported
 * keyboard state, the bottom padding for a target view, and how long remains before a pending hide
 * can be confirmed. The baseline height, the hide-candidate timestamp and the reported state
 * persist between calls until reset.
 */
package cn.galritra.util

/**
 * Tracks IME visibility from window geometry and insets.
 * Close decisions are debounced so a keyboard is only reported hidden after it stays hidden for a short delay.
 */
class LegacyImeLayoutTracker {

    data class Layout(
        val keyboardShowing: Boolean,
        val paddingBottom: Int,
        val closeCheckDelayMillis: Long = 0L
    )

    private var baselineHeight = 0
    private var closeCandidateSince: Long? = null
    private var keyboardShowing = false

    fun update(
        windowTop: Int,
        windowHeight: Int,
        stableWindowHeight: Int,
        visibleBottom: Int,
        targetBottom: Int,
        targetHeight: Int,
        minKeyboardHeight: Int,
        systemBarBottom: Int,
        imeBottom: Int,
        nowMillis: Long
    ): Layout {
        // A non-positive stable height falls back to the larger of the previous baseline and the
        // current height, so the baseline never shrinks in that case.
        val stableHeight = stableWindowHeight.takeIf { it > 0 } ?: maxOf(baselineHeight, windowHeight)
        baselineHeight = stableHeight

        val windowBottom = windowTop + stableHeight
        val coverage = (windowBottom - visibleBottom - systemBarBottom).coerceAtLeast(0)
        // Once the keyboard is shown, a tenth of minKeyboardHeight (at least 1) keeps it shown. To
        // appear, coverage must exceed the larger of minKeyboardHeight and a sixth of the height.
        // For example, a height of 2400 and a minimum of 300 give a threshold of 400.
        val threshold = if (keyboardShowing) {
            (minKeyboardHeight / 10).coerceAtLeast(1)
        } else {
            maxOf(minKeyboardHeight, baselineHeight / 6)
        }
        val effectiveShowing = imeBottom > 0 || coverage > threshold

        var delay = 0L
        if (effectiveShowing) {
            keyboardShowing = true
            closeCandidateSince = null
        } else if (keyboardShowing) {
            // The first hidden call starts the timer. Once 180 ms have passed, the hide is
            // reported; until then the remaining time is returned as the delay.
            val since = closeCandidateSince ?: nowMillis.also { closeCandidateSince = it }
            val remaining = CLOSE_CONFIRM_DELAY_MS - (nowMillis - since)
            if (remaining <= 0L) {
                keyboardShowing = false
                closeCandidateSince = null
            } else {
                delay = remaining
            }
        }

        // Padding uses only the current measurements, so it is already 0 while the reported state
        // may still say showing.
        val padding = if (!effectiveShowing) {
            0
        } else if (imeBottom > 0) {
            (targetBottom - minOf(visibleBottom, windowBottom - imeBottom)).coerceIn(0, targetHeight)
        } else {
            (targetBottom - visibleBottom).coerceIn(0, targetHeight)
        }

        return Layout(keyboardShowing, padding, delay)
    }

    fun reset(keepKeyboardVisible: Boolean = false) {
        baselineHeight = 0
        keyboardShowing = keepKeyboardVisible
        closeCandidateSince = null
    }

    companion object {
        private const val CLOSE_CONFIRM_DELAY_MS = 180L
    }
}
