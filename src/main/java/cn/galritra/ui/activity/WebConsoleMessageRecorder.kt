/*
 * Function object that hands each ConsoleMessage it gets to the activity's storeWebConsoleMessage.
 */
package cn.galritra.ui.activity

import android.webkit.ConsoleMessage

class WebConsoleMessageRecorder(
    private val activity: RobotMainActivity,
) : ((ConsoleMessage) -> Unit) {
    override fun invoke(message: ConsoleMessage) {
                activity.storeWebConsoleMessage(message)
    }
}
