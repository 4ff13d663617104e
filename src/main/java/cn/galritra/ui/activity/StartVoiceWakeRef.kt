package cn.galritra.ui.activity

/**
 * 可调用引用：委托给 startVoiceWakeListening()，供 voiceAudioArbitrator 使用。
 *
 */
internal class StartVoiceWakeRef(private val receiver: Any?) :
    () -> Unit {
    /**
     * The receiver is cast to RobotMainActivity on each call, so any other type throws here.
     */
    override fun invoke() {
        (receiver as RobotMainActivity).startVoiceWakeListening()
    }
}
