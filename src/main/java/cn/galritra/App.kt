/*
 * Application entry point that sets up logging, theming and shared helpers, then, in the main
 * process, hands network, UI-default and key-value storage setup to an Anchors startup project.
 * Crash capture and a once-a-minute memory ticker wait until after the first frame so they do not
 * slow launch. The ticker is a self-reposting Runnable on the main looper. Each tick samples
 * system memory, this app's PSS, the PSS of related and WebView-like processes, and the Java and
 * native heaps into one log line. Crash logs go to a public Downloads folder and are renamed by
 * type and time.
 */
package cn.galritra

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Choreographer
import cn.galritra.baseframe.base.MvvmHelper
import cn.galritra.baseframe.ext.getCurrentProcessName
import cn.galritra.baseframe.util.Logger
import cn.galritra.common.utils.AppUtil
import cn.galritra.config.NativeThemeConfig
import cn.galritra.data.AUBOConstants
import cn.galritra.data.AUBOSingle
import cn.galritra.util.AppStartupDiagnostics
import cn.galritra.util.FrontendLanguageSettings
import cn.galritra.util.LogHousekeeper
import com.effective.android.anchors.AnchorsManager
import com.effective.android.anchors.Project
import xcrash.XCrash
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val app = this
        FrontendLanguageSettings.applyAppLanguage(app)

        // The log directory and file prefix must be set before Logger.init below, which reads them
        // from AUBOSingle; the flag picks the common or custom pair.
        if (BuildConfig.IS_COMMON) {
            AUBOSingle.LOG_DIR = AUBOConstants.COMMON_LOG_DIR
            AUBOSingle.LOG_FILE_NAME_PRE = AUBOConstants.COMMON_LOG_FILE_NAME_PRE
        } else {
            AUBOSingle.LOG_DIR = AUBOConstants.CUSTOM_LOG_DIR
            AUBOSingle.LOG_FILE_NAME_PRE = AUBOConstants.CUSTOM_LOG_FILE_NAME_PRE
        }

        // --- critical startup initialization ---
        Logger.init(app, AUBOSingle.LOG_DIR, AUBOSingle.LOG_FILE_NAME_PRE)
        NativeThemeConfig.initialize(this)
        AppUtil.init(app)
        MvvmHelper.init(app, isDebug = false)

        // A null process name is treated as the main process, so main-process setup still runs
        // when the name cannot be resolved.
        val processName = getCurrentProcessName()
        if (processName == null || processName == packageName) {
            onMainProcessInit()
        } else {
            onOtherProcessInit(processName)
        }
        AUBOSingle.APP_VERSION_CODE = getVersionCode(app)

        // Crash capture and the memory ticker each wait for the first frame, while the log cleanup
        // between them is called directly in onCreate.
        runAfterFirstFrame { initXCrashPublicDownload() }
        LogHousekeeper.cleanOldAuboStudioLogs(app, 30, null)
        runAfterFirstFrame { startMemoryLogger() }
        Logger.i("AppStartup", "============================================================")
        Logger.i("AppStartup", "APP_START: App initialization completed. Startup successful.")
        Logger.i("AppStartup", "============================================================")
        AppStartupDiagnostics.log(this)

    }

    // ===== 首帧之后执行（一次性）=====
    private fun runAfterFirstFrame(task: () -> Unit) {
        // The frame callback fires once at the next frame, and the extra post to the main looper
        // runs the task after that frame's own work; nothing re-registers the callback, so each
        // task runs once.
        Choreographer.getInstance().postFrameCallback {
            // 再 post 一次，确保首帧 draw 完成
            Handler(Looper.getMainLooper()).post { task() }
        }
    }

    // ===== 定时器（每分钟打印一次）=====
    private var memPeriodMs = 60_000L
    private val memLogHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Reposts itself after every snapshot, forming a chain spaced by memPeriodMs; the snapshot
     * catches its own errors, so a failed tick still schedules the next one.
     */
    private val memLogRunnable = object : Runnable {
        override fun run() {
            logMemorySnapshot()
            memLogHandler.postDelayed(this, memPeriodMs)
        }
    }

    /**
     * Removing before posting keeps a single chain, so calling this twice still gives one tick per
     * 60000 ms, with the first tick right away.
     */
    private fun startMemoryLogger() {
        memLogHandler.removeCallbacks(memLogRunnable)
        memLogHandler.post(memLogRunnable)
        Logger.d("MemTicker", "Memory logger started, period=${memPeriodMs}ms")
    }

    private fun stopMemoryLogger() {
        memLogHandler.removeCallbacks(memLogRunnable)
        Logger.d("MemTicker", "Memory logger stopped")
    }

    // ===== 打印快照 =====
    @SuppressLint("UseKtx")
    private fun logMemorySnapshot() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager

            // —— 系统内存（含低内存信息）
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val usedBytes = mi.totalMem - mi.availMem
            // Share of device memory in use: a totalMem of 8 GiB and an availMem of 2 GiB give 6
            // GiB used and 75.0; a zero total yields 0.0 instead of dividing by zero.
            val usedPct = if (mi.totalMem > 0) (usedBytes * 100.0 / mi.totalMem) else 0.0

            // —— 当前进程 PSS（单位 KB，输出时换算为 MB）
            val myPid = Process.myPid()
            // totalPss is in KB, and -1 marks a missing entry; the log divides by 1024, so 153600
            // becomes 150 and -1 becomes 0.
            val pssMb = am.getProcessMemoryInfo(intArrayOf(myPid)).firstOrNull()?.totalPss ?: -1

            // ✅ 关联进程：
            // 1) 同包进程或其子进程（包名:xxx）
            // 2) 进程的 pkgList 包含本包
            // 3) WebView 提供方常驻进程（com.google.android.webview* / com.android.webview* / com.android.chrome / com.google.android.apps.chrome）
            val runningProcs = am.runningAppProcesses ?: emptyList<ActivityManager.RunningAppProcessInfo>()
            // A process counts as related if it is this package or one of its colon-suffixed
            // subprocesses, if its package list includes this package, or if its name starts with
            // a WebView or Chrome provider prefix; processes without a name are dropped.
            val related = runningProcs.filter { p ->
                val pname = p.processName ?: return@filter false
                val pkgList = p.pkgList?.toList() ?: emptyList()
                val isSame = pname == packageName || pname.startsWith("$packageName:")
                val pkgHit = pkgList.contains(packageName)
                val isWebViewHost = isWebViewProviderLike(pname)
                isSame || pkgHit || isWebViewHost
            }

            val pids = related.map { it.pid }.toIntArray()
            // Skips the system call when nothing matched; the result is read by index, in the same
            // order as pids.
            val pmiArr = if (pids.isNotEmpty()) am.getProcessMemoryInfo(pids) else emptyArray()

            var sumPss = 0
            var sumWebLikePss = 0
            val related_metrics = related.mapIndexed { idx, p ->
                val mi = pmiArr.getOrNull(idx)
                val pss = mi?.totalPss ?: -1
                // Integer division truncates, so 1535 KB becomes 1 MB; only non-negative values go
                // into the sums.
                val pssMbChild = if (pss >= 0) pss / 1024 else -1
                val nm = p.processName ?: "unknown"
                // Branches are tested in order and the first match wins; webview and
                // webviewProvider kinds also add to sumWebLikePss.
                val kind = when {
                    nm == packageName -> "main"
                    nm.startsWith("$packageName:") -> "sub"
                    isWebViewLikeProcess(nm) -> "webview"
                    isWebViewProviderLike(nm) -> "webviewProvider" // Chrome/WebView 常驻
                    else -> "rel"
                }
                if (pssMbChild >= 0) {
                    sumPss += pssMbChild
                    if (kind == "webview" || kind == "webviewProvider") sumWebLikePss += pssMbChild
                }
                "$kind:$nm pss=${pssMbChild}MB (dalvik=${(mi?.dalvikPss ?: -1) / 1024}MB, native=${(mi?.nativePss ?: -1) / 1024}MB, other=${(mi?.otherPss ?: -1) / 1024}MB)"
            }.joinToString(" | ")

            // —— Java 堆（与 limit 可用来看吃紧情况）
            val rt = Runtime.getRuntime()
            // Used Java heap is allocated minus free inside the currently reserved heap, shown
            // next to maxMemory, the heap limit.
            val javaUsedMb = ((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024).toInt()
            val javaMaxMb = (rt.maxMemory() / 1024 / 1024).toInt()

            // —— Native 堆（WebView/native 参考）
            val nativeHeapMb = (Debug.getNativeHeapAllocatedSize() / 1024 / 1024).toInt()

            val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

            Logger.i(
                "MemTicker",
                "[$ts] device used=${fmtMb(usedBytes)}/${fmtMb(mi.totalMem)} (" + "%.1f".format(Locale.US, usedPct) + "%), " + "avail=${fmtMb(mi.availMem)}, low=${mi.lowMemory}, threshold=${fmtMb(mi.threshold)}; " + "appPss=${pssMb / 1024}MB; relatedPss=${sumPss}MB; webviewLikePss=${sumWebLikePss}MB; " + "javaHeap=${javaUsedMb}MB/${javaMaxMb}MB; nativeHeap=${nativeHeapMb}MB; " + "procs=[$related_metrics]"
            )
        } catch (t: Throwable) {
            Logger.e("MemTicker", "logMemorySnapshot failed: ${t.message}")
        }
    }

    // ===== 辅助 =====
    private fun isWebViewLikeProcess(name: String): Boolean {
        val n = name.lowercase(Locale.US)
        return n.contains("sandboxed_process") || n.contains("webview") || n.contains("chrome")
    }

    private fun isWebViewProviderLike(name: String): Boolean {
        val n = name.lowercase(Locale.US)
        return n.startsWith("com.google.android.webview") || n.startsWith("com.android.webview") || n.startsWith("com.android.chrome") || n.startsWith("com.google.android.apps.chrome")
    }

    /**
     * Converts bytes to megabytes with one decimal and a dot separator, so 1572864 gives 1.5MB.
     */
    private fun fmtMb(bytes: Long): String = "%.1fMB".format(Locale.US, bytes / 1024f / 1024f)

    private fun initXCrashPublicDownload() {
        // Crash logs are written to the public Downloads folder, which is created only when it is
        // missing.
        val logDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "00RLogs/Crash"
        )
        if (!logDir.exists()) logDir.mkdirs()

        XCrash.init(
            this, XCrash.InitParameters().setLogDir(logDir.absolutePath)
                .setJavaCallback { logPath, _ -> renameLogFile(logPath, "java") }
                .setNativeCallback { logPath, _ -> renameLogFile(logPath, "native") })
    }

    /**
     * Renames a finished crash log to type_crash_yyyyMMdd_HHmmss.log in the same folder. A null
     * path does nothing, and if renameTo returns false the old name stays and an error is logged.
     */
    private fun renameLogFile(logPath: String?, type: String) {
        logPath ?: return
        val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val oldFile = File(logPath)
        val newFile = File(oldFile.parent, "${type}_crash_$time.log")

        if (oldFile.renameTo(newFile)) {
            Logger.d("XCrash", "Renamed log file: ${newFile.absolutePath}")
        } else {
            Logger.e("XCrash", "Failed to rename log file.")
        }
    }

    /**
     * All three init tasks are anchors and are added to the project with no dependencies between
     * them; AppTaskFactory builds each one from its ID string.
     */
    private fun onMainProcessInit() {
        //配置相关三方
        //关联启动
        AnchorsManager.getInstance().debuggable(false)
            .addAnchor(InitNetWork.TASK_ID, InitUtils.TASK_ID, InitComm.TASK_ID)
            .start(
                Project.Builder("app", AppTaskFactory())
                    .add(InitNetWork.TASK_ID)
                    .add(InitComm.TASK_ID)
                    .add(InitUtils.TASK_ID)
                    .build()
            )

    }

    private fun onOtherProcessInit(processName: String) {
    }

    /**
     * Returns the installed package's versionCode, or -1 if the package manager cannot find this
     * package.
     */
    fun getVersionCode(context: Context): Int {
        var versionCode = -1
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.versionCode
            } else {//用[deprecated]
                versionCode = packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

}
