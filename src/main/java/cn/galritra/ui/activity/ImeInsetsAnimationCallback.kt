/*
 * Lets the activity recompute IME padding for one target view once a window-insets animation
 * finishes, not on each frame. DISPATCH_MODE_CONTINUE_ON_SUBTREE keeps insets dispatching on to
 * the child views.
 */
package cn.galritra.ui.activity

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * IME 动画结束后，按根视图当前的 insets 为目标视图重新应用 IME padding；
 * 动画过程中 insets 原样返回。
 */
class ImeInsetsAnimationCallback(
    private val target: View,
    private val activity: RobotMainActivity,
) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        super.onEnd(animation)
        // Reads the root insets at the end, so the padding matches the final state rather than any
        // in-between frame.
        val rootWindowInsets = ViewCompat.getRootWindowInsets(target)
        // Root insets are null while the view is detached, and the padding is then left unchanged.
        if (rootWindowInsets != null) {
            activity.applyImePadding(target, rootWindowInsets)
        }
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        running: List<WindowInsetsAnimationCompat>,
    ): WindowInsetsCompat {
        // Returning the insets unchanged makes no change per frame, so the padding jumps once at
        // onEnd.
        return insets
    }
}
