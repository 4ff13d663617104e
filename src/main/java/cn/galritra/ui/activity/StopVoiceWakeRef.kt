package cn.galritra.ui.activity

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 可调用引用：委托给 stopVoiceWakeListening()，供 voiceAudioArbitrator 使用。
 *
 */
internal class StopVoiceWakeRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        RobotMainActivity::class.java,
        "stopVoiceWakeListening",
        "stopVoiceWakeListening()V",
        0,
    ),
    () -> Unit {
    /**
     * The receiver is cast to RobotMainActivity on each call, so any other type throws here.
     */
    override fun invoke() {
        (receiver as RobotMainActivity).stopVoiceWakeListening()
    }
}
