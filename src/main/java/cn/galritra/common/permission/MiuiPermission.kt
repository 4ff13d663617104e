/*
 * Builds a permission request with a description per permission and runs it through a fragment
 * with no UI attached to the host activity or fragment. A caller constructs it around a
 * FragmentActivity or a Fragment, sets permissions and descriptions, then calls request, which
 * checks the input, finds or adds a PermissionInvisibleFragment under a fixed tag and hands itself
 * to requestNow. The fragment later calls endRequest, which delivers the result to the callback,
 * removes the fragment and clears the pending flag so that a new request can start.
 */
package cn.galritra.common.permission

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import cn.galritra.common.log.Logger
import cn.galritra.common.utils.ArrayUtils
import com.permissionx.guolindev.callback.RequestCallback

class MiuiPermission {

    companion object {
        const val TAG = "MiuiPermission"
        private const val FRAGMENT_TAG = "PermissionInvisibleFragment"
    }

    private var permissionList: List<String>? = null
    private var descList: List<String>? = null
    private var requestCallback: RequestCallback? = null
    private var inRequestFlow = false

    /**
     * Each constructor sets only one of these two hosts, and getFragmentManager picks the manager
     * from whichever is set.
     */
    private var fragment: Fragment? = null
    private var activity: FragmentActivity? = null

    constructor(activity: FragmentActivity) {
        this.activity = activity
    }

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    fun permission(permission: String, description: String): MiuiPermission {
        permissionList = listOf(permission)
        descList = listOf(description)
        return this
    }

    fun permissions(permissions: List<String>, descriptions: List<String>): MiuiPermission {
        permissionList = permissions
        descList = descriptions
        return this
    }

    fun request(callback: RequestCallback?) {
        // A request made while another is still pending is dropped, not queued; the flag is
        // cleared in endRequest, or at once when no request could be started.
        if (inRequestFlow) {
            return
        }
        Logger.i(TAG, "start request permissionList $permissionList; descList $descList")
        // This throws before inRequestFlow is set, so a rejected call leaves no request pending.
        checkParamValid()
        inRequestFlow = true
        requestCallback = callback
        // The non-null assertion rests on checkParamValid having rejected an empty list. When no
        // fragment can be obtained, the callback is never invoked.
        getInvisibleFragment()?.requestNow(this, permissionList!!, descList) ?: run { inRequestFlow = false }
    }

    internal fun endRequest(
        allGranted: Boolean, grantedList: List<String>, deniedList: List<String>
    ) {
        Logger.i(TAG, "end request grantedList $grantedList; deniedList $deniedList")
        requestCallback?.onResult(allGranted, grantedList, deniedList)
        // The callback runs before the flag is cleared, so a new request made from inside onResult
        // is dropped by the guard in request.
        removeInvisibleFragment()
        inRequestFlow = false
    }

    private fun checkParamValid() {
        if (null == activity && null == fragment) {
            throw IllegalStateException("activity and fragment can not both be null !")
        }
        if (ArrayUtils.isEmpty(permissionList)) {
            throw IllegalStateException("permissionList can not be null !")
        }
    }

    private fun removeInvisibleFragment() {
        val invisibleFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG)
        Logger.i(TAG, "removeInvisibleFragment $invisibleFragment")
        invisibleFragment?.let {
            try {
                getFragmentManager().beginTransaction().remove(it).commitNowAllowingStateLoss()
            } catch (e: Exception) {
                Logger.i(TAG, "removeInvisibleFragment exception $e")
            }
        }
    }

    /**
     * A host fragment gets the invisible fragment as a child; otherwise it goes on the activity's
     * manager.
     */
    private fun getFragmentManager(): FragmentManager =
        fragment?.childFragmentManager ?: activity!!.supportFragmentManager

    private fun getInvisibleFragment(): PermissionInvisibleFragment? {
        try {
            val existedFragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG)
            Logger.i(TAG, "findFragmentByTag existedFragment is $existedFragment")
            return if (null != existedFragment) {
                // The fragment is reused across requests. A different fragment under this tag
                // makes the cast throw, which is logged and yields null.
                existedFragment as PermissionInvisibleFragment
            } else {
                val invisibleFragment = PermissionInvisibleFragment()
                // The commit runs synchronously, so the returned fragment is already added when
                // requestNow is called.
                getFragmentManager().beginTransaction()
                    .add(invisibleFragment, FRAGMENT_TAG)
                    .commitNowAllowingStateLoss()
                invisibleFragment
            }
        } catch (e: Exception) {
            Logger.i(TAG, "get invisibleFragment exception $e")
        }
        return null
    }
}
