/*
 * Function object that copies each Boolean it gets into the arbitrator's webAudioCaptureActive
 * flag, so the latest call wins.
 */
package cn.galritra.ui.activity

import cn.galritra.voicewake.VoiceAudioArbitrator

class WebAudioCaptureStateForwarder(
    private val arbitrator: VoiceAudioArbitrator,
) : ((Boolean) -> Unit) {
    override fun invoke(active: Boolean) {
                        arbitrator.webAudioCaptureActive = active
    }
}
