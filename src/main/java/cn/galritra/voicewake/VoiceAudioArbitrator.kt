package cn.galritra.voicewake

/**
 * Decides whether wake-word listening runs: only while not released, the page is in the
 * foreground, voice wake is enabled and no web audio capture is active. Listening starts
 * only after the record-audio permission is granted.
 */
class VoiceAudioArbitrator(
    initialVoiceWakeEnabled: Boolean = false,
    private val requestRecordAudioPermission: (((Boolean) -> Unit) -> Unit),
    private val startVoiceWakeListening: () -> Unit,
    private val stopVoiceWakeListening: () -> Unit,
) {
    private var permissionRequesting = false
    private var released = false

    var pageInForeground = false
        set(value) {
            // Unchanged values skip reconcile, so repeated sets do not trigger extra stop or
            // permission calls.
            if (field == value) return
            field = value
            reconcile()
        }

    var webAudioCaptureActive = false
        set(value) {
            if (field == value) return
            field = value
            reconcile()
        }

    var voiceWakeEnabled = initialVoiceWakeEnabled
        set(value) {
            if (field == value) return
            field = value
            reconcile()
        }

    fun release() {
        // Release is one-way, and afterwards every reconcile only stops.
        if (released) return
        released = true
        stopVoiceWakeListening()
    }

    private fun reconcile() {
        if (!shouldListenForWakeWord()) {
            // This stop runs on each failing reconcile even when not listening, so it has to
            // tolerate repeated calls.
            stopVoiceWakeListening()
            return
        }
        // Only one permission request is outstanding at a time, and changes made while it is
        // pending are settled by the callback.
        if (permissionRequesting) return
        permissionRequesting = true
        requestRecordAudioPermission { granted ->
            permissionRequesting = false
            // State is checked again because it may have changed while the permission request was
            // pending.
            if (granted && shouldListenForWakeWord()) {
                startVoiceWakeListening()
            } else {
                stopVoiceWakeListening()
            }
        }
    }

    private fun shouldListenForWakeWord(): Boolean {
        return !released && pageInForeground && voiceWakeEnabled && !webAudioCaptureActive
    }
}
