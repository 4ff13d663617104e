/*
 * Copies one log file from a fixed folder under external storage into a 00RLogs folder inside the
 * public Downloads directory. It reports the outcome only through Logger and a printed stack
 * trace, never through a return value or a thrown exception.
 */
package cn.galritra.util

import android.content.Context
import android.os.Environment
import cn.galritra.baseframe.util.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * 复制文件到公共下载目录
 * @param context 上下文
 * @param sourceFileName 源文件名（如 file.txt）
 * @param targetFileName 目标文件名（如 file.txt）
 */
 fun copyFile(context: Context, sourceFileName: String, targetFileName: String) {
    val sourceDir = "/Android/data/cn.galritra/apps/H5ED82A0B/doc/logs/"
    val targetDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .toString() + "/00RLogs/"
    val sourcePath = sourceDir + sourceFileName
    val targetPath = targetDir + targetFileName
    try {
        // sourcePath starts with a slash, but File(parent, child) still joins it onto the external
        // storage root rather than treating it as absolute.
        val sourceFile = File(Environment.getExternalStorageDirectory(), sourcePath)
        val targetFile = File(targetPath)

        // 确保目标目录存在
        targetFile.parentFile?.mkdirs()

        // use closes both streams even when copyTo throws. An existing target file is truncated
        // and overwritten.
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        }
        Logger.i("文件复制成功！")
    } catch (e: IOException) {
        e.printStackTrace()
        Logger.i("文件复制失败: ${e.message}")
    }
}
