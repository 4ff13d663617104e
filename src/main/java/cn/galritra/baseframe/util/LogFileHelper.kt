/*
 * Chooses the folder for log files. It first tries a subfolder of the public Downloads folder and
 * checks that a file can be created there. If that fails, it uses the app's external files folder,
 * or the internal one when there is no external folder. The result of each public probe, including
 * a failure, is cached per folder path in a synchronized map, so the probe runs once until
 * clearCache. buildIndexedFile gives numbered names next to a base file.
 */
package cn.galritra.baseframe.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File

object LogFileHelper {
    private const val TAG = "LogFileHelper"
    private const val PERMISSION_TEST_FILE_NAME = ".permission_test"
    /**
     * A null value marks a failed probe, and containsKey is what tells it apart from a path not
     * yet probed.
     */
    private val downloadDirCache = mutableMapOf<String, File?>()

    @JvmStatic
    @Synchronized
    fun clearCache() {
        downloadDirCache.clear()
    }

    @JvmStatic
    @Synchronized
    fun getOrCreateLogDir(folderPath: String, context: Context): File {
        val cachedDir = if (downloadDirCache.containsKey(folderPath)) {
            downloadDirCache[folderPath]
        } else {
            createWritableDownloadDir(folderPath).also { downloadDirCache[folderPath] = it }
        }
        // The private fallback is not cached, so it is recreated on each call if it was deleted.
        return cachedDir ?: getPrivateLogDir(context, folderPath)
    }

    fun buildIndexedFile(baseFile: File, index: Int): File {
        // An index of zero or less returns the base file unchanged.
        if (index <= 0) return baseFile
        val name = baseFile.name
        val idx = name.lastIndexOf('.')
        // For "run.log" with index 3 the result is "run_3.log", while a name with no dot or a
        // leading dot gets "_3" appended.
        val indexedName = if (idx > 0) {
            val base = name.substring(0, idx)
            val ext = name.substring(idx)
            "${base}_$index$ext"
        } else {
            "${name}_$index"
        }
        return File(baseFile.parentFile, indexedName)
    }

    private fun createWritableDownloadDir(folderPath: String): File? {
        // Any exception thrown during the probe makes this return null, after a warning is logged.
        return runCatching {
            @Suppress("DEPRECATION")
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val dir = File(root, folderPath)
            if (!dir.exists()) dir.mkdirs()
            // Probe write access with a temporary file
            val testFile = File(dir, PERMISSION_TEST_FILE_NAME)
            if (testFile.exists()) testFile.delete()
            testFile.createNewFile()
            testFile.delete()
            dir
        }.onFailure { e ->
            Log.w(TAG, "公共日志目录不可用，后续回落到私有目录: $folderPath", e)
        }.getOrNull()
    }

    private fun getPrivateLogDir(context: Context, folderPath: String): File {
        // getExternalFilesDir returns null when shared storage is not available.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(root, folderPath)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
