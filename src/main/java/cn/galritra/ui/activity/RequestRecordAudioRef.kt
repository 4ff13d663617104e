/*
 * Function object that takes a Boolean callback and asks the activity to request record-audio
 * permission, passing that callback straight through.
 */
package cn.galritra.ui.activity

/**
 * 可调用引用：委托给 requestRecordAudioPermission(callback)，供 voiceAudioArbitrator 使用。
 *
 */
internal class RequestRecordAudioRef(private val activity: RobotMainActivity) :
    (((Boolean) -> Unit)) -> Unit {
    override fun invoke(callback: (Boolean) -> Unit) {
        activity.requestRecordAudioPermission(callback)
    }
}
