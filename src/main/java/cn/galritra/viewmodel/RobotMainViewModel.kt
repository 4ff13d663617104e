/*
 * Fetches robot info into one-shot events and uploads zipped app logs, one package at a time, on
 * viewModelScope. uploadLogToWorkspace queues a request, or merges it into a queued or running
 * request with the same pack rule code, and starts a worker coroutine if none is active. The
 * worker drains the deque: it packs on IO, uploads, and posts one UploadLogResult per callback id.
 * The deque, activeLogUpload and the worker job are shared state between the entry point and the
 * worker.
 */
package cn.galritra.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.rxHttpRequest
import cn.galritra.baseframe.util.Logger
import cn.galritra.connect.CommonInfo
import cn.galritra.data.bridge.AuboBridgeData
import cn.galritra.data.repository.RobotConnectRepository
import cn.galritra.util.LogPackUtil
import cn.galritra.util.SingleLiveEvent
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RobotMainViewModel : BaseViewModel() {

    /**
     * callbackIds is a LinkedHashSet, so a repeated id is stored once and results go out in
     * first-request order.
     */
    private data class PendingLogUpload(val packRuleCode: Int, val callbackIds: LinkedHashSet<String>)
    data class UploadLogResult(val callbackId: String, val data: AuboBridgeData.UploadLogToWebData)

    private val pendingLogUploads = ArrayDeque<PendingLogUpload>()
    private var activeLogUpload: PendingLogUpload? = null
    private var uploadLogWorkerJob: Job? = null

    var robotCommonInfoLiveData = SingleLiveEvent<CommonInfo>()

    var robotErrorLiveData = SingleLiveEvent<Boolean>()

    /**
     * 上传 App 日志到 WS 工作目录的结果通道。
     */
    val uploadLogToWebLiveData = SingleLiveEvent<UploadLogResult>()


    fun getRobotInfo() {
        rxHttpRequest {
            onRequest = {
                val robotInfo = RobotConnectRepository.getRobotInfo().await()
                if (robotInfo != null) {
                    // A null robot info is reported through the error event, the same as a request
                    // failure.
                    robotCommonInfoLiveData.value = robotInfo
                } else {
                    robotErrorLiveData.value = true
                }
            }
            loadingType = 0
            onError = {
                robotErrorLiveData.value = true
            }
        }
    }



    /**
     * 打包 App 日志为 zip 并上传到 WS 工作目录。
     * 上传完成后通过 [uploadLogToWebLiveData] 通知结果。
     */
    fun uploadLogToWorkspace(context: Context, packRuleCode: Int, callbackId: String) {
        // Example: rule 3 with id "a" is uploading and rule 3 with id "b" arrives. "b" joins the
        // active set and gets the same result, without a second pack.
        val mergedRequest = (activeLogUpload?.takeIf { it.packRuleCode == packRuleCode }
            ?: pendingLogUploads.firstOrNull { it.packRuleCode == packRuleCode })
        if (mergedRequest != null) {
            mergedRequest.callbackIds.add(callbackId)
            return
        }

        pendingLogUploads.addLast(PendingLogUpload(packRuleCode, linkedSetOf(callbackId)))
        // A running worker keeps looping until the deque is empty, so it will pick up this new
        // entry.
        if (uploadLogWorkerJob?.isActive == true) {
            return
        }

        // The application context is used so the coroutine does not hold on to the caller's
        // context.
        val appContext = context.applicationContext
        uploadLogWorkerJob = viewModelScope.launch {
            try {
                processPendingLogUploads(appContext)
            } finally {
                // This runs on completion and on cancellation. Any still-queued requests are
                // dropped without a result, and the next call starts a fresh worker.
                activeLogUpload = null
                pendingLogUploads.clear()
                uploadLogWorkerJob = null
            }
        }
    }

    private suspend fun processPendingLogUploads(context: Context) {
        while (pendingLogUploads.isNotEmpty()) {
            val request = pendingLogUploads.removeFirst()
            // Requests for the same rule that arrive while this one is suspended attach to it
            // through activeLogUpload.
            activeLogUpload = request
            val result = uploadSingleLogPackage(context, request.packRuleCode)
            request.callbackIds.forEach { callbackId ->
                uploadLogToWebLiveData.value = UploadLogResult(callbackId, result)
            }
            activeLogUpload = null
        }
    }

    private suspend fun uploadSingleLogPackage(
        context: Context,
        packRuleCode: Int,
    ): AuboBridgeData.UploadLogToWebData {
        var zipFile: File? = null
        return try {
            zipFile = withContext(Dispatchers.IO) {
                // A null result and a file that does not exist both lead to the failure result.
                LogPackUtil.packToZip(context, packRuleCode)?.takeIf { it.exists() }
            }
            val file = zipFile
            if (file != null) {
                val fileId = RobotConnectRepository.uploadToWs(file).await()
                // A null file id still counts as status 1, with an empty id.
                AuboBridgeData.UploadLogToWebData(1, fileId ?: "")
            } else {
                uploadLogFailedResult()
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the worker stops and its finally block clears the state.
            if (e is CancellationException) throw e
            Logger.e("上传 App 日志失败: ${e.message}")
            uploadLogFailedResult()
        } finally {
            // NonCancellable lets the temporary zip be deleted even after the job is cancelled.
            zipFile?.let { file ->
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { file.delete() }
                }
            }
        }
    }

    private fun uploadLogFailedResult(): AuboBridgeData.UploadLogToWebData {
        return AuboBridgeData.UploadLogToWebData(0, "")
    }
}
