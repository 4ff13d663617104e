package cn.galritra.ui.activity

import android.webkit.ConsoleMessage

class RobotMainActivityInitWebShell3(
    private val activity: RobotMainActivity,
) : ((ConsoleMessage) -> Unit) {
    /**
     * Same console storage as RobotMainActivityInitWeb3, for the web shell.
     */
    override fun invoke(message: ConsoleMessage) {
                activity.storeWebConsoleMessage(message)
    }
}
