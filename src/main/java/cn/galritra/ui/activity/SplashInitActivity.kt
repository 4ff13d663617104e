/*
 * Splash screen that hands off to a running RobotMainActivity, or requests notification and
 * storage permissions and then opens SearchDeviceActivity. Every permission outcome calls
 * startSearchDeviceActivity, which resets logging and posts a delayed launch on a main-thread
 * Handler; the launch only fires while the activity is at least STARTED. Two flags keep a launch
 * pending while the user is away, such as on the permission settings page, and allow only one
 * start; onResume reposts the launch and onDestroy removes it.
 */
package cn.galritra.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import cn.galritra.BuildConfig
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.util.LogFileHelper
import cn.galritra.baseframe.util.Logger
import cn.galritra.common.utils.AppUtil
import cn.galritra.data.AUBOSingle
import cn.galritra.databinding.ActivitySplashInitBinding
import cn.galritra.util.LogStorageUtil
import cn.galritra.viewmodel.RobotMainViewModel

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

class SplashInitActivity : BaseActivity<RobotMainViewModel, ActivitySplashInitBinding>() {

    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Set once SearchDeviceActivity has been started, so any later run of the runnable or of
     * onResume does nothing.
     */
    private var hasStartedNextActivity = false
    /**
     * Marks a requested search-page launch that has not happened yet; it stays true in the
     * background so onResume can retry.
     */
    private var pendingSearchDeviceStart = false
    private val startSearchDeviceRunnable = Runnable {
        launchSearchDeviceIfForeground()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // If the main screen already exists, it is brought to the front with the activities above
        // it cleared, and the splash finishes without asking for permissions.
        if (RobotMainActivity.isRunning()) {
            startActivity(
                Intent(this, RobotMainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                },
            )
            finish()
            return
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Consuming every inset keeps the full-screen splash root from being padded by the system
        // bars.
        ViewCompat.setOnApplyWindowInsetsListener(mBind.layoutSplashRoot) { _, _ ->
            WindowInsetsCompat.CONSUMED
        }
        this.immersive(0, true)
        this.setNavigationBar(false)
        // All three branches show the version name; only the image differs, shown for common or
        // custom builds and hidden otherwise.
        if (BuildConfig.IS_COMMON) {
            mBind.imageView.visibility = View.VISIBLE
            mBind.tvSplashVersion.text = AppUtil.versionName
        } else if (BuildConfig.IS_CUSTOM) {
            mBind.imageView.visibility = View.VISIBLE
            mBind.tvSplashVersion.text = AppUtil.versionName
        } else {
            mBind.imageView.visibility = View.GONE
            mBind.tvSplashVersion.text = AppUtil.versionName
        }
        initPermission()
    }

    private fun initPermission() {
        val permissions = mutableListOf<String>()
        permissions.add(Permission.POST_NOTIFICATIONS)
        permissions.add(Permission.WRITE_EXTERNAL_STORAGE)
        if (permissions.isEmpty()) {
            startSearchDeviceActivity()
            return
        }
        XXPermissions.with(this).permission(permissions).request(object : OnPermissionCallback {
            override fun onGranted(permissions: List<String>, all: Boolean) {
                Logger.i("Permission granted successfully：$permissions")
                startSearchDeviceActivity()
            }

            // A permanent denial opens the settings page, and the search page follows once the user
            // is back (onResume). Other denials continue to the search page.
            override fun onDenied(permissions: List<String>, never: Boolean) {
                Logger.i("Permission denied：$permissions")
                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                if (never) {
                    XXPermissions.startPermissionActivity(this@SplashInitActivity, permissions)
                    startSearchDeviceActivity()
                } else {
                    startSearchDeviceActivity()
                }
            }
        })
    }

    fun startMainActivity() {
        resetLogPermission()
        startActivity(Intent(this, RobotMainActivity::class.java))
        finish()
    }

    fun startSearchDeviceActivity() {
        resetLogPermission()
        pendingSearchDeviceStart = true
        // Removing first keeps a single pending launch: calls at 0 ms and 300 ms give one launch
        // at about 1300 ms.
        splashHandler.removeCallbacks(startSearchDeviceRunnable)
        splashHandler.postDelayed(startSearchDeviceRunnable, SEARCH_DEVICE_DELAY_MS)
    }

    private fun launchSearchDeviceIfForeground() {
        if (hasStartedNextActivity || !pendingSearchDeviceStart) return
        // In the background the pending flag stays true, so onResume can try again.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || isFinishing || isDestroyed) {
            return
        }
        // The flags change before startActivity, so a second queued run returns at the first
        // check.
        pendingSearchDeviceStart = false
        hasStartedNextActivity = true
        startActivity(Intent(this, SearchDeviceActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (pendingSearchDeviceStart && !hasStartedNextActivity) {
            splashHandler.removeCallbacks(startSearchDeviceRunnable)
            splashHandler.post(startSearchDeviceRunnable)
        }
    }

    override fun onDestroy() {
        splashHandler.removeCallbacks(startSearchDeviceRunnable)
        super.onDestroy()
    }

    /**
     * Clears the log file cache, reinitialises Logger with the log directory and file prefix, and
     * clears the download directory cache; both navigation methods call it first.
     */
    fun resetLogPermission() {
        LogFileHelper.clearCache()
        Logger.init(this, AUBOSingle.LOG_DIR, AUBOSingle.LOG_FILE_NAME_PRE)
        LogStorageUtil.clearDownloadDirCache()
    }

    companion object {
        private const val SEARCH_DEVICE_DELAY_MS = 1000L
    }
}
