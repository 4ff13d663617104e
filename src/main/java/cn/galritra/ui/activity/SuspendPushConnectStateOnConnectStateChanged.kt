/*
 * Suspend entry point whose whole body is one pushConnectState call on the activity.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendPushConnectStateOnConnectStateChanged() {
        pushConnectState()
}
