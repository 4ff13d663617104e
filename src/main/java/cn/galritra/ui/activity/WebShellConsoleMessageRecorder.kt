package cn.galritra.ui.activity

import android.webkit.ConsoleMessage

class WebShellConsoleMessageRecorder(
    private val activity: RobotMainActivity,
) : ((ConsoleMessage) -> Unit) {
    /**
     * Same console storage as WebConsoleMessageRecorder, for the web shell.
     */
    override fun invoke(message: ConsoleMessage) {
                activity.storeWebConsoleMessage(message)
    }
}
