/*
 * Function object that sends the held activity back to device search.
 */
package cn.galritra.ui.activity

/**
 * 返回搜索页动作。
 *
 */
internal class ReturnToSearchAction(private val activity: RobotMainActivity) : () -> Unit {
    override fun invoke() {
        activity.returnToSearchDevice()
    }
}
