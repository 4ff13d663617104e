/*
 * Sends script log lines to logcat and to a size-rotated file under the app's external files
 * directory, and can copy the logs to a shared folder on request. setupLog must run before print,
 * because print uses the lateinit logger. copyLogFileToRootAuboFolder checks storage access first.
 * If access is missing, it opens the system permission UI and returns without copying, so the
 * caller must invoke it again after the user grants access. The copy runs in the io block and the
 * toast in the main block.
 */
package cn.galritra.common.log

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.galritra.common.extensions.io
import cn.galritra.common.extensions.main
import cn.galritra.common.unit.FileUtil
import cn.galritra.common.utils.ToastUtil
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator
import java.io.File

object JsLogger {
    /**
     * Assigned only by setupLog; calling print before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logger: com.elvishew.xlog.Logger

    private const val TAG = "JsLogger"

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; once the file reaches this size, FileSizeBackupStrategy
     * backs it up and starts a new one.
     */
    private const val BACKUP_SIZE = (10 * 1024 * 1024).toLong()

    @JvmStatic
    fun setupLog(context: Context) {
        val androidPrinter = AndroidPrinter()

        val filePrinter = FilePrinter.Builder(getLogDirectory(context))
            .fileNameGenerator(ChangelessFileNameGenerator("aubo.js.log"))
            .backupStrategy(FileSizeBackupStrategy(BACKUP_SIZE))
            .logFlattener { _, _, message -> message }
            .build()

        logger = XLog.printers(filePrinter, androidPrinter).build()
    }

    @JvmStatic
    fun print(log: String) {
        logger.i(log)
    }


    private fun getLogDirectory(context: Context): String {
        return getExternalStoragePath(context) +
                File.separator +
                "log"
    }


    private fun getExternalStoragePath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // filesDir is used instead.
        var path = context.getExternalFilesDir(null)
        if (null == path) {
            path = context.filesDir
        }
        return path.absolutePath
    }

    @JvmStatic
    fun copyLogFileToRootAuboFolder(context: Activity) {
        //check permission
        if (!checkPermissionWriteExternalStorage(context)) {
            Logger.e(
                TAG,
                "copyLogFileToRootAuboFolder, copy failed, no permission to write external storage"
            )
            return
        }
        io {
            FileUtil.moveLogToAubo()
            main {
                ToastUtil.showToast("log已经复制到AUBO文件中")
            }
        }
    }

    private fun checkPermissionWriteExternalStorage(activity: Activity): Boolean {

        // From Android 11 (R), all-files access is checked through Environment instead of the
        // legacy write permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                activity.startActivityForResult(intent, 101)
                return false
            } else {
                return true
            }
        } else {
            val hasPermission =
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                Logger.d(
                    TAG,
                    "checkPermissionWriteExternalStorage, hasPermission == true"
                )
                return true
            }

            Logger.e(
                TAG,
                "checkPermissionWriteExternalStorage, hasPermission == false"
            )
            val requestPermission = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            // The request is asynchronous and its result arrives in the activity's callback under
            // code 1000, so false is returned either way.
            ActivityCompat.requestPermissions(activity, requestPermission, 1000)
            return false
        }

    }

}
