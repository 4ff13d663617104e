package cn.galritra.ui.activity

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 可调用引用：委托给 requestRecordAudioPermission(callback)，供 voiceAudioArbitrator 使用。
 *
 */
internal class RequestRecordAudioRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        RobotMainActivity::class.java,
        "requestRecordAudioPermission",
        "requestRecordAudioPermission(Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    (((Boolean) -> Unit)) -> Unit {
    /**
     * The receiver must be a RobotMainActivity. Any other object fails the cast with
     * ClassCastException when invoked.
     */
    override fun invoke(callback: (Boolean) -> Unit) {
        (receiver as RobotMainActivity).requestRecordAudioPermission(callback)
    }
}
