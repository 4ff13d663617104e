package cn.galritra.ui.activity

import cn.galritra.voicewake.VoiceAudioArbitrator

class RobotMainActivityInitWebShell2(
    private val arbitrator: VoiceAudioArbitrator,
) : ((Boolean) -> Unit) {
    /**
     * Same capture-flag forwarding as RobotMainActivityInitWeb2, for the web shell.
     */
    override fun invoke(active: Boolean) {
                        arbitrator.webAudioCaptureActive = active
    }
}
