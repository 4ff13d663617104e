package cn.galritra.ui.activity

class WebShellAudioPermissionRequest(
    private val activity: RobotMainActivity,
) : (((Boolean) -> Unit) -> Unit) {
    /**
     * Same permission forwarding as WebAudioPermissionRequest, for the web shell.
     */
    override fun invoke(callback: ((Boolean) -> Unit)) {
                activity.requestRecordAudioPermission(callback)
    }
}
