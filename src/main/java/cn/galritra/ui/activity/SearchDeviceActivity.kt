/*
 * Shows a grid of discovered robots and keeps the view model informed of the device's network
 * state, so discovery can react when connectivity changes. Connectivity callbacks, pull-to-refresh
 * and every resume after the first all lead into dispatchNetworkState. It moves to the main
 * thread, builds a snapshot from ConnectivityManager and the java.net interfaces, and forwards it
 * only when it differs from the last one sent. The view model's list LiveData drives the adapter
 * and switches between the empty view and the refreshable list. The network callback is registered
 * in initView and unregistered in onDestroy, which also drops pending main-handler posts.
 */
package cn.galritra.ui.activity

import android.content.Context
import android.graphics.ColorFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import cn.galritra.BuildConfig
import cn.galritra.R
import cn.galritra.apptest.AppTestSettingsDialog
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.divider
import cn.galritra.baseframe.ext.getColorExt
import cn.galritra.baseframe.ext.grid
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.ext.toStartActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.decoration.DividerOrientation
import cn.galritra.connect.DeviceManager
import cn.galritra.databinding.ActivitySearchDeviceBinding
import cn.galritra.ui.adapter.DiscoverRobotsAdapter
import cn.galritra.ui.widget.DiscoverRobotGuidePopupView
import cn.galritra.viewmodel.DiscoverRobotsViewModel
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AuboSdkQuickVerify

class SearchDeviceActivity : BaseActivity<DiscoverRobotsViewModel, ActivitySearchDeviceBinding>() {

    private val discoverRobotsAdapter by lazy { DiscoverRobotsAdapter() }
    /**
     * Shared by the main-thread reposts in dispatchNetworkState and by the delayed extend of the
     * help button; onDestroy clears everything still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Stays false until the first onResume, so that first resume does not repeat the start already
     * done in initRobotList.
     */
    private var hasResumed = false
    /**
     * Tap count and the time of the last tap, used by the hidden settings entry.
     */
    private var hiddenSettingsTapCount = 0
    private var lastHiddenSettingsTapTime = 0L

    /**
     * Last snapshot passed to the view model; each new snapshot is compared with it to suppress
     * duplicate dispatches.
     */
    @Volatile
    private var lastDispatchedState: DeviceManager.NetworkState? = null

    /**
     * Every callback ignores its arguments and rebuilds the whole state, so it does not matter
     * which network or event triggered it.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = dispatchNetworkState()
        override fun onLost(network: Network) = dispatchNetworkState()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = dispatchNetworkState()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = dispatchNetworkState()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Content draws edge to edge; the root consumes the insets so its children receive no
        // system-bar padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        //被系统栏占据的区域已处理，这里直接 consume 掉不再处理
        ViewCompat.setOnApplyWindowInsetsListener(mBind.linSearchDeviceRoot) { _, _ ->
            WindowInsetsCompat.CONSUMED
        }
        immersive(0, true)
        setNavigationBar(false)
        // Registering here dispatches a first snapshot, so the view model gets network state
        // before initRobotList calls start().
        registerNetworkCallback()
        initData()
        initRobotList()
    }

    private fun testSDK() {
        val sdkVerify = AuboSdkQuickVerify(this, "172.18.14.240")
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { sdkVerify.verify() }
                .onFailure { Log.e("AuboSdkVerify", "verify failed", it) }
        }
    }

    private fun registerNetworkCallback() {
        // If the service is missing or has the wrong type, the field stays null and
        // dispatchNetworkState returns early.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            // clearCapabilities drops the builder's default requirements, such as internet access,
            // so links without internet, like a local robot network, also raise callbacks.
            val request = NetworkRequest.Builder().clearCapabilities().build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
            // Dispatch once right away, so the view model gets a state even when no callback fires
            // because no network exists.
            dispatchNetworkState()
        } catch (e: Exception) {
            Logger.e("SearchDeviceActivity", "registerNetworkCallback error: ${e.message}", e)
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            // Unregistering a callback that never got registered throws; that exception is
            // swallowed here.
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
        }
    }

    private fun dispatchNetworkState() {
        // ConnectivityManager callbacks arrive off the main thread. Reposting keeps the state
        // reads, lastDispatchedState and the view model call all on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { dispatchNetworkState() }
            return
        }
        // A repost can run after the activity has begun to finish or has been destroyed.
        if (isDestroyed || isFinishing) return

        val cm = connectivityManager ?: return
        // Keeps only networks that report both capabilities and link properties, and drops VPNs so
        // a tunnel does not count as a local link.
        val networks = cm.allNetworks.mapNotNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
            val linkProperties = cm.getLinkProperties(network) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            Triple(network, caps, linkProperties)
        }
        // 使用 java.net.NetworkInterface 枚举带 IPv4 地址的接口，生成 name -> "index:地址串" 的映射。
        // 地址串用于判断"同名接口但地址变了"，避免仅接口名未变却换了 IP 时漏触发扫描。
        val javaIfMap: Map<String, String> = try {
            val nics = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            nics
                .filter { it.isUp && !it.isLoopback }
                .filter { it.inetAddresses.toList().any { a -> a is java.net.Inet4Address && !a.isLoopbackAddress } }
                .associate { nic ->
                    nic.name to nic.index.toString() + ":" + nic.inetAddresses.toList()
                        .filterIsInstance<java.net.Inet4Address>()
                        .mapNotNull { it.hostAddress }
                        .sorted()
                        .joinToString(",")
                }
        } catch (e: Exception) {
            Logger.e("SearchDeviceActivity", "enumerate network interfaces failed: ${e.message}", e)
            emptyMap()
        }
        // Union of both sources; for example, wlan0 from ConnectivityManager plus eth0 from the
        // Java enumeration gives {wlan0, eth0}.
        val activeInterfaces = networks.mapNotNull { it.third.interfaceName }.toSet() + javaIfMap.keys
        // Priority is ethernet, then wifi, then cellular, then OTHER. For example, ethernet and
        // wifi both up gives ETHERNET, and an empty list gives NONE.
        val bestTransport = when {
            networks.any { it.second.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } ->
                DeviceManager.NetworkTransport.ETHERNET
            networks.any { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } ->
                DeviceManager.NetworkTransport.WIFI
            networks.any { it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } ->
                DeviceManager.NetworkTransport.CELLULAR
            networks.isNotEmpty() -> DeviceManager.NetworkTransport.OTHER
            else -> DeviceManager.NetworkTransport.NONE
        }
        // Based on interface names rather than on networks, so an up, non-loopback IPv4 interface
        // counts as connected even when ConnectivityManager lists nothing.
        val hasNetwork = activeInterfaces.isNotEmpty()
        // token 必须包含 Java 层枚举出的接口地址；只比较 ConnectivityManager 的 transport/LinkProperties
        // 可能误判“网络没变”，从而跳过本次自动扫描。
        val token = buildString {
            // Sorting by the network's string form gives the same token whatever order allNetworks
            // returns.
            networks.sortedBy { it.first.toString() }.forEach { (network, _, linkProperties) ->
                append(network)
                append("|if=")
                append(linkProperties.interfaceName ?: "null")
                append("|ip=")
                append(linkProperties.linkAddresses.joinToString(","))
                append("|routes=")
                append(linkProperties.routes.joinToString(","))
                append(";")
            }
            append("javaIf=")
            // Sorted again for a stable order; each entry prints as name=index:addresses.
            append(javaIfMap.toSortedMap().entries.joinToString(","))
        }
        val networkState = DeviceManager.NetworkState(hasNetwork, bestTransport, token, activeInterfaces)
        val lastState = lastDispatchedState
        // activeInterfaces is not compared, because both of its sources are already part of the
        // token.
        if (lastState != null && lastState.hasNetwork == networkState.hasNetwork &&
            lastState.transport == networkState.transport && lastState.token == networkState.token
        ) return

        lastDispatchedState = networkState
        Logger.i("SearchDeviceActivity", "dispatchNetworkState: hasNetwork=$hasNetwork, transport=$bestTransport, interfaces=$activeInterfaces")
        mViewModel.onNetworkChanged(networkState)
    }

    private fun initData() {
        setupHiddenAppTestSettingsEntry()

        // Posted so the shrink runs after the button has been laid out; the delayed extend below
        // brings the label back five seconds later.
        mBind.fabQuestion.post {
            mBind.fabQuestion.shrink() // 【内置的函数】 直接收缩
        }
        mainHandler.postDelayed({
            mBind.fabQuestion.extend() // 【内置的函数】 直接展开
        }, 5_000)
        // A single popup instance is reused by every click on the help button.
        discoverRobotGuidePopupView = DiscoverRobotGuidePopupView(this)
        mBind.fabQuestion.setOnClickListener {
            XPopup.Builder(this)
                .dismissOnBackPressed(true)
                .dismissOnTouchOutside(true)
                .popupAnimation(PopupAnimation.ScrollAlphaFromRight)
                .hasNavigationBar(false)
                .asCustom(discoverRobotGuidePopupView)
                .show()
            mBind.fabQuestion.shrink() // 【内置的函数】 直接收缩
        }

        mBind.ivHomeAddMore.setOnClickListener {
            toStartActivity(IpEntryActivity::class.java)
        }
        mBind.ivHomeSetting.setOnClickListener {
            toStartActivity(AppUpgradeActivity::class.java)
        }

        // Recolors every layer of the loading animation to one color.
        mBind.lottieHomeSearchLoading.tintAll(R.color.color4E5969.getColorExt())

    }

    private fun setupHiddenAppTestSettingsEntry() {
        // The tap listener exists only in builds where the test-tools flag is on.
        if (!BuildConfig.ENABLE_APP_TEST_TOOLS) return

        mBind.tvHomeTopInfo.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // A gap longer than the timeout restarts the count. For example, 20 taps each within 5
            // s of the previous one open the dialog, while a 6 s pause makes the next tap count as
            // 1.
            if (now - lastHiddenSettingsTapTime > HIDDEN_SETTINGS_TAP_TIMEOUT_MS) {
                hiddenSettingsTapCount = 0
            }
            lastHiddenSettingsTapTime = now
            hiddenSettingsTapCount += 1
            if (hiddenSettingsTapCount >= HIDDEN_SETTINGS_TAP_COUNT) {
                hiddenSettingsTapCount = 0
                showAppTestSettings()
            }
        }
    }

    private fun showAppTestSettings() {
        // The lambda runs with the saved settings; a blank frontend IP means the built-in frontend
        // is used.
        AppTestSettingsDialog(this) { settings ->
            refreshAppTestPanelVisibility()
            val remoteLabel = if (settings.frontendServerIp.isBlank()) {
                "内置前端"
            } else {
                "远程前端 ${settings.frontendServerIp}:${settings.frontendServerPort}"
            }
            Toast.makeText(this, "设置已保存，$remoteLabel 将在下次进入机器人页面时生效", Toast.LENGTH_SHORT).show()
        }.show()
    }

    fun LottieAnimationView.tintAll(@ColorInt color: Int) {
        val filter = SimpleColorFilter(color)
        // The "**" key path matches every content node, so the filter applies to the whole
        // animation.
        val keyPath = KeyPath("**")
        val callback = LottieValueCallback<ColorFilter>(filter)
        addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback)
    }

    var discoverRobotGuidePopupView: DiscoverRobotGuidePopupView? = null
    private fun initRobotList() {
        // A null or empty list shows the empty view and hides the list without clearing the
        // adapter, so the old items remain but cannot be seen.
        mViewModel.listData.observe(this) {
            if (it.isNullOrEmpty()) {
                mBind.consNoData.visibility = View.VISIBLE
                mBind.smartRefreshAmrDiscoverRobot.visibility = View.GONE
            } else {
                discoverRobotsAdapter.setList(it)
                mBind.consNoData.visibility = View.GONE
                mBind.smartRefreshAmrDiscoverRobot.visibility = View.VISIBLE
            }

        }

        mViewModel.start()
        mBind.smartRefreshAmrDiscoverRobot.setEnableRefresh(true)
        mBind.smartRefreshAmrDiscoverRobot.setEnableLoadMore(false)
        // Re-checks the network first (often suppressed as unchanged), then refreshes; the refresh
        // spinner stops only when manualRefresh calls back.
        mBind.smartRefreshAmrDiscoverRobot.setOnRefreshListener {
            dispatchNetworkState()
            mViewModel.manualRefresh {
                mBind.smartRefreshAmrDiscoverRobot.finishRefresh()
            }
        }
        mBind.recyclerViewAmrDiscoverRobot.run {
            // Three columns, with a 14 dp divider that is also drawn at the outer edges.
            grid(3)
            divider {
                setDivider(resources.getDimensionPixelSize(R.dimen.dp_14))
                includeVisible = true
                orientation = DividerOrientation.GRID
            }
            adapter = discoverRobotsAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen may follow a network change made elsewhere, so both the state
        // and the list are refreshed.
        if (hasResumed) {
            dispatchNetworkState()
            mViewModel.manualRefresh()
        }
        hasResumed = true
    }

    override fun onDestroy() {
        unregisterNetworkCallback()
        // Drops the pending help-button extend and any queued dispatch reposts, so none of them
        // runs on a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun supportsAppTestPanel(): Boolean = true

    override fun supportsAppTestStateSimulation(): Boolean = false

    companion object {
        /**
         * Twenty taps on the header text, each within 5 s of the previous one, open the settings
         * dialog.
         */
        private const val HIDDEN_SETTINGS_TAP_COUNT = 20
        private const val HIDDEN_SETTINGS_TAP_TIMEOUT_MS = 5_000L
    }
}
