/*
 * Suspend wrapper that returns the activity's delayTime as is, which may be null.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendCurrentDelayTime(): Long? {
        return delayTime
}
