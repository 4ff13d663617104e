/*
 * Picks log files from two folders under the public Download/00RLogs directory and packs them into
 * one zip in the app cache directory. pickLogFiles lists each folder recursively and keeps
 * readable regular files. The rule code only affects app logs, through a time window and a count
 * cap, while crash logs always keep the newest three. packToZip then writes the selection through
 * zipFiles, which names each entry by its path relative to its source folder using buildEntryName.
 * No state is kept between calls.
 */
package cn.galritra.util

import android.content.Context
import android.os.Environment
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 日志打包工具（Kotlin）
 *
 * 目标：
 * - 按规则选取日志：app log（最近 / 一天 / 一周 / 全部）+ 最近的 crash log
 * - 输出单个 zip
 *
 * 约定目录：
 * - app log：Download/00RLogs/<AUBOSingle.LOG_DIR>/
 * - crash log：Download/00RLogs/Crash/
 */
object LogPackUtil {

    /**
     * Any other integer is treated like All by pickAppLogFiles: no time filter and a cap of
     * MAX_APP_LOG_FILES.
     */
    object PackRuleCode {
        const val Recent = 1
        const val Day = 2
        const val Week = 3
        const val All = 4
    }

    // ======== 约束参数 ========
    //这个规则：为选择打包文件的提供筛选考量，比如最近打包，最近一天打包
    // 最近相关：最多保留最近 N 个 app 日志，crash 最多 N 个
    private const val RECENT_APP_LIMIT = 5
    /**
     * Cap for Day, Week, All and unknown codes; for example, All with 25 app logs keeps the newest
     * 10.
     */
    private const val MAX_APP_LOG_FILES = 10
    /**
     * Applied to crash logs whatever the rule code is.
     */
    private const val MAX_CRASH_FILES = 3

    private const val ROOT_REL = "00RLogs"
    private const val DIR_CRASH = "Crash"

    /**
     * 获取已选择打包的文件列表
     */
    fun pickLogFiles(
        packRuleCode: Int
    ): List<File> {
        val appDir = getDownloadSubDir(AUBOSingle.LOG_DIR)
        val crashDir = getDownloadSubDir(DIR_CRASH)

        val appSelected = pickAppLogFiles(appDir, packRuleCode)
        val crashSelected = pickCrashFiles(crashDir)

        // App logs come first, newest first, then crash logs, and zip entries are written in this
        // order.
        val selected = mutableListOf<File>()
        selected.addAll(appSelected)
        selected.addAll(crashSelected)

        return selected
    }

    /**
     * 打包成一个ZIP包文件
     */
    fun packToZip(
        context: Context,
        packRuleCode: Int,
    ): File? {
        val selected = pickLogFiles(packRuleCode)
        // Null is returned both when nothing was picked and when zipping fails, and no file is
        // created in the first case.
        if (selected.isEmpty()) return null

        // The timestamp keeps names distinct; older zips in the cache directory are left in place
        // here.
        val out = File(context.cacheDir, "app_log_${System.currentTimeMillis()}.zip")
        if (out.exists()) {
            out.delete()
        }

        return try {
            zipFiles(out, selected)
            out
        } catch (e: Throwable) {
            Logger.e("LogPackUtil packToZip error: ${e.message}")
            try {
                out.delete()
            } catch (_: Throwable) {
                // ignore
            }
            null
        }
    }

    // ========== internal ==========

    private fun getDownloadSubDir(subDir: String): File {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Only builds the path; a missing folder is later treated as empty.
        return File(base, "$ROOT_REL/$subDir")
    }

    private fun pickAppLogFiles(appDir: File, packRuleCode: Int): List<File> {
        val now = System.currentTimeMillis()
        // Listing is recursive, so logs in nested subfolders are candidates too.
        var files = listAllFilesSafely(appDir).filter { it.isFile && it.canRead() }
        if (files.isEmpty()) return emptyList()

        // 1) 时间过滤
        when (packRuleCode) {
            PackRuleCode.Day -> {
                // The window is 86,400,000 ms: a file modified 25 hours ago is dropped, while one
                // modified exactly 24 hours ago is kept because of >=.
                val byDay = now - 24L * 60 * 60 * 1000
                files = files.filter { it.lastModified() >= byDay }
            }
            PackRuleCode.Week -> {
                // The window is 604,800,000 ms, seven times the Day window.
                val byWeek = now - 7L * 24 * 60 * 60 * 1000
                files = files.filter { it.lastModified() >= byWeek }
            }
            else -> {
                // Recent / All 不在此处做时间过滤（Recent 做最近 N 个即可）
            }
        }

        // A window can empty the list, for example Day when the newest log is two days old.
        if (files.isEmpty()) return emptyList()

        // 2) 按修改时间倒序
        val sorted = files.sortedByDescending { it.lastModified() }

        // 3) 数量限制（Recent 仅取最近少量；其它策略取较多但仍限制上限）
        val limit = if (packRuleCode == PackRuleCode.Recent) RECENT_APP_LIMIT else MAX_APP_LOG_FILES
        // take returns fewer files when fewer exist.
        return sorted.take(limit)
    }

    private fun pickCrashFiles(crashDir: File): List<File> {
        val files = listAllFilesSafely(crashDir).filter { it.isFile && it.canRead() }
        if (files.isEmpty()) return emptyList()

        // crash 一律按“最近”看，取最近的 N 个
        return files.sortedByDescending { it.lastModified() }.take(MAX_CRASH_FILES)
    }

    /**
     * Any error while listing is logged and treated as an empty folder, so a failure in one folder
     * does not stop the other from being packed.
     */
    private fun listAllFilesSafely(dir: File): List<File> {
        return try {
            if (!dir.exists() || !dir.isDirectory) emptyList()
            else listAllFilesRecursive(dir)
        } catch (e: Throwable) {
            Logger.w("LogPackUtil list files failed: dir=${dir.absolutePath}, err=${e.message}")
            emptyList()
        }
    }

    private fun listAllFilesRecursive(dir: File): List<File> {
        val out = ArrayList<File>()
        // listFiles returns null on an I/O error or an unreadable folder; that folder is skipped.
        val children = dir.listFiles() ?: return out
        for (c in children) {
            if (c.isDirectory) out.addAll(listAllFilesRecursive(c))
            else out.add(c)
        }
        return out
    }

    private fun zipFiles(zipFile: File, files: List<File>) {
        // Recomputed here so entry names use the same roots as pickLogFiles.
        val appDir = getDownloadSubDir(AUBOSingle.LOG_DIR)
        val crashDir = getDownloadSubDir(DIR_CRASH)

        // use closes the stream even when an exception escapes to packToZip.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            val buf = ByteArray(1024 * 8)

            for (f in files) {
                val entryName = buildEntryName(f, appDir, crashDir)
                try {
                    zos.putNextEntry(ZipEntry(entryName))

                    BufferedInputStream(FileInputStream(f)).use { bis ->
                        while (true) {
                            // read returns -1 at end of stream, and n <= 0 ends the loop.
                            val n = bis.read(buf)
                            if (n <= 0) break
                            zos.write(buf, 0, n)
                        }
                    }
                    zos.closeEntry()
                } catch (e: Throwable) {
                    // 单文件失败不影响整体
                    Logger.w("zip skip file=${f.absolutePath}, err=${e.message}")
                    // After a per-file failure, the open entry is closed and the loop moves to the
                    // next file.
                    try {
                        zos.closeEntry()
                    } catch (_: Throwable) {
                    }
                }
            }
            zos.flush()
        }
    }

    /**
     * For an appDir named app, app/sub/a.log becomes the entry app/sub/a.log, a crash file becomes
     * Crash/c.txt, and any other file keeps only its bare name.
     */
    private fun buildEntryName(f: File, appDir: File, crashDir: File): String {
        // zip 内按所在日志目录名分组
        // 用相对路径拼接，不在 zip 内写绝对路径
        val p = f.absolutePath
        val appAbs = appDir.absolutePath
        val crashAbs = crashDir.absolutePath

        return when {
            p.startsWith(appAbs) -> {
                // Removing the prefix leaves a leading separator; trimming it keeps the entry name
                // relative.
                val rel = p.removePrefix(appAbs).trimStart(File.separatorChar)
                "${appDir.name}/$rel"
            }
            p.startsWith(crashAbs) -> {
                val rel = p.removePrefix(crashAbs).trimStart(File.separatorChar)
                "${crashDir.name}/$rel"
            }
            else -> f.name
        }
    }
}
