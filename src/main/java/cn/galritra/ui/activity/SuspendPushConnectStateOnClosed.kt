/*
 * Suspend entry point that only calls the activity's pushConnectState and adds nothing.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendPushConnectStateOnClosed() {
        pushConnectState()
}
