package cn.galritra

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import android.provider.Settings
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.util.Logger
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.util.LogHousekeeper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlin.random.Random

/**
 * J13-J16: files on the tablet, each from the page's bridge call on the main page of robot A: a
 * download with progress events, downloaded APKs, USB drives and the directory picker, log files,
 * the log upload to the robot's workspace, log housekeeping and crash logs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class FilesTest {
    /**
     * Every URL in this class goes to this address on port 8090, under the /files/ path of the
     * robot's file server.
     */
    private val robotIp = AppDriver.robotA
    /**
     * Used only by getFromRobot, to read files from the robot directly rather than through the
     * app.
     */
    private val http = OkHttpClient()

    /**
     * Both calls run before any page opens, so every file a test makes under external storage is
     * made after the storage layout is chosen.
     */
    @Before
    fun setUp() {
        AppDriver.endProcess()
        AppDriver.useDeviceStorageLayout()
    }

    /**
     * endProcess runs before reset here, the same order setUp uses before it picks the storage
     * layout.
     */
    @After
    fun tearDown() {
        AppDriver.endProcess()
        AppDriver.reset()
    }

    /**
     * The app's log folder 00RLogs, the APK search and the copy target all sit under this
     * directory in these tests.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * A blocking GET that fails the test with the HTTP code unless the answer is 2xx; use closes
     * the response after its bytes are read.
     */
    private fun getFromRobot(path: String): ByteArray =
        http.newCall(Request.Builder().url("http://$robotIp:8090/files/$path").build()).execute().use {
            assertTrue("GET /files/$path: ${it.code}", it.isSuccessful)
            it.body!!.bytes()
        }

    /**
     * The JSON the page sends with downloadFile: url points into the robot's downloads folder,
     * path names the target folder below external storage (the tests look in Download/RobotFiles),
     * and callbackName is the event name that statuses filters on. A caller may overwrite
     * outputName with another put, as the queue test does.
     */
    private fun downloadRequest(name: String, callbackName: String) = JSONObject()
        .put("url", "http://$robotIp:8090/files/downloads/$name")
        .put("path", "/Download/RobotFiles/")
        .put("httpMethod", "GET")
        .put("timestamp", "1700000000000")
        .put("outputName", name)
        .put("callbackName", callbackName)

    /** The DownloadStatus events named [callbackName] that the page got. */
    private fun statuses(page: RobotMainActivity, callbackName: String): List<JSONObject> =
        PageBridge.events(page, callbackName).map { it.getJSONObject("params") }

    /**
     * Runs the app for up to 30 s, following started services each round, until at least
     * [finished] ending statuses have come. In these tests 3 ends a download, 4 a failure on the
     * robot's side and 5 a refusal. It returns every status under the callback name, including
     * earlier downloads that used the same name.
     */
    private fun runDownload(page: RobotMainActivity, callbackName: String, finished: Int): List<JSONObject> {
        assertTrue(
            "no end of $callbackName: ${statuses(page, callbackName)}",
            AppDriver.runUntil(30000) {
                AppDriver.followStartedServices()
                statuses(page, callbackName).count { it.getInt("status") in 3..5 } >= finished
            }
        )
        return statuses(page, callbackName)
    }

    @Test
    fun downloadFileReportsProgressAndLandsWhereAsked() {
        // 3 MB of random bytes, so the transfer gives progress events and the byte comparison
        // proves the whole file arrived.
        val content = Random.nextBytes(3 * 1024 * 1024)
        AppDriver.putOnRobot("downloads", "tool.bin", content)
        val page = PageBridge.openMainPage("Robot A")

        PageBridge.send(page, "downloadFile", downloadRequest("tool.bin", "onToolDownload"))
        val first = runDownload(page, "onToolDownload", 1)
        val codes = first.map { it.getInt("status") }
        assertEquals(first.toString(), 1, codes.first())
        assertEquals(first.toString(), 3, codes.last())
        assertTrue("no progress event: $first", first.any { it.getInt("status") == 2 && it.getLong("download") > 0 })
        // The total is the full size, 3 * 1024 * 1024 = 3145728 bytes.
        assertEquals(content.size.toLong(), first.last().getLong("total"))
        assertEquals("tool.bin", first.last().getString("outputFileName"))
        // Where the request said: the foreground service's route (a robot on the LAN), as the
        // system downloader only writes to Download/00RLogs.
        val landed = File(Environment.getExternalStorageDirectory(), "Download/RobotFiles/tool.bin")
        assertArrayEquals(content, landed.readBytes())

        // The same name again lands beside the first under a new name.
        PageBridge.send(page, "downloadFile", downloadRequest("tool.bin", "onToolDownload"))
        // Both downloads share a callback name, so this waits for two ending statuses, and
        // drop(first.size) leaves only the second download's events.
        val second = runDownload(page, "onToolDownload", 2).drop(first.size)
        assertEquals(second.toString(), "tool_1.bin", second.last().getString("outputFileName"))
        assertArrayEquals(content, File(landed.parentFile, "tool_1.bin").readBytes())
        assertArrayEquals(content, landed.readBytes())
    }

    @Test
    fun refusedStorageAnswersDownloadStatus5AndUploadFailure() {
        val page = PageBridge.openMainPage("Robot A")
        // With these denied and allowPermissions set to false, storage stays unavailable for the
        // rest of this test.
        val storage = arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        shadowOf(AppDriver.app).denyPermissions(*storage)
        AppDriver.allowPermissions = false

        PageBridge.send(page, "downloadFile", downloadRequest("never.bin", "onNever"))
        assertTrue(AppDriver.runUntil(3000) { statuses(page, "onNever").isNotEmpty() })
        // Exactly one event, status 5, with no start (1) or progress (2) before it.
        assertEquals(listOf(5), statuses(page, "onNever").map { it.getInt("status") })

        val answer = PageBridge.call(page, "uploadLogToWorkspace", JSONObject().put("packRuleCode", 1))
        assertNotNull(answer)
        // A refused upload still answers, with status 0 and an empty fileId.
        assertEquals(0, answer!!.getJSONObject("params").getInt("status"))
        assertEquals("", answer.getJSONObject("params").getString("fileId"))
    }

    @Test
    fun downloadedApksAreListedAndOneInstallsThroughTheProvider() {
        val page = PageBridge.openMainPage("Robot A")
        // Without install permission, installDownloadedApk first sends the person to the
        // unknown-sources settings screen.
        shadowOf(page.packageManager).setCanRequestPackageInstalls(false)
        val apkA = File(downloads, "robot-tools.apk").apply { writeBytes(Random.nextBytes(4096)) }
        // A second APK in a subfolder and a text file: the expected names show that the list
        // reaches into subfolders and leaves out files that are not APKs.
        val apkB = File(downloads, "00RLogs/studio-2.apk").apply { parentFile!!.mkdirs(); writeBytes(Random.nextBytes(1000)) }
        File(downloads, "notes.txt").writeText("not an apk")

        val list = PageBridge.call(page, "getDownloadedApkList", JSONObject())!!.getJSONObject("params")
        val apks = list.getJSONArray("apks").objects().associateBy { it.getString("apkName") }
        assertEquals(setOf("robot-tools.apk", "studio-2.apk"), apks.keys)
        assertEquals(apkA.length(), apks.getValue("robot-tools.apk").getLong("fileSize"))
        assertEquals(apkB.absolutePath, apks.getValue("studio-2.apk").getString("filePath"))

        // No permission to install unknown apps yet: the app opens its settings screen, the person
        // allows it and comes back, and the installer opens.
        val answer = PageBridge.call(page, "installDownloadedApk", JSONObject().put("apkName", "robot-tools.apk"))!!
            .getJSONObject("params")
        assertTrue(answer.toString(), answer.getBoolean("needPermission"))
        AppDriver.run(200)
        // otherIntents records the intents the app started for other apps; the latest settings
        // intent is the one answered below.
        val settings = AppDriver.otherIntents.last { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(page.packageManager).setCanRequestPackageInstalls(true)
        // The screen comes back with RESULT_CANCELED, yet the installer opens, as install
        // permission is now granted.
        shadowOf(page).receiveResult(settings, Activity.RESULT_CANCELED, null)
        AppDriver.run(300)

        val install = AppDriver.otherIntents.last { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The URI's authority is the package name plus ".provider", and the read grant lets the
        // installer open it.
        assertEquals("${page.packageName}.provider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer reads the file through the app's provider.
        page.contentResolver.query(install.data!!, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("robot-tools.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apkA.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun installingAnApkThatIsNotThereAnswersItsError() {
        val page = PageBridge.openMainPage("Robot A")
        val missing = PageBridge.call(page, "installDownloadedApk", JSONObject().put("apkName", "missing.apk"))!!
            .getJSONObject("params")
        // A name with no file behind it answers success false, echoes apkName and gives the error
        // for a file that cannot be read.
        assertFalse(missing.getBoolean("success"))
        assertEquals("missing.apk", missing.getString("apkName"))
        assertEquals("未找到可读取的 APK", missing.getString("error"))
        // An existing file that is not an APK gets a different error text, and no install intent
        // is started in either case.
        val notApk = PageBridge.call(page, "installDownloadedApk", JSONObject().put("apkName", "notes.txt"))!!
            .getJSONObject("params")
        assertFalse(notApk.getBoolean("success"))
        assertEquals("apkName 不能为空", notApk.getString("error"))
        assertTrue(AppDriver.otherIntents.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun usbDrivesDirectoryPickerAndLogCopy() {
        val page = PageBridge.openMainPage("Robot A")
        val storage = shadowOf(page.getSystemService(StorageManager::class.java))
        val root = File(page.cacheDir, "storage").apply { mkdirs() }
        fun volume(id: String, description: String, uuid: String, state: String, removable: Boolean) =
            StorageVolumeBuilder(id, File(root, uuid).apply { mkdirs() }, description, Process.myUserHandle(), state)
                .setIsPrimary(false).setIsRemovable(removable).setFsUuid(uuid).build()
        // Four volumes: mounted and removable with a description, read-only and removable without
        // one, removable but unmounted, and mounted but not removable.
        storage.addStorageVolume(volume("public:8,1", "SanDisk", "1A2B-3C4D", Environment.MEDIA_MOUNTED, true))
        storage.addStorageVolume(volume("public:8,17", "", "5E6F-7A8B", Environment.MEDIA_MOUNTED_READ_ONLY, true))
        storage.addStorageVolume(volume("public:8,33", "Ejected", "9C0D-1E2F", Environment.MEDIA_UNMOUNTED, true))
        storage.addStorageVolume(volume("private:8,49", "SD card", "3A4B-5C6D", Environment.MEDIA_MOUNTED, false))

        val drives = PageBridge.call(page, "getUsbDriveList")!!.getJSONArray("params").objects()
        // Only the two mounted removable volumes are listed. The name is "Pad_" plus the
        // description, or plus the filesystem UUID when the description is empty.
        assertEquals(listOf("Pad_SanDisk", "Pad_5E6F-7A8B"), drives.map { it.getString("name") })
        assertEquals(File(root, "1A2B-3C4D").absolutePath, drives[0].getString("path"))
        // mounted_ro is the value of Environment.MEDIA_MOUNTED_READ_ONLY.
        assertEquals("mounted_ro", drives[1].getString("state"))

        // The page asks for a directory; the person picks one in the system's tree picker.
        val pickId = PageBridge.send(page, "pickDirectory")
        AppDriver.run(200)
        val picker = AppDriver.otherIntents.last { it.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        // A tree URI of the external storage documents provider; %3A is the encoded colon between
        // the volume and the folder.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ARobot")
        shadowOf(page).receiveResult(
            picker, Activity.RESULT_OK,
            Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
        val picked = answer(page, pickId).getJSONObject("params")
        assertTrue(picked.getBoolean("selected"))
        assertEquals(tree.toString(), picked.getString("treeUri"))

        // The page's own log file is copied to Download/00RLogs under the name it gives.
        val source = File(Environment.getExternalStorageDirectory(), "Android/data/cn.galritra/apps/H5ED82A0B/doc/logs/page.log")
        source.parentFile!!.mkdirs()
        source.writeText("page log line\n")
        PageBridge.send(page, "copyLogFile", JSONObject().put("sourceFileName", "page.log").put("targetFileName", "page-copy.log"))
        assertTrue(AppDriver.runUntil(2000) { PageBridge.events(page, "copyLogFile").isNotEmpty() })
        assertEquals("page log line\n", File(downloads, "00RLogs/page-copy.log").readText())
    }

    @Test
    fun directoryPickerBusyAndCancelledReachThePage() {
        val page = PageBridge.openMainPage("Robot A")
        // The first pick stays open until the picker returns, so the call after it is answered at
        // once with selected false and reason picker_busy.
        val firstId = PageBridge.send(page, "pickDirectory")
        val busy = PageBridge.call(page, "pickDirectory")!!.getJSONObject("params")
        assertFalse(busy.getBoolean("selected"))
        assertEquals("picker_busy", busy.getString("reason"))

        AppDriver.run(200)
        val picker = AppDriver.otherIntents.last { it.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        shadowOf(page).receiveResult(picker, Activity.RESULT_CANCELED, null)
        // The cancelled picker answers the first request, the one still open, with reason
        // cancelled.
        val cancelled = answer(page, firstId).getJSONObject("params")
        assertFalse(cancelled.getBoolean("selected"))
        assertEquals("cancelled", cancelled.getString("reason"))
    }

    @Test
    fun savedLogLinesAreUploadedToTheRobotWorkspace() {
        val page = PageBridge.openMainPage("Robot A")
        // A random number in the line proves that the file found holds this save and no earlier
        // one.
        val line = "page line ${Random.nextLong()}"
        PageBridge.send(page, "saveLog", JSONObject().put("logStr", line))
        val logDir = File(downloads, "00RLogs/AuboStudioLog")
        // Saved lines land in files whose names start with aubostudio in 00RLogs/AuboStudioLog;
        // writing is not immediate, hence the wait.
        assertTrue("no \"$line\" in $logDir", AppDriver.runUntil(5000) {
            logDir.listFiles().orEmpty().any { it.name.startsWith("aubostudio") && line in it.readText() }
        })

        // 15 s allows for packing the logs and sending the zip to the robot.
        val answer = PageBridge.call(page, "uploadLogToWorkspace", JSONObject().put("packRuleCode", 1), 15000)
        assertNotNull("no answer to uploadLogToWorkspace", answer)
        val data = answer!!.getJSONObject("params")
        assertEquals(data.toString(), 1, data.getInt("status"))
        // The fileId given back is 32 lowercase hex characters.
        assertTrue(data.toString(), data.getString("fileId").matches(Regex("[0-9a-f]{32}")))

        // The robot keeps the zip in its workspace folder log/webscope under the name app_log.zip.
        val entries = mutableMapOf<String, String>()
        // Reads the whole zip: nextEntry gives null after the last entry, and readBytes reads only
        // the current entry.
        ZipInputStream(ByteArrayInputStream(getFromRobot("log/webscope/app_log.zip"))).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
            }
        }
        // The zip holds only aubostudio logs and files from the Crash folder.
        assertTrue(entries.keys.toString(), entries.keys.all { it.startsWith("AuboStudioLog/aubostudio") || it.startsWith("Crash/") })
        assertTrue(entries.keys.toString(), entries.any { it.key.startsWith("AuboStudioLog/") && line in it.value })
    }

    @Test
    fun failuresOnTheRobotsSideReachThePage() {
        val page = PageBridge.openMainPage("Robot A")
        // A file the robot does not have.
        PageBridge.send(page, "downloadFile", downloadRequest("absent.bin", "onAbsent"))
        // A file the robot lacks ends with a single status 4, with no start event, and leaves no
        // file behind.
        val failed = runDownload(page, "onAbsent", 1)
        assertEquals(failed.toString(), listOf(4), failed.map { it.getInt("status") })
        assertEquals("absent.bin", failed[0].getString("outputFileName"))
        assertFalse(File(Environment.getExternalStorageDirectory(), "Download/RobotFiles/absent.bin").exists())

        // The robot's REST address stops answering (nothing listens on this one).
        Logger.i("FilesTest", "a line to pack")
        NetUrl.updateRobotBaseUrl("127.0.0.1")
        val answer = PageBridge.call(page, "uploadLogToWorkspace", JSONObject().put("packRuleCode", 4), 15000)
        assertNotNull("no answer to uploadLogToWorkspace", answer)
        assertEquals(0, answer!!.getJSONObject("params").getInt("status"))
        assertEquals("", answer.getJSONObject("params").getString("fileId"))
    }

    @Test
    fun housekeepingKeepsTheNewest30LogsAndACrashIsWrittenToTheCrashFolder() {
        val logDir = File(downloads, "00RLogs/AuboStudioLog").apply { mkdirs() }
        // File i is made (40 - i) days old, so file 1 is 39 days old and file 35 is 5 days old:
        // the higher the number, the newer the file.
        val day = 24L * 60 * 60 * 1000
        val made = (1..35).map { i ->
            File(logDir, "aubostudio_2024-01-%02d.log".format(i)).apply {
                writeText("day $i\n")
                setLastModified(System.currentTimeMillis() - (40 - i) * day)
            }
        }
        // Any aubostudio logs already in the folder count toward the 30 kept, so only the newest
        // 30 - others.size of the made files should stay. With none, files 6 to 35 stay.
        val others = logDir.listFiles()!!.filter { it.name.startsWith("aubostudio") && it !in made }
        // The person has given the app all-files access, so the housekeeper reads the log folder
        // itself (the host has no MediaStore for its other route; the device's user storage that
        // the all-files check looks up is made here).
        ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // It returns before cleaning ends, so the loop below checks every 20 ms for up to 3 s
        // until 30 or fewer logs remain.
        LogHousekeeper.cleanOldAuboStudioLogs(AppDriver.app, 30, null)
        val kept = made.takeLast(30 - others.size)
        // It cleans on a thread of its own.
        val deadline = System.currentTimeMillis() + 3000
        while (logDir.listFiles()!!.count { it.name.startsWith("aubostudio") } > 30 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(logDir.list()!!.sorted().toString(), 30, logDir.listFiles()!!.count { it.name.startsWith("aubostudio") })
        assertTrue(kept.all { it.exists() })
        assertTrue((made - kept.toSet()).none { it.exists() })

        // A crash on any thread is written to Download/00RLogs/Crash (xCrash, installed after the
        // first frame).
        forgetCrashHandler()
        AppDriver.startLauncher(500)
        val crash = Thread({ throw IllegalStateException("crash for the crash folder") }, "crashing")
        crash.start()
        crash.join()
        val crashDir = File(downloads, "00RLogs/Crash")
        // Exactly one java_crash_*.log file must hold the thrown message.
        val logs = crashDir.listFiles().orEmpty().filter { it.name.startsWith("java_crash_") && it.name.endsWith(".log") }
        assertEquals(crashDir.list()?.toList().toString(), 1, logs.size)
        assertTrue(logs[0].readText().contains("crash for the crash folder"))
    }

    /**
     * xCrash installs itself once per process: a new test's app (with its own storage) installs it
     * again, as a new process of the app does.
     */
    private fun forgetCrashHandler() {
        // Clears xCrash's static initialized flag and, if its handler is the default one, puts
        // back the handler it wrapped, so the next install does not wrap xCrash's own handler.
        xcrash.XCrash::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        if (handler != null && handler.javaClass.name == "xcrash.JavaCrashHandler") {
            val before = handler.javaClass.getDeclaredField("defaultHandler").apply { isAccessible = true }.get(handler)
            Thread.setDefaultUncaughtExceptionHandler(before as Thread.UncaughtExceptionHandler?)
        }
    }

    /** The app's answer to the page's request [id], running the app until it comes. */
    private fun answer(page: RobotMainActivity, id: String, ms: Long = 3000): JSONObject {
        // Polls the web view's RPC messages for one that is not a request and carries this id; if
        // none comes within [ms], it throws.
        var found: JSONObject? = null
        AppDriver.runUntil(ms) {
            found = PageBridge.rpcMessages(page.mWebView).firstOrNull { !it.optBoolean("request") && it.optString("id") == id }
            found != null
        }
        return found ?: error("no answer to $id")
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /** The device's media index, listing [rows] (name, DATE_MODIFIED in whole seconds) as the app's own files. */
    class MediaIndex : android.content.ContentProvider() {
        var rows = listOf<Pair<String, Long>>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            android.database.MatrixCursor(projection).apply {
                rows.forEachIndexed { i, (name, seconds) -> addRow(arrayOf<Any>(i + 1L, name, seconds)) }
            }
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 1
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun housekeepingCountsALogThatTheMediaIndexAlsoListsOnce() {
        val logDir = File(downloads, "00RLogs/AuboStudioLog").apply { mkdirs() }
        // Time of file i: (1700000000 + i * 86400) * 1000 + 123 ms, so i = 1 gives 1700086400123.
        // The index lists it as 1700086400, without the 123 ms, so the two routes give different
        // times for the same log.
        val second = 1_700_000_000L
        val made = (1..3).map { i ->
            File(logDir, "aubostudio_2024-02-0$i.log").apply {
                writeText("day $i\n")
                setLastModified((second + i * 86_400) * 1000 + 123)
            }
        }
        // The index lists the app's logs too, with their times in whole seconds.
        org.robolectric.Robolectric.buildContentProvider(MediaIndex::class.java).create("media").get().rows =
            made.map { it.name to it.lastModified() / 1000 }
        ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // keep equals the logs present, so nothing is over the limit if each log counts once. If
        // the index's copies were counted as more logs, 6 would exceed 3 and some would be
        // deleted.
        val keep = logDir.listFiles()!!.count { it.name.startsWith("aubostudio") }

        LogHousekeeper.cleanOldAuboStudioLogs(AppDriver.app, keep, null)
        val deadline = System.currentTimeMillis() + 3000
        // Housekeeping ends with a log line that holds maxKeep(keep) or kept=keep, which marks
        // when its thread has finished.
        fun done() = org.robolectric.shadows.ShadowLog.getLogsForTag("LogHousekeeper")
            .any { it.msg.contains("maxKeep($keep)") || it.msg.contains("kept=$keep,") }
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(done())
        // As many logs as it keeps: none is deleted.
        assertTrue(logDir.list()!!.sorted().toString(), made.all { it.exists() })
    }

    @Test
    fun aRepeatedAndACancelledDownloadQueuedBehindThreeRunningOnesDoNotRun() {
        // 5 MB each, served at 2 MB/s per the comment below, keeps the first downloads running
        // while the later ones queue.
        AppDriver.putOnRobot("downloads", "big.bin", Random.nextBytes(5 * 1024 * 1024))
        val page = PageBridge.openMainPage("Robot A")
        // sendRaw builds the request envelope itself, so the test picks the ids, sends one id
        // twice, and gives each request its own outputName and callback.
        fun send(vararg ids: String) = ids.forEach { id ->
            PageBridge.sendRaw(page, JSONObject().put("request", true).put("id", id).put("method", "downloadFile")
                .put("params", downloadRequest("big.bin", "on_$id").put("outputName", "$id.bin")).toString())
        }
        // Waits until each id has at least one status, meaning the download was taken up.
        fun started(vararg ids: String) = AppDriver.runUntil(10000) {
            AppDriver.followStartedServices()
            ids.all { statuses(page, "on_$it").isNotEmpty() }
        }
        // Three downloads (the robot serves 5 MB at 2 MB/s) take the download service's three threads.
        send("a")
        assertTrue(started("a"))
        send("b", "c")
        assertTrue(started("b", "c"))
        // Behind them queue the same request twice, and one that the page's host cancels.
        send("d", "d", "e")
        val service = cn.galritra.util.DownloadForegroundService::class.java.name
        // Waits until three starts of the download service are recorded before cancelling e.
        assertTrue(AppDriver.runUntil(5000) { shadowOf(AppDriver.app).allStartedServices.count { it.component?.className == service } == 3 })
        // e is cancelled by its request id while still queued.
        cn.galritra.util.DownloadManager.get().cancelDownload(page, "e")
        assertTrue(AppDriver.runUntil(30000) {
            AppDriver.followStartedServices()
            listOf("a", "b", "c", "d").all { id -> statuses(page, "on_$id").any { it.getInt("status") == 3 } }
        })
        val folder = File(Environment.getExternalStorageDirectory(), "Download/RobotFiles")
        // Gives any stray fifth file up to 3 s to appear; the result is ignored, as the assertion
        // below checks the folder.
        AppDriver.runUntil(3000) { AppDriver.followStartedServices(); folder.list()!!.size > 4 }
        // No second copy of d and no file for e.
        assertEquals(setOf("a.bin", "b.bin", "c.bin", "d.bin"), folder.list()!!.toSet())
    }

    @Test
    fun aDownloadCancelledMidwayLeavesNoPartOfItsFile() {
        AppDriver.putOnRobot("downloads", "big.bin", Random.nextBytes(5 * 1024 * 1024))
        val page = PageBridge.openMainPage("Robot A")
        val id = PageBridge.send(page, "downloadFile", downloadRequest("big.bin", "onBig"))
        val part = File(Environment.getExternalStorageDirectory(), "Download/RobotFiles/big.bin")
        // Waits until the download has written some bytes, so the cancel lands midway.
        assertTrue(AppDriver.runUntil(10000) { AppDriver.followStartedServices(); part.length() > 0 })

        cn.galritra.util.DownloadManager.get().cancelDownload(page, id)
        // The wait's result is ignored; the assertion below gives the leftover size if the file
        // remains.
        AppDriver.runUntil(5000) { AppDriver.followStartedServices(); !part.exists() }
        assertFalse("a part of the cancelled download stays: ${part.length()} bytes", part.exists())
    }

    @Test
    fun theDownloadServiceStopsWhenAStartBringsItNoTask() {
        // A restart by the system (no intent), and a start without a url.
        for (intent in listOf(null, Intent("cn.galritra.download.ACTION_START").putExtra("taskId", "t1"))) {
            // A fresh service instance for each case, so one stop does not carry into the next.
            val service = org.robolectric.Robolectric.buildService(cn.galritra.util.DownloadForegroundService::class.java).create().get()
            service.onStartCommand(intent, 0, 1)
            assertTrue("still running after $intent", shadowOf(service).isStoppedBySelf)
        }
    }
}
