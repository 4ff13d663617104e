/*
 * Suspend entry point that only calls the activity's startConnectStatePush and adds nothing.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendStartConnectStatePush() {
        startConnectStatePush()
}
