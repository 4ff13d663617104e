package cn.galritra.common.unit

import android.os.Environment
import cn.galritra.common.extensions.getApplication
import cn.galritra.common.log.Logger
import java.io.File

/**
 * File helpers for the app's log files.
 */
object FileUtil {

    private const val TAG = "FileUtil"

    /** The folder at the root of shared storage that receives the logs. */
    private const val AUBO_DIR = "AUBO"

    /**
     * Copies the app's log files into the AUBO folder at the root of shared storage, replacing
     * older copies of the same name: the JavaScript log (app files/log) and the native log
     * (Logger.logFilePath). The originals stay, as their loggers keep writing them. Returns how
     * many files were copied.
     */
    @JvmStatic
    fun moveLogToAubo(): Int {
        val app = getApplication()
        val jsLogDir = File(app.getExternalFilesDir(null) ?: app.filesDir, "log")
        val nativeLogDir = File(Logger.logFilePath)
        val target = File(Environment.getExternalStorageDirectory(), AUBO_DIR)
        if (!target.exists() && !target.mkdirs()) {
            Logger.e(TAG, "moveLogToAubo: cannot create ${target.absolutePath}")
            return 0
        }
        var copied = 0
        for (dir in listOf(jsLogDir, nativeLogDir).distinct()) {
            dir.listFiles()?.filter { it.isFile }?.forEach { file ->
                try {
                    file.copyTo(File(target, file.name), overwrite = true)
                    copied++
                } catch (e: Exception) {
                    Logger.e(TAG, "moveLogToAubo: copy ${file.absolutePath} failed", e)
                }
            }
        }
        Logger.i(TAG, "moveLogToAubo: $copied files copied to ${target.absolutePath}")
        return copied
    }
}
