/*
 * Binds each discovered robot row (name, IP, serial, run status and a coloured state chip) and, on
 * tap, rejects the robot, shows an occupied notice, asks for access, or connects. Each click takes
 * a new value from connectToken, and cancelling or failing the access request bumps it again. Any
 * later step (popup confirm, screenshot callback) holding an older value then stops. Before
 * connecting, syncGlobalIp pushes the resolved IP into the item, AUBOSingle.IPAddress and the
 * NetUrl base URL. connectDevice then screenshots the screen, starts RobotMainActivity with it and
 * finishes the current Activity.
 */
package cn.galritra.ui.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import cn.galritra.R
import cn.galritra.api.NetUrl
import cn.galritra.baseframe.ext.getStringExt
import cn.galritra.baseframe.util.Logger
import cn.galritra.baseframe.util.NetUtil
import cn.galritra.connect.CommonInfo
import cn.galritra.connect.ObservedIpRegistry
import cn.galritra.connect.isDisabledForUi
import cn.galritra.data.AUBOSingle
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.ui.activity.RobotMainActivity
import cn.galritra.ui.widget.AccessControlPopupView
import cn.galritra.ui.widget.CenterConfirmPopupView
import cn.galritra.util.LocalNet
import cn.galritra.util.SemverUtils
import cn.galritra.util.WebViewScreenshotHelper
import cn.galritra.viewmodel.AccessControlViewModel

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.chip.Chip
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.XPopup

import java.util.concurrent.atomic.AtomicLong

/**
 * DiscoverRobotsAdapter
 * - 在 convert 中设置文本与状态
 * - 点击事件里先把当前 IP 固化到 item 与全局，再进入下一步
 */
class DiscoverRobotsAdapter :
    BaseQuickAdapter<CommonInfo, BaseViewHolder>(R.layout.item_discover_robots) {

    /**
     * Starts at 0, so the first click gets 1. Every click, cancel and request failure increments
     * it, and a pending step whose captured value no longer equals the current one is stale.
     */
    private val connectToken = AtomicLong(0)

    /**
     * The whole bind is wrapped in try, so an exception only logs and can leave the row partly
     * filled.
     */
    override fun convert(holder: BaseViewHolder, item: CommonInfo) {
        try {
            holder.setText(R.id.tv_robot_discover_name, item.name)

            // 取注册表中的 IP，没有则用 serverIp，都没有则显示 "-"
            val ipNow = resolveIpFor(item).ifEmpty { "-" }
            // 同步写回 item.serverIp
            item.serverIp = ipNow
            // item.serverIp may now hold "-", but resolveIpFor treats "-" as blank, so a row with
            // no known IP later resolves to "" rather than to "-".
            holder.setText(R.id.tv_robot_discover_ip, ipNow)

            holder.setText(
                R.id.tv_robot_discover_serial_number,
                getStringExt(R.string.arm_serial_number_label) + " " + item.id
            )

            // A null or unrecognised runStatus shows the same label as "NoController".
            val statusRes = when (item.runStatus) {
                "Running" -> R.string.state_running
                "Stopped" -> R.string.state_stopped
                "Paused" -> R.string.state_paused
                "NoController" -> R.string.state_no_controller
                else -> R.string.state_no_controller
            }
            holder.setText(
                R.id.tv_robot_discover_robot_runtime_status,
                getStringExt(R.string.arm_status_label) + " " +
                        holder.itemView.context.getString(statusRes)
            )

            val chip = holder.getView<Chip>(R.id.tv_robot_discover_state)
            val ctx = chip.context
            applyRobotState(chip, item, ctx)

            // The listener is replaced on each bind, so the lambda always captures the item
            // currently shown in this holder.
            holder.getView<LinearLayout>(R.id.lin_discover_robot_item).setOnClickListener { v ->
                // 1) 取 Activity
                val act = v.context as? Activity ?: (context as? Activity) ?: run {
                    // No clickToken is taken when neither context is an Activity, so pending
                    // connects from earlier clicks stay valid.
                    Logger.w("DiscoverRobotsAdapter: Activity is null, ignore click.")
                    return@setOnClickListener
                }
                // 添加点击 Token，后续异步操作需校验此 Token，防止过期操作
                val clickToken = connectToken.incrementAndGet()
                Logger.i("Click Device, IP :${resolveIpFor(item)}")

                // 2) 点击当下“锁定” IP -> 立即把解析到的 IP 固化到 item + 全局
                syncGlobalIp(item)

                // 3) 兼容性校验
                val version = SemverUtils.parseSemver3(item.interfaceVersion) ?: return@setOnClickListener
                // If parseSemver3 returns null, the click has already ended silently, but the
                // token was still incremented, so any earlier pending connect is cancelled.
                val (major, minor, _) = version
                // Both major and minor must be at least 1: "1.2.0" passes, while "1.0.5" or
                // "0.3.1" shows the mismatch toast.
                if (!(major > 0 && minor > 0)) {
                    ToastUtils.show(getStringExt(R.string.arm_version_mismatch_tip))
                    return@setOnClickListener
                }

                // 4) 控制器已被占用 -> 仅提示
                if (item.status == 1 && ((item.accessControl == 1) || (item.accessControl == 5))) {
                    // With status 1 and accessControl 1 or 5, only an informational popup appears,
                    // and nothing connects from this click.
                    val occupiedView = CenterConfirmPopupView(
                        context,
                        getStringExt(R.string.controller_occupied_title),
                        getStringExt(R.string.controller_occupied_desc)
                    )
                    // Back press and outside touch are disabled, so the user must act on the
                    // popup's own controls.
                    XPopup.Builder(context)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .hasShadowBg(true)
                        .isLightStatusBar(true)
                        .hasNavigationBar(false)
                        .asCustom(occupiedView)
                        .show()
                    return@setOnClickListener
                }

                // 5) 使用中 -> 弹出访问控制请求
                if (item.status == 1 && ((item.accessControl != 1) && (item.accessControl != 5))) {
                    // This branch is the complement of step 4: status 1 with any other
                    // accessControl value. A FragmentActivity is needed because ViewModelProvider
                    // requires a ViewModelStoreOwner.
                    val host = context as? FragmentActivity
                        ?: v.context as? FragmentActivity ?:  run {
                            Logger.w("DiscoverRobotsAdapter: host FragmentActivity is null, ignore.")
                            return@setOnClickListener
                        }
                    // Scoped to the host Activity, so repeated clicks get the same
                    // AccessControlViewModel instance.
                    val vm = ViewModelProvider(host)[AccessControlViewModel::class.java]
                    // 优先用解析到的 IP，为空则回退到 serverIp
                    val ip = resolveIpFor(item).ifBlank { item.serverIp }
                    // getLocalData is a lambda, so the local IP and device name are read when the
                    // popup asks for them. A missing preferred IP becomes "".
                    val view = AccessControlPopupView(
                        context = context,
                        serverInfo = item,
                        ip = ip,
                        vm = vm,
                        getLocalData = {
                            OccupyData(
                                NetUtil.getPreferredIpAddress(host) ?: "",
                                LocalNet.getDeviceName(context),
                                ""
                            )
                        },
                    )
                    view.setOnPopupActionListener(object : AccessControlPopupView.OnPopupActionListener {
                        // Cancelling invalidates this click's token, so a later confirm or
                        // screenshot callback from it is ignored.
                        override fun onCancel() {
                            // 用户取消连接请求，使 Token 失效
                            this@DiscoverRobotsAdapter.connectToken.incrementAndGet();
                        }

                        override
                        // The token can differ if the user clicked again or a cancel or failure
                        // happened meanwhile. In that case the confirmation is dropped.
                        fun onConfirm(type: AccessControlPopupView.AccessType, result: OccupyResultData?) {
                            // 权限请求通过
                            // 检查 Token 是否匹配，防止异步操作过期
                            if (clickToken != this@DiscoverRobotsAdapter.connectToken.get()) {
                                return
                            }
                            // 再同步一次 IP
                            syncGlobalIp(item)
                            // 连接设备
                            this@DiscoverRobotsAdapter.connectDevice(act, item, clickToken)
                        }
                        // A failed request is handled like a cancel.
                        override fun onRequestFailed(errorMessage: String) {
                            // 请求失败，同样视为取消操作，使 Token 失效
                            this@DiscoverRobotsAdapter.connectToken.incrementAndGet();
                        }
                    })
                    XPopup.Builder(context)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .hasShadowBg(true)
                        .isLightStatusBar(true)
                        .hasNavigationBar(false)
                        .autoFocusEditText(false)
                        .asCustom(view)
                        .show()
                    // Connecting happens only through onConfirm.
                    return@setOnClickListener
                }
                // 6) 允许连接 -> 带着 clickToken 连接
                connectDevice(act, item, clickToken)
            }
        } catch (e: Exception) {
            Logger.e("DiscoverRobotsAdapter.convert error: ${e.message}", e)
        }
    }

    /** 解析优先级：ObservedIpRegistry -> item.serverIp -> "" */
    private fun resolveIpFor(item: CommonInfo): String {
        // ObservedIpRegistry wins. Only when it returns null is item.serverIp used.
        val ip = ObservedIpRegistry.getIpFor(item) ?: item.serverIp
        // Blank or "-" collapses to "". For example, a null registry entry with serverIp "-"
        // yields "".
        return ip?.takeIf { it.isNotBlank() && it != "-" } ?: ""
    }

    /** 点击当下把解析到的 IP 固化到 item + 全局 */
    private fun syncGlobalIp(item: CommonInfo) {
        val ip = resolveIpFor(item)
        // With an empty result the global IP and base URL keep their previous values, which may
        // belong to another robot.
        if (ip.isNotEmpty()) {
            item.serverIp = ip
            AUBOSingle.IPAddress = ip
            // Later requests through NetUrl go to this robot.
            NetUrl.updateRobotBaseUrl(ip)
            Logger.i("syncGlobalIp -> ${AUBOSingle.IPAddress}")
        } else {
            Logger.w("syncGlobalIp -> empty ip (serverIp=${item.serverIp})")
        }
    }

    /** 截图当前页面后跳转到 RobotMainActivity */
    private fun connectDevice(act: Activity, item: CommonInfo, token: Long) {
        // A newer click or a cancel since this token was taken aborts before any screenshot is
        // taken.
        if (token != connectToken.get()) return
        // The IP is synced again because the registry may have changed while the access popup was
        // open.
        syncGlobalIp(item)
        // Falls back to the whole window when the current layout has no lin_search_device_root.
        val rootView = act.findViewById<ConstraintLayout>(R.id.lin_search_device_root) ?: act.window.decorView.rootView
        val helper = WebViewScreenshotHelper(act, rootView)

        // The callback can run later, so the token is checked again inside it before leaving the
        // screen.
        helper.capture(
            WebViewScreenshotHelper.Options(
                compressFormat = Bitmap.CompressFormat.PNG,
                quality = 100,
                fileNamePrefix = "jump_bg_"
            )
        ) { result ->
            if (token != connectToken.get()) {
                // Token 已过期，放弃跳转
                return@capture
            }
            // The IP is synced a final time, right before handing the item to the next Activity.
            syncGlobalIp(item)
            //图片背景跳转
            val intent = Intent(act, RobotMainActivity::class.java).apply {
                putExtra("commonServerInfo", item)
                // The background path extra is added only when the capture produced a file.
                result.filePath?.let { putExtra("extra_seamless_bg_path", it) }
            }
            act.startActivity(intent)
            // With no transition, the screenshot passed to RobotMainActivity can stand in for this
            // screen without a visible switch.
            act.overridePendingTransition(0, 0) // 避免系统转场
            // 关闭当前页
            act.finish()
        }
    }

    /**
     * Disabled takes precedence over in use (status 1); all other rows show idle.
     */
    private fun applyRobotState(tvState: Chip, item: CommonInfo, ctx: Context) {
        val disabled = item.isDisabledForUi()
        val inUse = item.status == 1

        // The third colour of each Triple is applied as the text colour, not as a chip stroke.
        val (textRes, bgColorRes, strokeColorRes) = when {
            disabled -> Triple(
                R.string.disabled,              // 不可用
                R.color.colorF2F3F5,   // 背景灰（不可用）
                R.color.color4E5969    // 文字灰
            )
            inUse -> Triple(
                R.string.in_use,
                R.color.colorFFF7E6,   // 背景橙
                R.color.colorFF9500    // 文字橙
            )
            else -> Triple(
                R.string.idle,
                R.color.colorE6F8EC,   // 背景绿
                R.color.color34C759    // 文字绿
            )
        }

        tvState.text = ctx.getString(textRes)
        tvState.setTextColor(ContextCompat.getColor(ctx, strokeColorRes))
        tvState.chipBackgroundColor =
            ColorStateList.valueOf(ContextCompat.getColor(ctx, bgColorRes))
    }
}
