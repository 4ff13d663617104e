/*
 * A floating test helper laid over a host ViewGroup: a draggable round button opens a panel with
 * switches that cut the device network through AppNetworkBlackholeController and, optionally,
 * simulate SDK and backend connection state. A network switch change goes through
 * requestNetworkDisconnection, and a simulation switch change goes through updateConfig. Blackhole
 * state callbacks are posted to the UI thread, where they clear the pending flags and commit
 * networkDisconnected into config. refreshViews then redraws the button, switches and status text
 * from config and the pending flags. resolveState records each real snapshot for the status text
 * and returns either that snapshot or one built from config.
 */
package cn.galritra.apptest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.math.abs

class AppTestPanelController(
    private val context: Context,
    private val parent: ViewGroup,
    private val listener: AppTestPanelListener,
    private val showStateSimulation: Boolean = true,
) {

    /**
     * Null when the context is not a ComponentActivity; then no VPN permission can be requested,
     * and a disconnect request is rolled back with a toast.
     */
    private val hostActivity: ComponentActivity? = context as? ComponentActivity

    /**
     * Registered in a property initializer, so it runs during construction; AndroidX only accepts
     * registration before the activity is started, so the controller has to be built early in the
     * activity's lifecycle.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent>? = hostActivity?.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The pending flags stay set here; they are cleared when the blackhole listener later
            // reports ACTIVE or ERROR.
            AppNetworkBlackholeController.start(context)
        } else {
            // Rolls back the request: with both pending flags cleared, refreshViews shows the
            // switch from config again (still connected) and enables it.
            networkRequestPending = false
            pendingNetworkDisconnected = false
            refreshViews()
            Toast.makeText(
                context,
                "未授权测试 VPN，无法启用底层断网",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // Blackhole state callbacks may arrive off the main thread, so they are posted to the UI.
    private val blackholeStateListener = AppNetworkBlackholeController.Listener { state, errorMessage ->
        parent.post { onBlackholeStateChanged(state, errorMessage) }
    }

    /**
     * networkDisconnected in here changes only when the blackhole reports ACTIVE, STOPPED or
     * ERROR, never when the switch is flipped; the other fields change directly from the
     * simulation switches.
     */
    private var config = ConnectionSimulationConfig()
    /**
     * The last snapshot given to resolveState; while null the status reads as still detecting.
     */
    private var latestRealState: ConnectionStateSnapshot? = null

    /**
     * These view references are null while not attached or while the panel is closed; every update
     * goes through safe calls, so it does nothing then.
     */
    private var floatingButton: TextView? = null
    private var settingsPanel: LinearLayout? = null
    private var statusView: TextView? = null

    private var simulationSwitch: Switch? = null
    private var networkSwitch: Switch? = null
    private var sdkSwitch: Switch? = null
    private var backendSwitch: Switch? = null

    /**
     * True only inside refreshViews, so switch listeners ignore the isChecked changes it makes
     * itself.
     */
    private var updatingViews = false
    /**
     * True from a network switch request until the blackhole outcome or a rollback; meanwhile
     * further requests are ignored and the switch is disabled, and pendingNetworkDisconnected
     * holds the requested target.
     */
    private var networkRequestPending: Boolean = false
    private var pendingNetworkDisconnected: Boolean = false

    val isSimulationEnabled: Boolean
        get() = config.enabled

    fun attach() {
        // A non-null button means already attached, so a second attach adds no second button or
        // listener.
        if (floatingButton != null) return

        AppNetworkBlackholeController.addListener(blackholeStateListener)
        val button = createFloatingButton()
        parent.addView(button)
        // Raising the button is posted so it runs from the view's message queue, after the current
        // work; the invalidate then redraws the parent with the new order.
        button.post {
            button.bringToFront()
            parent.invalidate()
        }
        floatingButton = button
    }

    fun detach() {
        hide()
        AppNetworkBlackholeController.removeListener(blackholeStateListener)
        // runCatching drops any exception from unregister; the launcher is null when there is no
        // host activity.
        runCatching { vpnPermissionLauncher?.unregister() }
    }

    fun hide() {
        // Leaving the panel always stops the blackhole, so the network is not left cut off. The
        // listener stays registered until detach, so the outcome of this stop still clears the
        // pending flags and tells the listener that the network is back.
        AppNetworkBlackholeController.stop(context)
        // config is not reset here, so resolveState keeps returning simulated state after hide if
        // simulation was on.
        floatingButton?.let(parent::removeView)
        settingsPanel?.let(parent::removeView)
        floatingButton = null
        settingsPanel = null
        statusView = null
        simulationSwitch = null
        networkSwitch = null
        sdkSwitch = null
        backendSwitch = null
        latestRealState = null
    }

    // Returns the simulated state when simulation is enabled, otherwise the real one.
    fun resolveState(realState: ConnectionStateSnapshot): ConnectionStateSnapshot {
        // Only a snapshot unequal to the last one triggers a status update; the update is posted
        // to statusView, so with the panel closed nothing is posted and the status is rebuilt when
        // the panel opens.
        if (latestRealState != realState) {
            latestRealState = realState
            statusView?.post { updateStatus() }
        }

        if (!config.enabled) return realState

        // Example: with simulation on, SDK on and backend off, the result is (true, false,
        // ABNORMAL_CLOSE_CODE, null); with backend on the third argument is null.
        return ConnectionStateSnapshot(
            config.sdkConnected,
            config.backendConnected,
            if (config.backendConnected) null else ABNORMAL_CLOSE_CODE,
            null,
        )
    }

    private fun createFloatingButton(): TextView {
        return TextView(context).apply {
            text = "测"
            contentDescription = "打开应用测试助手"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 18f
            elevation = dp(10).toFloat()
            // A 28dp corner radius on a 56dp square makes the background a circle.
            background = roundedBackground(Color.parseColor("#E53935"), dp(28).toFloat())
            layoutParams = FrameLayout.LayoutParams(dp(56), dp(56)).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                marginEnd = dp(18)
            }
            // Clicks come from the touch listener rather than a click listener, so a drag does not
            // also open the panel.
            installDragAndClick(this)
        }
    }

    /**
     * The down positions live in closure locals shared by all events of this view; each
     * ACTION_DOWN resets them for the new gesture.
     */
    private fun installDragAndClick(view: View) {
        var downRawX = 0f
        var downRawY = 0f
        var downViewX = 0f
        var downViewY = 0f

        view.setOnTouchListener { targetView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downViewX = targetView.x
                    downViewY = targetView.y
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Raw coordinates are screen based, so moving the view does not shift them;
                    // example: down at rawX 500 with x 300, then rawX 540 gives x 340.
                    val nextX = downViewX + event.rawX - downRawX
                    val nextY = downViewY + event.rawY - downRawY
                    // Clamping keeps the button fully inside the parent, between 0 and parent size
                    // minus button size.
                    targetView.x = nextX.coerceIn(0f, (parent.width - targetView.width).toFloat())
                    targetView.y = nextY.coerceIn(0f, (parent.height - targetView.height).toFloat())
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // A release within the slop counts as a click.
                    val movedX = abs(event.rawX - downRawX)
                    val movedY = abs(event.rawY - downRawY)
                    // Both sides are pixels; at density 3, dp(6) is 18 px, so a release 10 px from
                    // the down point still opens the panel. ACTION_CANCEL falls to the else
                    // branch.
                    if (movedX <= dp(CLICK_SLOP_DP) && movedY <= dp(CLICK_SLOP_DP)) {
                        showSettingsPanel()
                    }
                    true
                }

                else -> false
            }
        }
    }

    private fun showSettingsPanel() {
        // Only one panel exists at a time; the button is hidden while it is shown.
        if (settingsPanel != null) return
        floatingButton?.visibility = View.GONE
        val panel = createSettingsPanel()
        parent.addView(panel)
        panel.bringToFront()
        parent.invalidate()
        settingsPanel = panel
        refreshViews()
    }

    /**
     * Only closes the panel: unlike hide, it leaves the blackhole running and the button attached.
     */
    private fun hideSettingsPanel() {
        settingsPanel?.let(parent::removeView)
        settingsPanel = null
        statusView = null
        simulationSwitch = null
        networkSwitch = null
        sdkSwitch = null
        backendSwitch = null
        floatingButton?.visibility = View.VISIBLE
    }

    /**
     * Children in order: header, network group, optional simulation group, status text; statusView
     * is assigned before being added so updateStatus can fill it.
     */
    private fun createSettingsPanel(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(16))
            elevation = dp(16).toFloat()
            background = roundedBackground(Color.parseColor("#F7F8FA"), dp(16).toFloat())
            layoutParams = FrameLayout.LayoutParams(dp(340), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(24)
                marginEnd = dp(20)
            }

            addView(createHeader())
            addView(createNetworkGroup())
            // When false, the simulation switches stay null, refreshViews skips them through safe
            // calls, and the status shows only the network line.
            if (showStateSimulation) {
                addView(createStateSimulationGroup())
            }

            statusView = TextView(context).apply {
                setPadding(dp(12), dp(10), dp(12), dp(10))
                textSize = 13f
                setTextColor(Color.parseColor("#263238"))
                background = roundedBackground(Color.parseColor("#E8EEF2"), dp(10).toFloat())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(12) }
            }
            addView(statusView)
        }
    }

    private fun createNetworkGroup(): LinearLayout {
        val group = createControlGroup("网络环境")
        // Checked means connected, so the request passes the inverse as disconnect.
        networkSwitch = createSwitchRow(
            title = "网络连接",
            checked = !config.networkDisconnected,
        ) { connected ->
            requestNetworkDisconnection(!connected)
        }
        group.addView(networkSwitch)
        return group
    }

    private fun createStateSimulationGroup(): LinearLayout {
        val group = createControlGroup("前端状态模拟")

        // Turning simulation off keeps the SDK and backend values; refreshViews only disables and
        // dims their switches.
        simulationSwitch = createSwitchRow(
            title = "状态模拟",
            checked = config.enabled,
        ) { checked ->
            updateConfig(config.copy(enabled = checked))
        }
        group.addView(simulationSwitch)

        sdkSwitch = createSwitchRow(
            title = "SDK 连接",
            checked = config.sdkConnected,
            indentDp = 16,
        ) { checked ->
            updateConfig(config.copy(sdkConnected = checked))
        }
        group.addView(sdkSwitch)

        backendSwitch = createSwitchRow(
            title = "Backend 连接",
            checked = config.backendConnected,
            indentDp = 16,
        ) { checked ->
            updateConfig(config.copy(backendConnected = checked))
        }
        group.addView(backendSwitch)

        return group
    }

    private fun createHeader(): View {
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL

            addView(
                TextView(context).apply {
                    text = "应用测试助手"
                    textSize = 19f
                    setTextColor(Color.parseColor("#1D252C"))
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )

            addView(
                TextView(context).apply {
                    text = "收起"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#1565C0"))
                    setPadding(dp(12), dp(8), dp(4), dp(8))
                    setOnClickListener { hideSettingsPanel() }
                },
            )
        }
    }

    private fun createControlGroup(title: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(8))
            background = roundedBackground(Color.WHITE, dp(10).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(12)
            }

            addView(
                TextView(context).apply {
                    text = title
                    textSize = 13f
                    setTextColor(Color.parseColor("#607D8B"))
                    setPadding(0, 0, 0, dp(3))
                },
            )
        }
    }

    private fun createSwitchRow(
        title: String,
        checked: Boolean,
        indentDp: Int = 0,
        onChanged: (Boolean) -> Unit,
    ): Switch {
        return Switch(context).apply {
            text = title
            textSize = 14f
            setTextColor(Color.parseColor("#263238"))
            isChecked = checked
            gravity = Gravity.CENTER_VERTICAL
            // indentDp becomes left padding, which sets the SDK and backend rows under the
            // simulation switch.
            setPadding(dp(indentDp), dp(3), 0, dp(3))
            // Programmatic updates from refreshViews() must not be reported as user changes.
            setOnCheckedChangeListener { _, isChecked ->
                if (!updatingViews) onChanged(isChecked)
            }
        }
    }

    private fun updateConfig(newConfig: ConnectionSimulationConfig) {
        // Equal configs return early, so repeated callbacks such as a second ACTIVE neither
        // refresh views nor notify the listener again.
        if (config == newConfig) return
        config = newConfig
        refreshViews()
        // Runs after the views are refreshed and for every change, networkDisconnected included.
        listener.onSimulationChanged(config)
    }

    private fun refreshViews() {
        // The button is refreshed even with the panel closed; the early return below still runs
        // finally and resets updatingViews.
        refreshFloatingButton()
        updatingViews = true
        try {
            if (settingsPanel == null) return
            simulationSwitch?.isChecked = config.enabled
            // While a request is pending the switch shows the requested target, otherwise the
            // confirmed state in config.
            networkSwitch?.isChecked = if (networkRequestPending) {
                !pendingNetworkDisconnected
            } else {
                !config.networkDisconnected
            }
            sdkSwitch?.isChecked = config.sdkConnected
            backendSwitch?.isChecked = config.backendConnected
            networkSwitch?.isEnabled = !networkRequestPending
            sdkSwitch?.isEnabled = config.enabled
            backendSwitch?.isEnabled = config.enabled
            networkSwitch?.alpha = if (networkRequestPending) 0.65f else 1f
            sdkSwitch?.alpha = if (config.enabled) 1f else 0.45f
            backendSwitch?.alpha = if (config.enabled) 1f else 0.45f
            updateStatus()
        } finally {
            updatingViews = false
        }
    }

    private fun refreshFloatingButton() {
        floatingButton?.apply {
            // A cut network outranks simulation: with both on, the button shows the disconnected
            // text on orange.
            text = when {
                config.networkDisconnected -> "断"
                config.enabled -> "模"
                else -> "测"
            }
            background = roundedBackground(
                when {
                    config.networkDisconnected -> Color.parseColor("#FB8C00")
                    config.enabled -> Color.parseColor("#1565C0")
                    else -> Color.parseColor("#E53935")
                },
                dp(28).toFloat(),
            )
        }
    }

    private fun updateStatus() {
        val real = latestRealState
        // Example with simulation shown: three lines, network state, real SDK/backend from the
        // last snapshot, then either simulated values or a note that the real state is followed.
        val realText = if (real == null) {
            "真实：检测中"
        } else {
            "真实：SDK ${stateText(real.sdkConnected)} / Backend ${stateText(real.backendConnected)}"
        }
        val networkText = when {
            networkRequestPending && pendingNetworkDisconnected -> "正在断开…"
            networkRequestPending && !pendingNetworkDisconnected -> "正在恢复…"
            config.networkDisconnected -> "已断开"
            else -> "正常"
        }
        val uiText = if (config.enabled) {
            "前端上报：SDK ${stateText(config.sdkConnected)} / Backend ${stateText(config.backendConnected)}"
        } else {
            "前端上报：跟随真实状态"
        }

        statusView?.text = if (showStateSimulation) {
            "网络：$networkText\n$realText\n$uiText"
        } else {
            "网络：$networkText"
        }
    }

    private fun requestNetworkDisconnection(disconnect: Boolean) {
        // Ignored while another request is pending or when the network is already in the requested
        // state.
        if (networkRequestPending || disconnect == config.networkDisconnected) return

        // Marked pending before acting, so the refresh disables the switch while the blackhole
        // starts or stops.
        networkRequestPending = true
        pendingNetworkDisconnected = disconnect
        refreshViews()

        if (!disconnect) {
            // Restoring just stops the blackhole; the STOPPED or ERROR callback then clears the
            // pending flags.
            AppNetworkBlackholeController.stop(context)
            return
        }

        val activity = hostActivity
        val launcher = vpnPermissionLauncher
        if (activity == null || launcher == null) {
            networkRequestPending = false
            pendingNetworkDisconnected = false
            refreshViews()
            Toast.makeText(context, "当前页面无法申请测试 VPN 权限", Toast.LENGTH_SHORT).show()
            return
        }

        // Any exception from prepare, start or launch rolls the request back and shows its
        // message.
        runCatching {
            // A null intent means VPN permission has already been granted.
            val prepareIntent = VpnService.prepare(activity)
            if (prepareIntent == null) {
                AppNetworkBlackholeController.start(context)
            } else {
                launcher.launch(prepareIntent)
            }
        }.onFailure { error ->
            networkRequestPending = false
            pendingNetworkDisconnected = false
            refreshViews()
            Toast.makeText(context, error.message ?: "申请测试 VPN 权限失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the UI thread through the posted listener.
     */
    private fun onBlackholeStateChanged(
        state: AppNetworkBlackholeController.State,
        errorMessage: String?,
    ) {
        when (state) {
            AppNetworkBlackholeController.State.ACTIVE -> {
                networkRequestPending = false
                // With pending cleared the display reads from config, so setting the target flag
                // here only keeps both sources in agreement.
                pendingNetworkDisconnected = true
                updateConfig(config.copy(networkDisconnected = true))
            }

            AppNetworkBlackholeController.State.STOPPED -> {
                val wasDisconnected = config.networkDisconnected
                networkRequestPending = false
                pendingNetworkDisconnected = false
                // When config already says connected, updateConfig would return early without
                // refreshing, so refreshViews is called directly to re-enable the switch.
                if (wasDisconnected) {
                    updateConfig(config.copy(networkDisconnected = false))
                } else {
                    refreshViews()
                }
            }

            AppNetworkBlackholeController.State.ERROR -> {
                networkRequestPending = false
                pendingNetworkDisconnected = false
                // Same reason as STOPPED: refresh directly when config needs no change, so the
                // cleared pending state still reaches the switch.
                if (config.networkDisconnected) {
                    updateConfig(config.copy(networkDisconnected = false))
                } else {
                    refreshViews()
                }
                Toast.makeText(context, errorMessage ?: "底层断网启动失败", Toast.LENGTH_SHORT).show()
            }

            // Transitional states only refresh the status text; the pending flags stay as they
            // are.
            AppNetworkBlackholeController.State.STARTING,
            AppNetworkBlackholeController.State.STOPPING -> updateStatus()

            else -> Unit
        }
    }

    private fun stateText(connected: Boolean): String {
        return if (connected) "已连接" else "已断开"
    }

    private fun roundedBackground(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
    }

    private fun dp(value: Int): Int {
        // Adding 0.5 rounds to the nearest pixel; at density 2.625, dp(56) is 147.5 truncated to
        // 147 and dp(18) is 47.75 truncated to 47.
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    companion object {
        /**
         * In dp; converted to pixels through dp() each time a release is checked.
         */
        private const val CLICK_SLOP_DP = 6
        // WebSocket close code for an abnormal closure.
        private const val ABNORMAL_CLOSE_CODE = 1006
    }
}
