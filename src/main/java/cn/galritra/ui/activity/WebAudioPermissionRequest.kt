/*
 * Function object that passes its Boolean callback straight to the activity's
 * requestRecordAudioPermission.
 */
package cn.galritra.ui.activity

class WebAudioPermissionRequest(
    private val activity: RobotMainActivity,
) : (((Boolean) -> Unit) -> Unit) {
    override fun invoke(callback: ((Boolean) -> Unit)) {
                activity.requestRecordAudioPermission(callback)
    }
}
