package cn.galritra.ui.widget

import android.content.Context
import android.view.View
import androidx.lifecycle.Observer
import cn.galritra.R
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.AccessControlType
import cn.galritra.connect.CommonInfo
import cn.galritra.data.repository.OccupiedPasswordData
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.databinding.PopupAccessControlViewBinding
import cn.galritra.viewmodel.AccessControlViewModel
import com.hjq.toast.ToastUtils
import com.lxj.xpopup.core.CenterPopupView

/**
 * @desc 访问控制弹窗：机器人正被其他客户端占用时，请求接管或使用管理员密码取得控制权
 *
 * The options shown follow serverInfo.accessControl (see AccessControlType). The requests go
 * through [vm] to the robot at the current base URL, which the caller has set to [ip].
 *
 * Answer codes read from the robot:
 * - /api/robot/occupy `result`: 1 granted at once, 2 request sent to the occupying client (its
 *   uuid is then polled), 3 access control is switched off on the robot, 4 the occupying client
 *   cannot answer requests; anything else is a failed request.
 * - /api/robot/find-occupied-result: 0 still waiting, 1 accepted, 2 rejected; anything else
 *   (for example an expired request) is a failed request.
 */
class AccessControlPopupView(
    context: Context,
    private val serverInfo: CommonInfo,
    private val ip: String,
    private val vm: AccessControlViewModel,
    private val getLocalData: () -> OccupyData,
) : CenterPopupView(context) {

    enum class AccessType {
        REQUEST_TAKEOVER,
        ADMIN_PASSWORD
    }

    interface OnPopupActionListener {
        /** The user closed the popup; a pending takeover request has been withdrawn. */
        fun onCancel()

        /** Control was granted; result is the occupy answer for a takeover, null for a password. */
        fun onConfirm(type: AccessType, result: OccupyResultData?)

        /** The request failed or was rejected; the popup has closed and shown the reason. */
        fun onRequestFailed(errorMessage: String)
    }

    private enum class Phase {
        IDLE,
        OCCUPYING,
        WAITING_ANSWER,
        VERIFYING_PASSWORD,
        DONE
    }

    private var _binding: PopupAccessControlViewBinding? = null

    private val binding get() = _binding!!

    private var actionListener: OnPopupActionListener? = null

    private var selectedType = AccessType.REQUEST_TAKEOVER

    /**
     * Results reaching the observers are handled only in the phase that waits for them, so a
     * value the shared view model still holds from an earlier popup is ignored.
     */
    private var phase = Phase.IDLE
    private var requestId = 0L
    private var localData: OccupyData? = null
    private var occupyResult: OccupyResultData? = null

    /** One request state per robot in the view model. */
    private val deviceKey: String = serverInfo.serverId.ifBlank { serverInfo.id }.ifBlank { ip }

    private val occupyObserver = Observer<OccupyResultData> { data ->
        if (phase == Phase.OCCUPYING) onOccupyResult(data)
    }
    private val occupyErrorObserver = Observer<String> { message ->
        if (phase == Phase.OCCUPYING) fail(message)
    }
    private val findResultObserver = Observer<Int> { code ->
        if (phase == Phase.WAITING_ANSWER) onFindResult(code)
    }
    private val adminPasswordObserver = Observer<Boolean> { ok ->
        if (phase == Phase.VERIFYING_PASSWORD) onAdminPasswordResult(ok)
    }
    private val adminPasswordErrorObserver = Observer<String> { message ->
        if (phase == Phase.VERIFYING_PASSWORD) fail(message)
    }

    /**
     * Asks for the occupying client's answer once a second while it is awaited. The view model
     * drops a poll while the previous one is still in flight.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (phase != Phase.WAITING_ANSWER) return
            localData?.let { vm.findOccupiedResult(deviceKey, requestId, it) }
            postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_access_control_view
    }

    override fun onCreate() {
        super.onCreate()
        _binding = PopupAccessControlViewBinding.bind(popupImplView)

        vm.occupyLiveData.observeForever(occupyObserver)
        vm.occupyErrorLiveData.observeForever(occupyErrorObserver)
        vm.findOccupiedResultLiveData.observeForever(findResultObserver)
        vm.adminPasswordLiveData.observeForever(adminPasswordObserver)
        vm.adminPasswordErrorLiveData.observeForever(adminPasswordErrorObserver)

        binding.tvTitle.text = context.getString(R.string.access_control_device_occupied_short)
        binding.tvTakeoverTitle.text = context.getString(R.string.access_control_request_takeover)
        binding.tvTakeoverDesc.text = context.getString(R.string.access_control_request_takeover_desc)
        binding.tvAdminPwdTitle.text = context.getString(R.string.access_control_use_admin_password)
        binding.tvAdminPwdDesc.text = context.getString(R.string.access_control_use_admin_password_desc)
        binding.tilPassword.hint = context.getString(R.string.access_control_enter_admin_password)

        applyAccessControlMode()

        // The radio buttons only show the choice; their rows take the taps.
        binding.llOptionTakeover.setOnClickListener { select(AccessType.REQUEST_TAKEOVER) }
        binding.llOptionAdminPwd.setOnClickListener { select(AccessType.ADMIN_PASSWORD) }

        binding.btnCancel.setOnClickListener {
            withdrawPendingRequest()
            phase = Phase.IDLE
            dismiss()
            actionListener?.onCancel()
        }
        binding.btnConfirm.setOnClickListener {
            when (selectedType) {
                AccessType.REQUEST_TAKEOVER -> requestTakeover()
                AccessType.ADMIN_PASSWORD -> verifyAdminPassword()
            }
        }
    }

    /**
     * SEND_REQUEST offers the takeover request alone, USE_ADMIN_PASSWORD the password alone,
     * SEND_REQUEST_AND_USE_ADMIN_PASSWORD both, and NO_SUPPORT_AND_USE_ADMIN_PASSWORD the password
     * with a note that the occupying client is too old to answer a request. The other modes allow
     * neither, so confirm stays disabled.
     */
    private fun applyAccessControlMode() {
        when (serverInfo.accessControl) {
            AccessControlType.SEND_REQUEST.code ->
                showOptions(false, false, R.string.access_control_request_takeover_desc, AccessType.REQUEST_TAKEOVER)
            AccessControlType.USE_ADMIN_PASSWORD.code ->
                showOptions(false, true, R.string.access_control_device_occupied, AccessType.ADMIN_PASSWORD)
            AccessControlType.SEND_REQUEST_AND_USE_ADMIN_PASSWORD.code ->
                showOptions(true, true, R.string.access_control_device_occupied_short_desc, AccessType.REQUEST_TAKEOVER)
            AccessControlType.NO_SUPPORT_AND_USE_ADMIN_PASSWORD.code ->
                showOptions(false, true, R.string.access_control_occupying_client_old_version, AccessType.ADMIN_PASSWORD)
            else -> {
                binding.llOptionTakeover.visibility = View.GONE
                binding.llOptionAdminPwd.visibility = View.GONE
                binding.tilPassword.visibility = View.GONE
                binding.tvOnlyTakeoverText.visibility = View.VISIBLE
                binding.tvOnlyTakeoverText.text = context.getString(R.string.access_control_feature_disabled)
                binding.btnConfirm.isEnabled = false
            }
        }
    }

    /** Shows the offered options and the note above them, and selects [selected]. */
    private fun showOptions(takeover: Boolean, adminPassword: Boolean, note: Int, selected: AccessType) {
        binding.llOptionTakeover.visibility = if (takeover) View.VISIBLE else View.GONE
        binding.llOptionAdminPwd.visibility = if (adminPassword) View.VISIBLE else View.GONE
        binding.tvOnlyTakeoverText.visibility = View.VISIBLE
        binding.tvOnlyTakeoverText.text = context.getString(note)
        select(selected)
    }

    private fun select(type: AccessType) {
        // The choice is locked while a request is on its way.
        if (phase != Phase.IDLE) {
            syncSelectionViews()
            return
        }
        selectedType = type
        syncSelectionViews()
    }

    private fun syncSelectionViews() {
        val admin = selectedType == AccessType.ADMIN_PASSWORD
        binding.rbTakeover.isChecked = !admin
        binding.rbAdminPwd.isChecked = admin
        binding.tilPassword.visibility = if (admin) View.VISIBLE else View.GONE
        binding.tilPassword.error = null
        binding.btnConfirm.text = context.getString(
            if (admin) R.string.access_control_connect else R.string.access_control_request_takeover
        )
    }

    private fun requestTakeover() {
        if (phase != Phase.IDLE) return
        val data = getLocalData()
        localData = data
        occupyResult = null
        requestId = vm.beginNewRequest(deviceKey)
        phase = Phase.OCCUPYING
        showBusy(context.getString(R.string.access_control_request_in_progress))
        Logger.i("AccessControlPopupView: request takeover of $ip, deviceKey=$deviceKey requestId=$requestId")
        vm.initiateOccupyControl(deviceKey, requestId, data)
    }

    private fun verifyAdminPassword() {
        if (phase != Phase.IDLE) return
        val password = binding.etPassword.text?.toString().orEmpty().trim()
        if (password.isEmpty()) {
            binding.tilPassword.error = context.getString(R.string.access_control_enter_admin_password_tip)
            return
        }
        binding.tilPassword.error = null
        val data = getLocalData()
        localData = data
        requestId = vm.beginNewRequest(deviceKey)
        phase = Phase.VERIFYING_PASSWORD
        showBusy(context.getString(R.string.access_control_connect))
        Logger.i("AccessControlPopupView: admin password for $ip, deviceKey=$deviceKey requestId=$requestId")
        vm.occupyByAdminPassword(
            deviceKey,
            requestId,
            OccupiedPasswordData(data.appIp, data.deviceName, password)
        )
    }

    private fun onOccupyResult(data: OccupyResultData) {
        when (data.result) {
            OCCUPY_GRANTED -> succeed(AccessType.REQUEST_TAKEOVER, data)
            OCCUPY_REQUEST_SENT -> {
                if (data.uuid.isBlank()) {
                    fail(context.getString(R.string.access_control_request_failed))
                    return
                }
                occupyResult = data
                phase = Phase.WAITING_ANSWER
                removeCallbacks(pollRunnable)
                postDelayed(pollRunnable, POLL_INTERVAL_MS)
            }
            OCCUPY_FEATURE_DISABLED -> fail(context.getString(R.string.access_control_feature_disabled))
            OCCUPY_CLIENT_NO_REQUEST_SUPPORT ->
                fail(context.getString(R.string.access_control_current_client_no_request_support))
            else -> fail(context.getString(R.string.access_control_request_failed))
        }
    }

    private fun onFindResult(code: Int) {
        when (code) {
            FIND_WAITING -> Unit
            FIND_ACCEPTED -> succeed(AccessType.REQUEST_TAKEOVER, occupyResult)
            FIND_REJECTED -> fail(context.getString(R.string.access_control_request_rejected))
            else -> fail(context.getString(R.string.access_control_request_failed))
        }
    }

    private fun onAdminPasswordResult(ok: Boolean) {
        if (ok) {
            succeed(AccessType.ADMIN_PASSWORD, null)
            return
        }
        // A wrong password keeps the popup open for another try.
        vm.endRequest(deviceKey, requestId)
        phase = Phase.IDLE
        showIdle()
        binding.tilPassword.error = context.getString(R.string.access_control_password_incorrect)
    }

    private fun succeed(type: AccessType, result: OccupyResultData?) {
        removeCallbacks(pollRunnable)
        vm.endRequest(deviceKey, requestId)
        phase = Phase.DONE
        dismiss()
        actionListener?.onConfirm(type, result)
    }

    private fun fail(message: String) {
        removeCallbacks(pollRunnable)
        vm.endRequest(deviceKey, requestId)
        phase = Phase.IDLE
        Logger.w("AccessControlPopupView: request failed for $ip: $message")
        ToastUtils.show(message)
        dismiss()
        actionListener?.onRequestFailed(message)
    }

    /**
     * Withdraws a takeover request the occupying client has not answered yet, so it is not left
     * asking.
     */
    private fun withdrawPendingRequest() {
        removeCallbacks(pollRunnable)
        val data = localData
        if ((phase == Phase.OCCUPYING || phase == Phase.WAITING_ANSWER) && data != null) {
            vm.cancelOccupiedRequest(deviceKey, requestId, data)
        }
        if (phase != Phase.IDLE && phase != Phase.DONE) vm.endRequest(deviceKey, requestId)
    }

    private fun showBusy(label: String) {
        setControlsEnabled(false)
        binding.btnConfirm.text = label
    }

    private fun showIdle() {
        setControlsEnabled(true)
        syncSelectionViews()
    }

    private fun setControlsEnabled(enabled: Boolean) {
        binding.btnConfirm.isEnabled = enabled
        binding.llOptionTakeover.isEnabled = enabled
        binding.llOptionAdminPwd.isEnabled = enabled
        binding.rbTakeover.isEnabled = enabled
        binding.rbAdminPwd.isEnabled = enabled
        binding.etPassword.isEnabled = enabled
    }

    fun setOnPopupActionListener(listener: OnPopupActionListener) {
        actionListener = listener
    }

    override fun onDismiss() {
        super.onDismiss()
        // Closed other than through its buttons (for example with its screen): nothing may stay
        // pending on the robot.
        withdrawPendingRequest()
        if (phase != Phase.DONE) phase = Phase.IDLE
    }

    override fun onDestroy() {
        super.onDestroy()
        removeCallbacks(pollRunnable)
        vm.occupyLiveData.removeObserver(occupyObserver)
        vm.occupyErrorLiveData.removeObserver(occupyErrorObserver)
        vm.findOccupiedResultLiveData.removeObserver(findResultObserver)
        vm.adminPasswordLiveData.removeObserver(adminPasswordObserver)
        vm.adminPasswordErrorLiveData.removeObserver(adminPasswordErrorObserver)
        _binding = null
        actionListener = null
    }

    private companion object {
        private const val POLL_INTERVAL_MS = 1_000L

        private const val OCCUPY_GRANTED = 1
        private const val OCCUPY_REQUEST_SENT = 2
        private const val OCCUPY_FEATURE_DISABLED = 3
        private const val OCCUPY_CLIENT_NO_REQUEST_SUPPORT = 4

        private const val FIND_WAITING = 0
        private const val FIND_ACCEPTED = 1
        private const val FIND_REJECTED = 2
    }
}
