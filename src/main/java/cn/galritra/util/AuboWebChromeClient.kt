package cn.galritra.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import cn.galritra.auboweb.WebChromeClient
import cn.galritra.baseframe.util.Logger
import cn.galritra.voicewake.WebAudioPermissionDelegate

/**
 * The main page's WebChromeClient: the page's microphone requests go through
 * [WebAudioPermissionDelegate], its console messages to [onConsoleMessage], and its file inputs open
 * the system file picker, whose result the activity hands back through [onActivityResult].
 */
class AuboWebChromeClient(
    private val activity: Activity,
    requestRecordAudioPermission: ((Boolean) -> Unit) -> Unit,
    onAudioCaptureStateChanged: (Boolean) -> Unit,
    private val onConsoleMessage: (ConsoleMessage) -> Unit,
) : WebChromeClient() {

    private val audioPermissionDelegate = WebAudioPermissionDelegate(
        activity,
        requestRecordAudioPermission,
        onAudioCaptureStateChanged
    )

    /** The page's pending file input; answered exactly once, by a result or a cancel. */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null

    override fun onPermissionRequest(request: PermissionRequest) {
        audioPermissionDelegate.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        audioPermissionDelegate.onPermissionRequestCanceled(request)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        onConsoleMessage.invoke(consoleMessage)
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A new file input replaces an unanswered one, which gets an empty answer.
        cancelPendingFileChooser()
        pendingFileChooser = filePathCallback
        val intent = runCatching { fileChooserParams.createIntent() }.getOrNull()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        return try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.e(TAG, "no file picker", e)
            pendingFileChooser = null
            false
        }
    }

    /** Answers the pending file input with the picked files (null when cancelled). */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_FILE_CHOOSER) return
        val callback = pendingFileChooser ?: return
        pendingFileChooser = null
        val clipData = data?.clipData
        val uris = if (resultCode == Activity.RESULT_OK && clipData != null && clipData.itemCount > 0) {
            Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        } else {
            FileChooserParams.parseResult(resultCode, data)
        }
        callback.onReceiveValue(uris)
    }

    /** Gives the pending file input an empty answer, so the page can open another one. */
    fun cancelPendingFileChooser() {
        pendingFileChooser?.onReceiveValue(null)
        pendingFileChooser = null
    }

    private companion object {
        const val TAG = "AuboWebChromeClient"
        const val REQUEST_FILE_CHOOSER = 1001
    }
}
