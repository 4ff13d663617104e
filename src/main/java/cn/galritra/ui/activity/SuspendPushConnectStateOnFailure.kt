/*
 * Suspend entry point that just forwards to the activity's pushConnectState, with no extra logic.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendPushConnectStateOnFailure() {
        pushConnectState()
}
