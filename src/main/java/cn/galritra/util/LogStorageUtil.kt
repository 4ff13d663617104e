/*
 * Passes log messages to Logger.appendRawLog with the app log directory and file prefix from
 * AUBOSingle, and lets callers clear Logger's cached directory.
 */
package cn.galritra.util

import android.content.Context
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle

object LogStorageUtil {

    fun clearDownloadDirCache() {
        Logger.clearLogDirCache()
    }

    fun storeAuboStudioLog(context: Context, msg: String) {
        storeLog(context, AUBOSingle.LOG_DIR, AUBOSingle.LOG_FILE_NAME_PRE, msg)
    }

    fun storeFrontendLog(context: Context, msg: String) {
        // Uses the same directory and prefix as storeAuboStudioLog.
        storeLog(context, AUBOSingle.LOG_DIR, AUBOSingle.LOG_FILE_NAME_PRE, msg)
    }

    private fun storeLog(context: Context, typeDir: String, prefix: String, msg: String) {
        Logger.appendRawLog(context, typeDir, prefix, msg)
    }
}
