/*
 * Answers WebView audio-capture permission requests on the UI thread. A request is granted at once
 * when RECORD_AUDIO is already held. Otherwise it is kept as the single pending request while the
 * Android permission is asked for. Capture turning on or off is reported through
 * onAudioCaptureStateChanged.
 */
package cn.galritra.voicewake

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat

/**
 * 处理 WebView 音频采集权限请求。
 */
internal class WebAudioPermissionDelegate(
  private val activity: Activity,
  private val requestRecordAudioPermission: (callback: (Boolean) -> Unit) -> Unit,
  private val onAudioCaptureStateChanged: (Boolean) -> Unit,
) {
  /**
   * At most one request is held here; a newer request denies the older one.
   */
  private var pendingAudioPermissionRequest: PermissionRequest? = null

  fun onPermissionRequest(request: PermissionRequest) {
    activity.runOnUiThread {
      // Only the audio-capture resource is kept, so any other requested resource is never granted;
      // a request without it is denied outright.
      val audioResources = request.getResources().filter {
        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
      }.toTypedArray()

      if (audioResources.isEmpty()) {
        request.deny()
        return@runOnUiThread
      }

      val hasAndroidPermission = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.RECORD_AUDIO,
      ) == PackageManager.PERMISSION_GRANTED

      if (hasAndroidPermission) {
        grantAudioCapture(request, audioResources)
        return@runOnUiThread
      }

      // Denies the earlier pending request so it is not left unanswered.
      pendingAudioPermissionRequest?.deny()
      pendingAudioPermissionRequest = request
      requestRecordAudioPermission { granted ->
        finishPermissionRequest(request, audioResources, granted)
      }
    }
  }

  fun onPermissionRequestCanceled(request: PermissionRequest) {
    activity.runOnUiThread {
      // Clears the request only if it is the pending one; the permission result that comes later
      // then fails the identity check in finishPermissionRequest and is ignored.
      if (pendingAudioPermissionRequest === request) {
        pendingAudioPermissionRequest = null
        onAudioCaptureStateChanged(false)
      }
    }
  }

  private fun finishPermissionRequest(
    request: PermissionRequest,
    audioResources: Array<String>,
    granted: Boolean,
  ) {
    activity.runOnUiThread {
      // Drops stale results for a request that was cancelled or replaced.
      if (pendingAudioPermissionRequest !== request) return@runOnUiThread

      pendingAudioPermissionRequest = null

      if (granted) {
        grantAudioCapture(request, audioResources)
      } else {
        onAudioCaptureStateChanged(false)
        request.deny()
      }
    }
  }

  private fun grantAudioCapture(request: PermissionRequest, audioResources: Array<String>) {
    // Capture is reported as on before the WebView receives the grant.
    onAudioCaptureStateChanged(true)
    request.grant(audioResources)
  }
}
