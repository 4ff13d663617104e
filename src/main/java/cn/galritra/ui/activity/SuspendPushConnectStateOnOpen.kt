/*
 * Suspend entry point that only runs pushConnectState on the receiving activity.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendPushConnectStateOnOpen() {
        pushConnectState()
}
