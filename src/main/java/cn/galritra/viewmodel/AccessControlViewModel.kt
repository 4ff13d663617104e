/*
 * Tracks one access-control session per device key and sends the occupy, result-lookup, cancel and
 * admin-password requests through RobotConnectRepository, publishing outcomes to LiveData fields.
 * A caller first gets a request id from beginNewRequest, then passes that id with the device key
 * to every other call, and finally calls endRequest. Each response is checked against the device's
 * current RequestState, and if the id no longer matches, the response is dropped. A successful
 * occupy stores the server uuid, which lookup and cancel require. Each of the lookup, cancel and
 * admin calls has an in-flight flag with a stuck timeout, so repeated calls do not pile up
 * duplicate requests.
 */
package cn.galritra.viewmodel

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import cn.galritra.R
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.getStringExt
import cn.galritra.baseframe.ext.rxHttpRequest
import cn.galritra.baseframe.util.Logger
import cn.galritra.data.AUBOSingle
import cn.galritra.data.repository.OccupiedPasswordData
import cn.galritra.data.repository.OccupyData
import cn.galritra.data.repository.OccupyResultData
import cn.galritra.data.repository.RobotConnectRepository
import java.util.concurrent.atomic.AtomicLong

class AccessControlViewModel : BaseViewModel() {

    private companion object {
        // An in-flight request older than this is treated as stuck and may be sent again
        private const val FIND_STUCK_ALLOW_MS = 2500L
        private const val ADMIN_STUCK_ALLOW_MS = 2500L
        private const val CANCEL_STUCK_ALLOW_MS = 2500L

        /**
         * The occupy response's result must equal this value before its uuid is kept for later
         * lookup and cancel calls.
         */
        private const val SUCCESS_RESULT_CODE = 2
    }

    val occupyLiveData = MutableLiveData<OccupyResultData>()
    val occupyErrorLiveData = MutableLiveData<String>()

    val findOccupiedResultLiveData = MutableLiveData<Int>()

    val adminPasswordLiveData = MutableLiveData<Boolean>()
    val adminPasswordErrorLiveData = MutableLiveData<String>()

    /**
     * Shared by all device keys, so request ids from this ViewModel never repeat, even across
     * devices.
     */
    private val seq = AtomicLong(0)

    /**
     * Mutable per-device session. uuidAtMs is wall-clock time, while the *StartElapsedMs fields
     * use elapsedRealtime so timeouts are unaffected by clock changes.
     */
    private data class RequestState(
        var requestId: Long,
        var uuid: String = "",
        var uuidAtMs: Long = 0L,

        var findInFlight: Boolean = false,
        var findStartElapsedMs: Long = 0L,

        var adminInFlight: Boolean = false,
        var adminStartElapsedMs: Long = 0L,

        var cancelInFlight: Boolean = false,
        var cancelStartElapsedMs: Long = 0L
    )

    /**
     * One entry per device key. A new request replaces the old entry rather than merging with it.
     */
    private val states = HashMap<String, RequestState>()

    /**
     * Replacing the entry discards any stored uuid and in-flight flags. Callbacks still pending
     * for the older id then fail the id check and are ignored.
     */
    fun beginNewRequest(deviceKey: String): Long {
        val newId = seq.incrementAndGet()
        states[deviceKey] = RequestState(requestId = newId)
        return newId
    }

    /**
     * Removes the entry only if the id matches, so a late call for an old session cannot end a
     * newer one.
     */
    fun endRequest(deviceKey: String, requestId: Long) {
        val st = states[deviceKey] ?: return
        if (st.requestId != requestId) return
        states.remove(deviceKey)
    }

    /**
     * Has no in-flight guard, so each call sends a new occupy request.
     */
    fun initiateOccupyControl(deviceKey: String, requestId: Long, occupyData: OccupyData) {
        rxHttpRequest {
            onRequest = onRequest@{
                val data = RobotConnectRepository.postOccupyControl(occupyData).await()
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onRequest

                // The uuid is kept only on success. Until then, findOccupiedResult and
                // cancelOccupiedRequest return without sending anything.
                if (data.result == SUCCESS_RESULT_CODE && data.uuid.isNotBlank()) {
                    st.uuid = data.uuid
                    st.uuidAtMs = System.currentTimeMillis()
                }
                // Posted whether or not the result was a success, so observers must check the
                // result code themselves.
                occupyLiveData.value = data
            }
            onError = onError@{
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onError
                occupyErrorLiveData.value = it.message ?: getStringExt(R.string.access_control_request_failed)
            }
            loadingType = 0
        }
    }

    fun findOccupiedResult(deviceKey: String, requestId: Long, occupyData: OccupyData) {
        val requestState = states[deviceKey] ?: return
        if (requestState.requestId != requestId) return

        // No uuid means the occupy has not succeeded yet, so there is nothing to look up.
        if (requestState.uuid.isBlank()) return
        val now = SystemClock.elapsedRealtime()

        // Example: a lookup started at 10000 ms blocks calls at 11000 ms (1000 < 2500), but one at
        // 12600 ms (2600 elapsed) sends again.
        if (requestState.findInFlight && (now - requestState.findStartElapsedMs) < FIND_STUCK_ALLOW_MS) return

        // The stored uuid wins over whatever uuid the caller passed.
        val data = if (occupyData.uuid != requestState.uuid) occupyData.copy(uuid = requestState.uuid) else occupyData

        requestState.findInFlight = true
        requestState.findStartElapsedMs = now

        rxHttpRequest {
            onRequest = onRequest@{
                val resultCode = RobotConnectRepository.findOccupiedResult(data).await()
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onRequest

                st.findInFlight = false
                findOccupiedResultLiveData.value = resultCode
            }
            loadingType = 0
            // Failures only clear the flag. Observers get no error value, so the next call can
            // simply retry.
            onError = onError@{
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onError
                st.findInFlight = false
            }
        }
    }

    /**
     * Follows the same guard pattern as findOccupiedResult, but the outcome is only logged and
     * never published to LiveData.
     */
    fun cancelOccupiedRequest(deviceKey: String, requestId: Long, occupyData: OccupyData) {
        val requestState = states[deviceKey] ?: return
        if (requestState.requestId != requestId) return
        if (requestState.uuid.isBlank()) {
            Logger.w("cancelOccupiedRequest ignored: uuid blank, deviceKey=$deviceKey requestId=$requestId")
            return
        }

        val now = SystemClock.elapsedRealtime()
        if (requestState.cancelInFlight && (now - requestState.cancelStartElapsedMs) < CANCEL_STUCK_ALLOW_MS) return

        val data = if (occupyData.uuid != requestState.uuid) occupyData.copy(uuid = requestState.uuid) else occupyData

        requestState.cancelInFlight = true
        requestState.cancelStartElapsedMs = now

        rxHttpRequest {
            onRequest = onRequest@{
                val cancelResult = RobotConnectRepository.cancelOccupiedRequest(data).await()
                Logger.i("cancelOccupiedRequest result=$cancelResult, deviceKey=$deviceKey requestId=$requestId uuid=${data.uuid}")
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onRequest
                st.cancelInFlight = false
            }
            loadingType = 0
            onError = onError@{
                Logger.w("cancelOccupiedRequest error: ${it.message}, deviceKey=$deviceKey requestId=$requestId uuid=${data.uuid}")
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onError
                st.cancelInFlight = false
            }
        }
    }

    fun occupyByAdminPassword(deviceKey: String, requestId: Long, data: OccupiedPasswordData) {
        Logger.i("control IP: ${AUBOSingle.IPAddress}")
        // Unlike lookup and cancel, this call does not need a stored uuid.
        val requestState = states[deviceKey] ?: return
        if (requestState.requestId != requestId) return

        val now = SystemClock.elapsedRealtime()
        if (requestState.adminInFlight && (now - requestState.adminStartElapsedMs) < ADMIN_STUCK_ALLOW_MS) return

        requestState.adminInFlight = true
        requestState.adminStartElapsedMs = now

        rxHttpRequest {
            onRequest = onRequest@{
                val ok = RobotConnectRepository.occupyByAdminPassword(data).await()
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onRequest

                st.adminInFlight = false
                adminPasswordLiveData.value = ok
            }
            loadingType = 0
            onError = onError@{
                val st = states[deviceKey]
                if (st == null || st.requestId != requestId) return@onError
                st.adminInFlight = false
                // Falls back to a localized message when the exception has none.
                adminPasswordErrorLiveData.value =
                    it.message ?: getStringExt(R.string.access_control_admin_password_verify_failed)
            }
        }
    }
}
