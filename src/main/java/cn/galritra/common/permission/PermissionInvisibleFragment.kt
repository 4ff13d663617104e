/*
 * Runs the system permission dialogs for MiuiPermission from a fragment with no UI. requestNow
 * waits until onCreate has run, takes ACCESS_BACKGROUND_LOCATION out of the list and launches the
 * other permissions together. When descriptions match the permissions one to one and
 * supportMiuiPermissionEnable holds, each description is placed right after its permission in the
 * launched array. Results are handled on the main thread through postForResult. If every
 * foreground permission is granted and background location was asked for, a second launch requests
 * it alone, and tempGrantedList and tempDeniedList carry the first results across. Every path that
 * handles a result ends in MiuiPermission.endRequest.
 */
package cn.galritra.common.permission

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.fragment.app.Fragment
import cn.galritra.common.extensions.add
import cn.galritra.common.extensions.supportMiuiPermissionEnable
import cn.galritra.common.log.Logger

internal class PermissionInvisibleFragment : Fragment() {

    companion object {
        const val TAG = "MiuiPermissionFragment"
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Together with onDestroy this gives three states: both false before creation, which is the
     * only state in which requestNow retries, then created, then destroyed.
     */
    private var onCreate = false
    private var onDestroy = false

    private var miuiPermission: MiuiPermission? = null
    /**
     * Per-request state, reset at the start of each requestNow because the fragment instance is
     * reused.
     */
    private var needSingleRequestBackgroundLocation = false
    private var backGroundLocationDesc: String? = null

    // Registered as the fragment is made (registration is refused once it is created); the results
    // are handled in a posted task.
    private val requestMultiplePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(RequestMultiplePermissions()) { postForResult { onRequestMultiplePermissionsResult(it) } }
    private val requestBackgroundLocationLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(RequestMultiplePermissions()) { postForResult { onRequestBackgroundLocationPermissionResult(it) } }

    /**
     * Foreground results kept between the first launch and the background-location launch.
     */
    private val tempGrantedList = mutableListOf<String>()
    private val tempDeniedList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.i(TAG, "onCreate")
        onCreate = true
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.i(TAG, "onDestroy")
        onCreate = false
        onDestroy = true
    }

    /**
     * granted takes the value of the last map entry visited, and a null or empty map counts as
     * denied. Foreground denials never reach this method, so the outcome follows the background
     * grant alone. For example, if CAMERA is granted and then background location is granted, the
     * call is endRequest(true, [CAMERA, ACCESS_BACKGROUND_LOCATION], []).
     */
    private fun onRequestBackgroundLocationPermissionResult(grantResultMap: Map<String, Boolean>?) {
        Logger.i(
            TAG, "onRequestBackgroundLocationPermissionResult " +
                    "granted: $grantResultMap temp granted $tempGrantedList tempDenied $tempDeniedList"
        )
        // These are the same list objects, not copies, so the lists passed to the callback are
        // cleared by the next requestNow.
        val grantedList = tempGrantedList
        val deniedList = tempDeniedList
        var granted = false
        grantResultMap?.entries?.forEach { (_, grantedTemp) ->
            granted = grantedTemp
        }
        if (granted) {
            grantedList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            deniedList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        miuiPermission?.endRequest(deniedList.isEmpty(), grantedList, deniedList)
    }

    private fun onRequestMultiplePermissionsResult(grantResultMap: Map<String, Boolean>?) {
        val grantedList: List<String> = mutableListOf()
        val deniedList: List<String> = mutableListOf()
        grantResultMap?.forEach { (permission, granted) ->
            if (granted) {
                grantedList.add(permission)
            } else {
                deniedList.add(permission)
            }
        }

        // A null or empty map also lands here. For example, a request for only
        // ACCESS_BACKGROUND_LOCATION launches an empty array and then goes straight to the
        // background request.
        if (deniedList.isEmpty()) {
            if (!needSingleRequestBackgroundLocation) {
                miuiPermission?.endRequest(deniedList.isEmpty(), grantedList, deniedList)
            } else {
                // Background location is requested on its own once the other permissions are granted
                tempGrantedList.addAll(grantedList)
                tempDeniedList.addAll(deniedList)
                val desc = backGroundLocationDesc
                if (desc.isNullOrEmpty()) {
                    requestBackgroundLocationLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                } else {
                    requestBackgroundLocationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            desc
                        )
                    )
                }
            }
        } else {
            // On API 30 and above, background location is reported as denied without being asked.
            // Below API 30 it appears in neither list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needSingleRequestBackgroundLocation) {
                deniedList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            miuiPermission?.endRequest(deniedList.isEmpty(), grantedList, deniedList)
        }
    }

    /**
     * Defers handling to a later turn of the main message loop instead of running it inside the
     * launcher callback.
     */
    private fun postForResult(callback: () -> Unit) {
        handler.post { callback.invoke() }
    }

    fun requestNow(
        permission: MiuiPermission,
        permissionList: List<String>,
        descList: List<String>?
    ) {

        // Retries every 300 ms until onCreate or onDestroy has run.
        if (!onCreate && !onDestroy) {
            Logger.i(TAG, "onCreate false post task delay")
            handler.postDelayed({ this.requestNow(permission, permissionList, descList) }, 300)
            return
        }

        // A destroyed fragment delivers no result for this request.
        if (onDestroy) {
            return
        }

        needSingleRequestBackgroundLocation = false
        tempGrantedList.clear()
        tempDeniedList.clear()
        backGroundLocationDesc = null
        miuiPermission = permission
        val descSize = descList?.size ?: 0
        val permissionListSize = permissionList.size
        val requestList: List<String> = mutableListOf()

        // For example, [CAMERA, ACCESS_BACKGROUND_LOCATION] with descriptions [d1, d2] gives
        // requestList [CAMERA, d1] and backGroundLocationDesc d2. If the sizes differ, it gives
        // [CAMERA] and no description.
        if (descSize == permissionListSize && supportMiuiPermissionEnable()) {
            // Each permission is followed by its description in the request list
            for (i in 0 until descSize) {
                val permissionItem = permissionList[i]
                if (permissionItem != Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    requestList.add(permissionItem)
                    requestList.add(descList!![i])
                } else {
                    backGroundLocationDesc = descList!![i]
                    needSingleRequestBackgroundLocation = true
                }
            }
        } else {
            permissionList.forEach {
                if (it != Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    requestList.add(it)
                } else {
                    needSingleRequestBackgroundLocation = true
                }
            }
        }
        Logger.i(
            TAG,
            "requestNow requestList:$requestList;bgPermission:" +
                    "$needSingleRequestBackgroundLocation;bgPermissionDesc:$backGroundLocationDesc"
        )
        requestMultiplePermissionLauncher.launch(requestList.toTypedArray())
    }

}
