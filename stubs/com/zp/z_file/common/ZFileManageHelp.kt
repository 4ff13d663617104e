// Stand-in for ZFileManager (com.zp.z_file), which no registry here serves. It keeps only what this
// app calls; it is not the library: files are picked with the system document picker.
package com.zp.z_file.common

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import com.zp.z_file.content.ZFileBean
import com.zp.z_file.content.ZFileConfiguration

/** Opens the file picker with the current [ZFileConfiguration]. */
class ZFileManageHelp private constructor() {

    private var configuration = ZFileConfiguration()

    fun setConfiguration(configuration: ZFileConfiguration): ZFileManageHelp {
        this.configuration = configuration
        return this
    }

    /**
     * Shows the system document picker over [activity] and reports the picked files to [onResult]
     * (null when the user picked nothing).
     */
    internal fun start(activity: Activity, onResult: (List<ZFileBean>?) -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        val fragment = PickFragment()
        fragment.configuration = configuration
        fragment.onResult = onResult
        @Suppress("DEPRECATION")
        activity.fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }

    /** Headless fragment that starts the picker for any activity and takes its answer. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    class PickFragment : Fragment() {
        internal var configuration: ZFileConfiguration? = null
        internal var onResult: ((List<ZFileBean>?) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val config = configuration
            if (config == null || onResult == null) {
                // Recreated by the system without a caller to answer.
                remove()
                return
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (config.mimeTypes.size == 1) config.mimeTypes[0] else "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, config.mimeTypes)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.maxLength > 1)
            try {
                startActivityForResult(intent, REQUEST_CODE)
            } catch (e: Exception) {
                Log.e(TAG, "no document picker", e)
                finish(null)
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_CODE) return
            if (resultCode != Activity.RESULT_OK || data == null) {
                finish(null)
                return
            }
            val uris = ArrayList<Uri>()
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            } else {
                data.data?.let { uris.add(it) }
            }
            val max = configuration?.maxLength ?: uris.size
            finish(uris.take(max.coerceAtLeast(1)).map { describe(it) }.ifEmpty { null })
        }

        private fun describe(uri: Uri): ZFileBean {
            var name = uri.lastPathSegment ?: uri.toString()
            var size = -1L
            try {
                activity.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0 && !c.isNull(nameIndex)) name = c.getString(nameIndex)
                        if (sizeIndex >= 0 && !c.isNull(sizeIndex)) size = c.getLong(sizeIndex)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "cannot describe $uri", e)
            }
            // Unlike ZFileManager, whose own file browser gives an absolute file-system path in
            // filePath, this stub stores the picked document's content URI string there, so
            // reading it as a java.io.File path will fail. The name falls back to the URI's last
            // path segment, and the size stays -1 when the provider's query gives no display name
            // or size.
            return ZFileBean(fileName = name, isFile = true, filePath = uri.toString(), originaSize = size)
        }

        private fun finish(files: List<ZFileBean>?) {
            val callback = onResult
            onResult = null
            remove()
            callback?.invoke(files)
        }

        private fun remove() {
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "ZFileManageHelp"
        private const val REQUEST_CODE = 0x2F11
        private val INSTANCE = ZFileManageHelp()

        @JvmStatic
        fun getInstance(): ZFileManageHelp = INSTANCE
    }
}
