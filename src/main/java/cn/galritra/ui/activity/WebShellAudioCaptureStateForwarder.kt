package cn.galritra.ui.activity

import cn.galritra.voicewake.VoiceAudioArbitrator

class WebShellAudioCaptureStateForwarder(
    private val arbitrator: VoiceAudioArbitrator,
) : ((Boolean) -> Unit) {
    /**
     * Same capture-flag forwarding as WebAudioCaptureStateForwarder, for the web shell.
     */
    override fun invoke(active: Boolean) {
                        arbitrator.webAudioCaptureActive = active
    }
}
