/*
 * Suspend entry point that only calls the activity's startConnections and adds nothing.
 */
package cn.galritra.ui.activity

internal suspend fun RobotMainActivity.suspendStartConnections() {
        startConnections()
}
