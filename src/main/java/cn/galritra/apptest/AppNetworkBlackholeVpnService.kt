package cn.galritra.apptest

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import cn.galritra.baseframe.util.Logger
import cn.galritra.apptest.AppNetworkBlackholeController.State
import java.net.InetAddress

/**
 * The VPN of [AppNetworkBlackholeController]: all IPv4 and IPv6 routes of this app alone go into a
 * TUN interface that nothing reads, so what the app sends is dropped there and no answer comes back.
 * Each start establishes the interface (ACTIVE, or ERROR with the reason); [ACTION_STOP] closes it
 * (STOPPED).
 */
class AppNetworkBlackholeVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopBlackhole()
            return START_NOT_STICKY
        }
        if (tunnel == null) {
            tunnel = try {
                Builder()
                    .setSession("App network blackhole")
                    .addAddress(InetAddress.getByName("10.255.255.1"), 32)
                    .addAddress(InetAddress.getByName("fd00:255::1"), 128)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addRoute(InetAddress.getByName("::"), 0)
                    .addAllowedApplication(packageName)
                    .establish()
            } catch (e: Exception) {
                Logger.e(TAG, "establish failed", e)
                fail("测试 VPN 接口无法建立：${e.message ?: e.javaClass.simpleName}")
                return START_NOT_STICKY
            }
            if (tunnel == null) {
                fail("测试 VPN 接口无法建立：未授权或授权已被撤销")
                return START_NOT_STICKY
            }
        }
        Logger.i(TAG, "blackhole active")
        AppNetworkBlackholeController.report(State.ACTIVE, null)
        return START_NOT_STICKY
    }

    /** Another VPN or the user took the permission back: the app's network is whole again. */
    override fun onRevoke() = stopBlackhole()

    override fun onDestroy() {
        tunnel?.close()
        tunnel = null
        super.onDestroy()
    }

    private fun fail(reason: String) {
        stopSelf()
        AppNetworkBlackholeController.report(State.ERROR, reason)
    }

    private fun stopBlackhole() {
        tunnel?.close()
        tunnel = null
        stopSelf()
        AppNetworkBlackholeController.report(State.STOPPED, null)
    }

    companion object {
        private const val TAG = "AppNetworkBlackholeVpnService"
        const val ACTION_STOP = "cn.galritra.apptest.action.STOP_BLACKHOLE"
    }
}
