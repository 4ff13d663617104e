package cn.galritra

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Drives the app under Robolectric as a person would: starts the launcher, lets the main looper
 * run, answers the permission dialogs, starts the activities the app starts and reads the screen.
 */
object AppDriver {
    /** The stand-in robots' addresses on the test LAN (scripts/lan.sh sets them). */
    val robotA: String get() = System.getenv("ROBOT_A_IP") ?: error("run on the test LAN (scripts/lan.sh)")
    val robotB: String get() = System.getenv("ROBOT_B_IP") ?: error("run on the test LAN (scripts/lan.sh)")
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()

    /** Started intents that open no activity of the app (system settings, pickers, ...). */
    val otherIntents = mutableListOf<Intent>()

    /** Whether a permission dialog is answered "allow" (true) or "deny" (false). */
    var allowPermissions = true

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the activity that the manifest declares as the launcher, and runs [ms] of clock time. */
    fun startLauncher(ms: Long = 3000): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        start(intent)
        return run(ms)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Whether the robot named [robotName] is heard now (its UDP announcements reach the app). */
    fun heard(robotName: String): Boolean =
        cn.galritra.connect.DeviceManager.devicesFlow.value.values.any { it.commonInfo.name == robotName }

    /** The activity on top that is not finishing. */
    val top: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()

    /**
     * Runs the main looper for [ms] of clock time in small steps, giving background threads real
     * time too; answers permission requests, starts started activities and ends finished ones.
     */
    fun run(ms: Long): Activity {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
            answerPermissions()
            followStartedActivities()
        }
        return top ?: error("no activity left")
    }

    /**
     * Answers a permission request as the system's dialog does: the dialog's result goes back to
     * the activity (dispatchActivityResult), which ends the request and calls
     * onRequestPermissionsResult, so a later request on the same screen is asked anew.
     */
    private fun answerPermissions() {
        for (c in controllers.toList()) {
            val a = c.get()
            val request = shadowOf(a).lastRequestedPermission ?: continue
            if (!answered.add(request)) continue
            val perms = request.requestedPermissions
            if (allowPermissions) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
            val result = IntArray(perms.size) {
                if (allowPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result)
            shadowOf(a).receiveResult(a.packageManager.buildRequestPermissionsIntent(perms), Activity.RESULT_OK, answer)
        }
    }

    private fun followStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val name = intent.component?.className
            if (name == null || runCatching { Class.forName(name) }.getOrNull()?.let { Activity::class.java.isAssignableFrom(it) } != true) {
                otherIntents += intent
                continue
            }
            start(intent)
        }
        for (c in controllers.toList()) {
            if (c.get().isFinishing && !c.get().isDestroyed) {
                c.pause().stop().destroy()
            }
        }
    }

    /** The texts a person sees on [activity]: shown text views and Compose texts, and the hints of empty fields. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText && v.text.isNullOrEmpty()) v.hint?.let { out += "[$it]" }
            else if (v is TextView && !v.text.isNullOrBlank()) out += v.text.toString()
            if (v is androidx.compose.ui.platform.ViewRootForTest) {
                v.measureAndLayoutForTest()
                v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { node ->
                    node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.forEach { out += it.text }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Ends a test: Robolectric gives each test a new Application in the same class loader, so the
     * state that App.onCreate sets once per process is cleared for the next test's App.
     */
    fun reset() {
        // Activities a test left running would be found by the next test's start.
        PageBridge.endActivities()
        cn.galritra.common.utils.AppUtil::class.java.getDeclaredField("sApp").apply { isAccessible = true }.set(null, null)
        controllers.clear()
        answered.clear()
        otherIntents.clear()
        allowPermissions = true
    }
}

/**
 * Records every script the app evaluates in a WebView (Robolectric's ShadowWebView keeps only the
 * last one), so a test reads all the answers and events the app sent to the page. A test class that
 * uses [PageBridge] lists it: `@Config(shadows = [RecordingWebViewShadow::class])`.
 */
@org.robolectric.annotation.Implements(android.webkit.WebView::class)
class RecordingWebViewShadow : org.robolectric.shadows.ShadowWebView() {
    val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    @org.robolectric.annotation.Implementation
    override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * The web page's side of the bridge `auboJsBridge` on RobotMainActivity. Under Robolectric no page
 * script runs, so a test calls the bridge's methods as the page does (from a thread of their own,
 * as a WebView calls a JavaScript interface) and reads what the app sends back to the WebView
 * (nativeToWebRpcBridge answers and events, nativeToWebWsBridge messages). Needs
 * [RecordingWebViewShadow].
 */
object PageBridge {
    private val ids = java.util.concurrent.atomic.AtomicInteger()

    /**
     * From the launcher to the main page of the robot whose card shows [robotName]: waits for the
     * card on the search screen and taps it once, as a person does (for a robot that is not
     * occupied), while the robot is heard: the tap takes the address it was last heard from.
     */
    fun openMainPage(robotName: String, ms: Long = 20000): cn.galritra.ui.activity.RobotMainActivity {
        // Robolectric empties the main looper's queue between tests, which drops the token refill
        // loop that JsBridgeManager starts once per process (in its init); start it again.
        cn.galritra.data.bridge.JsBridgeManager::class.java.getDeclaredMethod("startRefill")
            .apply { isAccessible = true }.invoke(cn.galritra.data.bridge.JsBridgeManager)
        AppDriver.startLauncher(1000)
        var tapped = false
        AppDriver.runUntil(ms) {
            val top = AppDriver.top
            if (!tapped && top is cn.galritra.ui.activity.SearchDeviceActivity) tapped = tapCard(top, robotName)
            top is cn.galritra.ui.activity.RobotMainActivity
        }
        (AppDriver.top as? cn.galritra.ui.activity.RobotMainActivity)?.let { return it }
        error("no main page for $robotName; on ${AppDriver.top?.javaClass?.simpleName}: ${AppDriver.top?.let { AppDriver.texts(it) }}")
    }

    private fun tapCard(search: Activity, robotName: String): Boolean {
        val list = search.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_amr_discover_robot)
            ?: return false
        for (i in 0 until list.childCount) {
            val card = list.getChildAt(i)
            val names = mutableListOf<String>()
            fun walk(v: View) {
                if (v is TextView) names += v.text.toString()
                if (v is ViewGroup) for (j in 0 until v.childCount) walk(v.getChildAt(j))
            }
            walk(card)
            if (robotName in names && AppDriver.heard(robotName)) {
                return card.findViewById<View>(R.id.lin_discover_robot_item).performClick()
            }
        }
        return false
    }

    /** The main page's WebView (a new one after reloadWebView). */
    fun webView(page: cn.galritra.ui.activity.RobotMainActivity): android.webkit.WebView = page.mWebView

    private fun scripts(webView: android.webkit.WebView): List<String> =
        org.robolectric.shadow.api.Shadow.extract<RecordingWebViewShadow>(webView).scripts.toList()

    private val rpcCall = Regex("""nativeToWebRpcBridge\(("(?:[^"\\]|\\.)*")\)""")
    private val wsCall = Regex("""nativeToWebWsBridge\((.*)\);\s*}\s*}\)\(\);\s*$""", RegexOption.DOT_MATCHES_ALL)

    /** Everything the app sent to the page's nativeToWebRpcBridge on [webView], oldest first. */
    fun rpcMessages(webView: android.webkit.WebView): List<org.json.JSONObject> =
        scripts(webView).mapNotNull { script ->
            rpcCall.find(script)?.let { org.json.JSONObject(org.json.JSONArray("[${it.groupValues[1]}]").getString(0)) }
        }

    /** The events (messages the app starts, request=true) named [method] that the page got. */
    fun events(page: cn.galritra.ui.activity.RobotMainActivity, method: String): List<org.json.JSONObject> =
        rpcMessages(webView(page)).filter { it.optBoolean("request") && it.optString("method") == method }

    /** The messages that reached the page's nativeToWebWsBridge, as the page's JavaScript sees them. */
    fun wsMessages(page: cn.galritra.ui.activity.RobotMainActivity): List<String> =
        scripts(webView(page)).mapNotNull { script ->
            wsCall.find(script)?.groupValues?.get(1)?.trim()?.let { literal ->
                if (literal.startsWith("\"")) org.json.JSONArray("[$literal]").getString(0) else literal
            }
        }

    /** The page calls auboJsBridge.[bridgeMethod]([argument]); returns when the call returns. */
    private fun callInterface(page: Any, bridgeMethod: String, argument: String) {
        var failure: Throwable? = null
        val t = Thread({
            try {
                page.javaClass.getMethod(bridgeMethod, String::class.java).invoke(page, argument)
            } catch (e: Throwable) {
                failure = e
            }
        }, "JavaBridge")
        t.start()
        while (t.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            t.join(10)
        }
        failure?.let { throw it }
    }

    /** The page sends a bridge request {request: true, id, method, params}; returns its id. */
    fun send(page: cn.galritra.ui.activity.RobotMainActivity, method: String, params: Any? = null): String {
        val id = "page-${ids.incrementAndGet()}"
        val request = org.json.JSONObject().put("request", true).put("id", id).put("method", method)
        if (params != null) request.put("params", params)
        sendRaw(page, request.toString())
        return id
    }

    /** The page calls auboJsBridge.webToNativeRpcBridge with [text] as it is. */
    fun sendRaw(page: cn.galritra.ui.activity.RobotMainActivity, text: String) {
        callInterface(page, "webToNativeRpcBridge", text)
    }

    /**
     * The page sends a bridge request and waits, running the app for up to [ms] of real time, for
     * the app's answer with the same id; returns the answer (null when none came).
     */
    fun call(
        page: cn.galritra.ui.activity.RobotMainActivity,
        method: String,
        params: Any? = null,
        ms: Long = 2000
    ): org.json.JSONObject? {
        val webView = webView(page)
        val id = send(page, method, params)
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            rpcMessages(webView).firstOrNull { !it.optBoolean("request") && it.optString("id") == id }?.let { return it }
            if (System.currentTimeMillis() > deadline || page.isDestroyed) return null
            AppDriver.run(50)
        }
    }

    /**
     * Ends the activities the test started (pause, stop, destroy) as the end of the app's process
     * would, so that a main page does not stay "running" with its connections into the next test.
     * Call in @After before AppDriver.reset().
     */
    @Suppress("UNCHECKED_CAST")
    fun endActivities() {
        val field = AppDriver::class.java.getDeclaredField("controllers").apply { isAccessible = true }
        for (c in (field.get(AppDriver) as List<ActivityController<out Activity>>).reversed()) {
            val a = c.get()
            if (a.isDestroyed) continue
            runCatching { c.pause() }
            runCatching { c.stop() }
            runCatching { c.destroy() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The Robolectric controller of a started [activity], to play the system's part on it (pause
     * and stop, resume, a configuration change).
     */
    @Suppress("UNCHECKED_CAST")
    fun controllerOf(activity: Activity): ActivityController<out Activity> {
        val field = AppDriver::class.java.getDeclaredField("controllers").apply { isAccessible = true }
        return (field.get(AppDriver) as List<ActivityController<out Activity>>).first { it.get() === activity }
    }

    /** The page sends [message] to the robot's backend through auboJsBridge.webToNativeWsBridge. */
    fun sendWs(page: cn.galritra.ui.activity.RobotMainActivity, message: String) {
        callInterface(page, "webToNativeWsBridge", message)
    }
}

/**
 * Runs the app (as [run] does) until [done] holds or [ms] of real time have passed; whether it held.
 * Real time, as the robots and servers of the test LAN answer in real time while the looper's clock
 * runs faster.
 */
fun AppDriver.runUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        run(50)
    }
    return true
}

/** A call to the stand-in robot at [ip]'s HTTP API (its test controls among them); the envelope's data. */
fun AppDriver.standIn(ip: String, method: String, path: String, body: String? = null): org.json.JSONObject {
    val c = java.net.URL("http://$ip:8090$path").openConnection() as java.net.HttpURLConnection
    c.requestMethod = method
    if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    return org.json.JSONObject(c.inputStream.reader().readText()).getJSONObject("data")
}

/** Puts [content] into robot A's workspace as [folder]/[name]; the robot serves it at /files/. */
fun AppDriver.putOnRobot(folder: String, name: String, content: ByteArray) {
    val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
        .addFormDataPart("aimFolder", folder)
        .addFormDataPart("fileName", name)
        .addFormDataPart("file", name, content.toRequestBody("application/octet-stream".toMediaType()))
        .build()
    okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("http://$robotA:8090/api/file/upload-to-ws").post(body).build())
        .execute().use { org.junit.Assert.assertTrue(it.body!!.string(), it.isSuccessful) }
}

/** The views of [type] shown on [activity] (popups included, as they sit in its content). */
fun <T : View> AppDriver.views(activity: Activity, type: Class<T>): List<T> {
    val out = mutableListOf<T>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (type.isInstance(v)) out += type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return out
}

/** The app's services the host runs, one instance per class as Android keeps them. */
private val runningServices =
    mutableMapOf<Class<*>, org.robolectric.android.controller.ServiceController<out android.app.Service>>()
private var serviceStartId = 0

/**
 * Runs the app's services that the app started (startService / startForegroundService), as Android
 * does: a service is created once and gets each start command; one that stopped itself, or that
 * belongs to an earlier test's app, is destroyed. Call it while running the app (in [runUntil]).
 */
fun AppDriver.followStartedServices() {
    for ((cls, c) in runningServices.toList()) {
        val service = c.get()
        if (service.application !== app || shadowOf(service).isStoppedBySelf) {
            runningServices.remove(cls)
            runCatching { c.destroy() }
        }
    }
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (cls == null || !android.app.Service::class.java.isAssignableFrom(cls)) continue
        @Suppress("UNCHECKED_CAST")
        val controller = runningServices.getOrPut(cls) {
            Robolectric.buildService(cls as Class<android.app.Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++serviceStartId)
    }
}

/**
 * Ends the test's app as the end of its process would: destroys the activities still open (their
 * onDestroy releases what they hold, such as RobotMainActivity's "running" flag that the next
 * launcher start reads) and forgets the app's once-per-process caches (the download manager with
 * its receiver on this app, FileProvider's paths under this test's storage). Call it before
 * [AppDriver.reset].
 */
fun AppDriver.endProcess() {
    repeat(20) {
        val open = top ?: return@repeat
        open.finish()
        runCatching { run(50) }
    }
    cn.galritra.util.DownloadManager::class.java.getDeclaredField("instance")
        .apply { isAccessible = true }.set(null, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** What reached the page's nativeToWebRtdeBridge ({topic, params}: RTDE streams, script events), oldest first. */
fun PageBridge.rtdeMessages(page: cn.galritra.ui.activity.RobotMainActivity): List<org.json.JSONObject> =
    org.robolectric.shadow.api.Shadow.extract<RecordingWebViewShadow>(webView(page)).scripts.toList().mapNotNull { script ->
        Regex("""nativeToWebRtdeBridge\(("(?:[^"\\]|\\.)*")\)""").find(script)
            ?.let { org.json.JSONObject(org.json.JSONArray("[${it.groupValues[1]}]").getString(0)) }
    }

/**
 * Lays the host's shared storage out as a device does. Robolectric keeps the public folders
 * (Download, ...) apart from the external storage root; here the root holds them, so paths the app
 * makes from the root (FileProvider's external-path, "<root>/Download/...") and from the public
 * folders meet. Call it at the start of a test, before the app uses its storage.
 */
fun AppDriver.useDeviceStorageLayout() {
    val publicFolders = android.os.Environment
        .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).parentFile!!
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(publicFolders.toPath())
}
