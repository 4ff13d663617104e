package cn.galritra.ui.activity

class RobotMainActivityInitWebShell1(
    private val activity: RobotMainActivity,
) : (((Boolean) -> Unit) -> Unit) {
    /**
     * Same permission forwarding as RobotMainActivityInitWeb1, for the web shell.
     */
    override fun invoke(callback: ((Boolean) -> Unit)) {
                activity.requestRecordAudioPermission(callback)
    }
}
