/*
 * Lets the user type or pick a robot IPv4 address, checks it, points the global robot address and
 * base URL at it, asks the view model for robot info, and then opens RobotMainActivity. Each click
 * on the connect button bumps a token and records the IP. The LiveData observers act only while
 * that token is still the latest, so a cancel in the access popup or a newer attempt drops late
 * replies. When the interface version is accepted, the IP moves to the front of a pipe-joined
 * history in SharedPreferences and the history chips are rebuilt. Once they are laid out and one
 * more frame passes, the status and access fields decide whether to jump at once or show a popup
 * first. The jump captures the root view and passes the image path along.
 */
package cn.galritra.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider

import cn.galritra.R
import cn.galritra.api.NetUrl
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.getStringExt
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.data.AUBOSingle
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.databinding.ActivityIpEntryBinding
import cn.galritra.ui.widget.AccessControlPopupView
import cn.galritra.ui.widget.CenterConfirmPopupView
import cn.galritra.util.LocalNet
import cn.galritra.util.SemverUtils
import cn.galritra.util.WebViewScreenshotHelper
import cn.galritra.viewmodel.AccessControlViewModel
import cn.galritra.viewmodel.IpEntryViewModel

import com.hjq.toast.ToastUtils
import com.lxj.xpopup.XPopup

import java.util.concurrent.atomic.AtomicLong

/**
 * IP 地址输入页面：
 * - 从 SharedPreferences 读取历史 IP（使用竖线分隔的单行字符串，最多4条）
 * - 将历史 IP 渲染为可点击的 TextView 条目
 * - 点击历史 IP，自动填充到输入框并将光标移动到文本末尾
 * - 点击连接按钮进行 IP 地址基础格式校验
 * - 校验通过后将 IP 保存到 AUBOSingle 并请求机器人信息，成功后更新历史记录
 * - 根据接口版本号判断是否继续连接
 */
class IpEntryActivity : BaseActivity<IpEntryViewModel, ActivityIpEntryBinding>() {

    // 请求令牌，用于在用户取消/切换时失效旧的异步流程
    private val requestToken = AtomicLong(0L)
    /**
     * Non-null only while a connect request awaits its result. The observers ignore results when
     * it is null, and the success, mismatch and failure paths each reset it.
     */
    private var currentRequestIp: String? = null
    /**
     * Token value taken when the current attempt started. Comparing it with requestToken tells
     * whether the result still belongs to the latest attempt that has not been cancelled.
     */
    private var currentRequestToken: Long = 0L
    /**
     * Created on first use, which happens only when the access popup is built.
     */
    private val accessControlVM by lazy {
        ViewModelProvider(this)[AccessControlViewModel::class.java]
    }

    /** SharedPreferences 配置文件名称 */
    private val PREFS_NAME = "ip_entry_prefs"
    /** SharedPreferences 中保存历史 IP 的键名 */
    private val KEY_HISTORY = "ip_history_list"
    /** 最大历史记录条数 */
    private val MAX_HISTORY_SIZE = 4

    /**
     * No toolbar from the base activity; the layout has its own back control.
     */
    override fun showToolBar() = false

    override fun initView(savedInstanceState: Bundle?) {
        // 设置沉浸式状态栏（透明）
        immersive(0, true)
        // 设置底部导航栏为暗色
        setNavigationBar(false)
        // 返回按钮：结束当前 Activity
        mBind.tvIpEntryBack.setOnClickListener { finish() }
        // 初始化历史记录展示区域
        loadHistoryAndRender()

        // Observers are registered once here, before any click can start a request.
        initObserver()

        // 连接按钮点击：校验输入格式，校验通过则保存并请求机器人信息
        mBind.btnIpConnect.setOnClickListener {
            // 读取输入并去空白
            val ip = mBind.etEntryIpAddress.text.toString().trim()
            // 空输入校验
            if (ip.isEmpty()) {
                ToastUtils.show(getStringExt(R.string.ip_input_required))
                return@setOnClickListener
            }
            //ip格式校验
            if (!Regex("^(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}$").matches(ip)) {
                ToastUtils.show(getStringExt(R.string.ip_format_invalid))
                return@setOnClickListener
            }
            //提交请求
            currentRequestIp = ip
            // Incrementing makes every older token stale. For example, a click sets both values to
            // 1 and a popup cancel moves requestToken to 2, so a later result compared against 1
            // is ignored.
            currentRequestToken = requestToken.incrementAndGet()
            // The global address and base URL are set before the request, so getRobotInfo targets
            // the typed IP.
            AUBOSingle.IPAddress = ip
            NetUrl.updateRobotBaseUrl(ip)
            // Stays disabled until a success, mismatch or failure path re-enables it, so a second
            // request cannot start meanwhile.
            mBind.btnIpConnect.isEnabled = false
            showLoading(getStringExt(R.string.connecting))
            mViewModel.getRobotInfo()
        }
    }

    override fun initObserver() {
        mViewModel.robotCommonInfoLiveData.observe(this@IpEntryActivity) { commonServerInfo ->
            // 确保当前请求仍然有效
            val ip = currentRequestIp ?: return@observe
            val tokenAtRequest = currentRequestToken
            if (tokenAtRequest != requestToken.get()) return@observe

            //获取接口版本号并校验格式
            val version = SemverUtils.parseSemver3(commonServerInfo.interfaceVersion) ?: return@observe handleConnectFailed()
            // Only major and minor are checked, and both must be above zero. So 1.2.0 continues,
            // while 0.9.5 and 1.0.3 show the mismatch tip.
            val major = version.first
            val minor = version.second
            //校验版本号
            if (major > 0 && minor > 0) {
                //更新info中的ip
                val infoWithIp = commonServerInfo.copy(serverIp = ip)
                //保存历史ip
                addToHistory(ip)
                //刷新显示
                loadHistoryAndRender()
                // Cleared before the deferred step so a later error emission is ignored. The token
                // check still guards the popup and the jump.
                currentRequestIp = null
                mBind.btnIpConnect.isEnabled = true
                // The loading dialog stays up until the rebuilt chips have a size and one more
                // frame has passed; then the access check runs.
                waitHistoryRenderedThen {
                    dismissLoading()
                    // 统一由 handleAccessControlThenConnect 完成占用检测与跳转
                    handleAccessControlThenConnect(infoWithIp, ip, tokenAtRequest)
                }
            } else {
                // Unlike handleConnectFailed, this path leaves AUBOSingle.IPAddress and the base
                // URL set to the tried IP.
                ToastUtils.show(getStringExt(R.string.arm_version_mismatch_tip))
                currentRequestIp = null
                mBind.btnIpConnect.isEnabled = true
                dismissLoading()
            }
        }

        // Any error counts as failure of the pending request; it is ignored when nothing is
        // pending.
        mViewModel.robotErrorLiveData.observe(this) {
            // 仅处理当前请求失败
            if (currentRequestIp == null) return@observe
            handleConnectFailed()
        }
    }

    /**
     * 检查控制器占用并根据结果连接/跳转。
     */
    private fun handleAccessControlThenConnect(
        commonServerInfo: CommonInfo,
        ip: String,
        tokenAtRequest: Long
    ) {
        // 获取IP后立即将新 IP 同步到全局，避免旧 ip（192.168.185.138）被使用
        syncGlobalIp(ip)

        // Built once and reused by both the direct jump and the popup confirm.
        val data = Bundle().apply {
            putParcelable("commonServerInfo", commonServerInfo)
            // 同时传递连接使用的目标 IP，方便回退或补偿逻辑
            putString("extra_robot_ip", ip)
        }
        when {
            // A status other than 1 skips all access handling and jumps at once, if the token is
            // still current.
            commonServerInfo.status != 1 -> jumpWithSeamlessShot(data, tokenAtRequest)
            // An accessControl of 1 or 5 only shows a confirm popup with no listener attached
            // here. This path therefore neither jumps nor changes the token.
            commonServerInfo.accessControl in listOf(1, 5) -> {
                val popUp = CenterConfirmPopupView(this, getStringExt(R.string.controller_occupied_title), getStringExt(R.string.controller_occupied_desc))
                XPopup.Builder(this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .hasShadowBg(true)
                    .isLightStatusBar(true)
                    .hasNavigationBar(false)
                    .asCustom(popUp)
                    .show()
            }
            else -> {
                // Any other value shows the access popup. Its lambda builds an OccupyData from the
                // device's preferred IP (an empty string when there is none) and
                // LocalNet.getDeviceName.
                val popUp =
                    AccessControlPopupView(this, commonServerInfo, ip, vm = accessControlVM) {
                        OccupyData(NetUtil.getPreferredIpAddress(this) ?: "", LocalNet.getDeviceName(this), "")
                    }
                popUp.setOnPopupActionListener(object :
                    AccessControlPopupView.OnPopupActionListener {

                    // Both cancel and request failure bump the token, so any pending jump for this
                    // attempt is dropped.
                    override fun onCancel() {
                        // 取消：立刻失效当前 token，防止任何迟到回调继续跳转
                        requestToken.incrementAndGet()
                    }

                    override fun onRequestFailed(message: String) {
                        requestToken.incrementAndGet()
                    }

                    // Sets the global IP again, then jumps only if the attempt was not cancelled
                    // meanwhile.
                    override fun onConfirm(type: AccessControlPopupView.AccessType, result: OccupyResultData?) {
                        //检查是否被取消
                        if (tokenAtRequest != requestToken.get()) return
                        //同步IP
                        syncGlobalIp(ip)
                        //跳转页面
                        jumpWithSeamlessShot(data, tokenAtRequest)
                    }

                })
                XPopup.Builder(this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .hasShadowBg(true)
                    .isLightStatusBar(true)
                    .hasNavigationBar(false)
                    .autoFocusEditText(false)
                    .asCustom(popUp)
                    .show()
            }
        }
    }

    /** 同步IP地址 **/
    private fun syncGlobalIp(ip: String) {
        // Blank input is ignored, so this never clears the address; clearing happens only in
        // handleConnectFailed.
        if (ip.isNotBlank()) {
            AUBOSingle.IPAddress = ip
            NetUrl.updateRobotBaseUrl(ip)
        }
    }

    /** 连接出错处理 **/
    private fun handleConnectFailed() {
        // 连接失败则清空预设地址
        AUBOSingle.IPAddress = ""
        NetUrl.updateRobotBaseUrl("")
        // Clears the pending marker, so further error emissions for this request are ignored.
        currentRequestIp = null
        mBind.btnIpConnect.isEnabled = true
        dismissLoading()
        // 提示失败
        ToastUtils.show(getStringExt(R.string.connection_failed_tips))
    }

    /** 等待历史按钮布局完成后执行回调 **/
    private fun waitHistoryRenderedThen(action: () -> Unit) {
        val container = mBind.llHistoryContainer
        // 触发一次布局，确保尺寸有效
        container.requestLayout()
        // Kept so the same observer can detach the listener. If it is no longer alive, the view's
        // current observer is used instead.
        val observer = container.viewTreeObserver
        // Runs before each draw until every chip is measured. A hidden container or one with no
        // children keeps it waiting.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // 若控件不可见/无子项，先继续等待
                if (!container.isShown || container.childCount <= 0) return true
                // 检查每个子项的尺寸与布局是否已准备好（宽高>0，且已完成布局）
                for (i in 0 until container.childCount) {
                    val child = container.getChildAt(i)
                    val hasSize = child.width > 0 && child.height > 0
                    // A TextView counts as ready only once its text Layout exists; other child
                    // types are judged by size alone.
                    val laidOut = if (child is TextView) child.layout != null else true
                    if (!hasSize || !laidOut) return true // 还未稳定，等待下一帧
                }
                // 全部就绪：移除监听器，并再等待一帧确保界面稳定（原生 Choreographer）
                if (observer.isAlive) observer.removeOnPreDrawListener(this)
                else container.viewTreeObserver.removeOnPreDrawListener(this)
                // Reached only after the listener is removed, so the action is scheduled once.
                waitFrames(1) { action() }
                // Returning true lets every frame draw, since the listener only watches.
                return true
            }
        })
    }

    // 原生：等待 N 帧后执行
    private fun waitFrames(frames: Int = 1, block: () -> Unit) {
        // Counts down once per frame. With frames = 1 the block runs on the first callback; with 3
        // it reposts twice and runs on the third. A value of 0 or less still waits one frame.
        var remain = frames
        val choreographer = Choreographer.getInstance()
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                remain--
                if (remain <= 0) block()
                else choreographer.postFrameCallback(this)
            }
        }
        choreographer.postFrameCallback(callback)
    }

    // 统一在占用/非占用情况下截图后跳转，实现无闪烁的体验（带 token 失效保护）
    private fun jumpWithSeamlessShot(data: Bundle, tokenAtRequest: Long) {
        // Checked before capturing and again inside the capture callback, so a cancel in between
        // stops the jump.
        if (tokenAtRequest != requestToken.get()) return
        val helper = WebViewScreenshotHelper(this, mBind.root)
        helper.capture(
            WebViewScreenshotHelper.Options(
                compressFormat = Bitmap.CompressFormat.PNG,
                quality = 100,
                fileNamePrefix = "jump_bg_"
            )
        ) { result: WebViewScreenshotHelper.Result ->
            if (tokenAtRequest != requestToken.get()) return@capture
            val intent = Intent(this, RobotMainActivity::class.java)
            intent.putExtras(data)
            // The screenshot path is added only when the helper produced a file; otherwise only
            // the bundle is passed.
            result.filePath?.let { intent.putExtra("extra_seamless_bg_path", it) }
            startActivity(intent)
            // No transition animation is shown, and finish removes this screen from the back
            // stack.
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /* ---------------------- 内部方法：历史记录存取与展示 ---------------------- */

    /**
     * 从 SharedPreferences 读取历史 IP（竖线分隔），并在页面中渲染为条目集合。
     */
    private fun loadHistoryAndRender() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val raw = prefs.getString(KEY_HISTORY, "") ?: ""
        // Empty pieces are dropped, so a stored "a||b" yields two entries.
        val history: List<String> = if (raw.isEmpty()) emptyList() else raw.split("|").filter { it.isNotEmpty() }

        // With no history the whole scroll area is hidden and the old chips are left as they are.
        if (history.isEmpty()) {
            mBind.hsHistory.visibility = View.GONE
            return
        }
        mBind.hsHistory.visibility = View.VISIBLE
        val container = mBind.llHistoryContainer
        // Cleared before re-adding, so the repeated call after each success does not duplicate
        // chips.
        container.removeAllViews()

        history.forEachIndexed { index, ip ->
            val tv = createHistoryItemView(ip, isFirst = index == 0)
            container.addView(tv)
        }
    }

    /**
     * 将新的 IP 记录加入历史：去重、插入到首位、限制最大条数。
     */
    private fun addToHistory(newIp: String) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val raw = prefs.getString(KEY_HISTORY, "") ?: ""
        // Example: stored "a|b|c|d" with new "c" becomes "c|a|b|d". With new "e" it becomes
        // "e|a|b|c|d", then trimming drops d.
        val list = raw.split("|").filter { it.isNotEmpty() }.toMutableList()
        // 去重：移除已存在
        list.removeAll { it == newIp }
        // 插入到首位
        list.add(0, newIp)
        // 限制大小
        if (list.size > MAX_HISTORY_SIZE) {
            list.subList(MAX_HISTORY_SIZE, list.size).clear()
        }
        val newRaw = list.joinToString("|")
        // The KTX edit applies by default, which updates the in-memory values at once. So the
        // loadHistoryAndRender call right after sees the new list.
        prefs.edit { putString(KEY_HISTORY, newRaw) }
    }

    /**
     * 创建一个历史 IP 显示条目，并设置点击事件：
     * - 点击填充输入框为该 IP
     * - 将光标移动到文本末尾
     */
    private fun createHistoryItemView(ipText: String, isFirst: Boolean): View {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The first chip has no left margin, the others get 8dp on the left, and all get
                // 8dp on the right.
                setMargins(if (isFirst) 0 else 8.dp, 0, 8.dp, 0)
            }
            text = ipText
            textSize = 14f
            setTextColor(Color.parseColor("#1D2129"))
            gravity = Gravity.CENTER
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(16.dp, 12.dp, 16.dp, 12.dp)
            setBackgroundResource(R.drawable.ripple_bg_ip_history_item)
            setOnClickListener {
                // 填充到输入框并移动光标至末尾
                fillIpAndMoveCursorToEnd(ipText)
            }
        }
    }

    /**
     * 将给定的 IP 文本填充到 EditText，并将光标移动到文本末尾。
     */
    private fun fillIpAndMoveCursorToEnd(ip: String) {
        mBind.etEntryIpAddress.apply {
            setText(ip)
            requestFocus()
            val end = text?.length ?: 0
            // The cursor is set now and once more on a later message-queue pass. Any exception
            // from setSelection is ignored in both places.
            try { setSelection(end) } catch (_: Throwable) {}
            // 稍后再次将光标移动到末尾
            post {
                val end2 = text?.length ?: 0
                try { setSelection(end2) } catch (_: Throwable) {}
            }
        }
    }

    /** 将 dp 转换为像素，用于边距计算 */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + 0.5f).toInt()
}
