/*
 * Function object that stops voice wake listening on the held activity.
 */
package cn.galritra.ui.activity

/**
 * 可调用引用：委托给 stopVoiceWakeListening()，供 voiceAudioArbitrator 使用。
 *
 */
internal class StopVoiceWakeRef(private val activity: RobotMainActivity) :
    () -> Unit {
    override fun invoke() {
        activity.stopVoiceWakeListening()
    }
}
