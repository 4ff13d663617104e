package cn.galritra.ui.activity

/**
 * 可调用引用：委托给 requestRecordAudioPermission(callback)，供 voiceAudioArbitrator 使用。
 *
 */
internal class RequestRecordAudioRef(private val receiver: Any?) :
    (((Boolean) -> Unit)) -> Unit {
    /**
     * The receiver must be a RobotMainActivity. Any other object fails the cast with
     * ClassCastException when invoked.
     */
    override fun invoke(callback: (Boolean) -> Unit) {
        (receiver as RobotMainActivity).requestRecordAudioPermission(callback)
    }
}
