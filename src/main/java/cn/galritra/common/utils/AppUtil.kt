/*
 * Holds the process-wide Application reference and two channel flags, and derives app facts from
 * them: version name and code, layout direction, font scale, whether a given package is installed
 * at a matching version, and opening the store listing. init must run once before anything reads
 * app, since versionName, versionCode, supportMiuiFunction and both market methods go through it.
 * The version values are computed lazily on first read and then cached for the life of the
 * process. goMiOrPlayMarket picks the store by the isPlayChannel flag set through setPlayChannel.
 */
package cn.galritra.common.utils

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.TextUtils
import android.util.AndroidRuntimeException

import androidx.core.content.pm.PackageInfoCompat
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat

import cn.galritra.common.R
import cn.galritra.common.log.Logger

import java.util.Locale

import kotlin.jvm.JvmStatic

object AppUtil {

    private const val TAG = "AppUtil"

    /**
     * 判断应用是否是google市场的
     */
    var isPlayChannel = false
        private set

    fun setPlayChannel(isPlayChannel: Boolean) {
        AppUtil.isPlayChannel = isPlayChannel
    }

    /**
     * 判断应用是否是dev
     */
    var isDevChannel = false
        private set

    fun setDevChannel(isDevChannel: Boolean) {
        AppUtil.isDevChannel = isDevChannel
    }

    @Volatile
    private var sApp: Application? = null


    /**
     * Throws on a second call, even with the same instance, so callers that may run twice must
     * guard with hasInit.
     */
    fun init(app: Application) {
        if (sApp != null) {
            throw AndroidRuntimeException("App already init")
        }
        AppUtil.sApp = app
    }

    fun hasInit(): Boolean {
        return sApp != null
    }

    /**
     * Throws instead of returning null when init has not run yet.
     */
    @JvmStatic
    val app: Application
        get() {
            if (sApp == null) {
                throw AndroidRuntimeException("Please call AppUtil.init(Application app)")
            }
            return sApp!!
        }

    val isMainThread: Boolean
        get() = Looper.getMainLooper().thread === Thread.currentThread()


    @JvmStatic
    val versionName: String by lazy {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    val versionCode: Long by lazy {
        PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
    }

    @JvmStatic
    val isRTLDirection: Boolean
        get() = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun getTxtFontSize(context: Context): Float {
        return context.resources.configuration.fontScale
    }

    const val PACKAGE_NAME_AUBO = "cn.galritra"

    @JvmStatic
    fun Application.hasPackage(pkgName: String): Boolean {
        // True only when pkgName is installed and its version name either starts with "2" and has
        // a second dot-separated part above 15, or starts with "9". For example "2.16.0" splits to
        // ["2","16","0"] and passes, "2.15.3" fails, and "9.0" passes without the split check.
        if (MarketUtil.checkAppInstalled(this, pkgName)) {
            val info = MarketUtil.getPackageInfo(this, pkgName)
            if (info.versionName?.startsWith("2") == true) {
                Logger.i(TAG, "info.versionName is ${info.versionName}")
                if (info.versionName!!.split(".").run {
                        Logger.i(TAG, "stringSplit is $this")
                        !this.isNullOrEmpty() && this.size >= 2 && this[1].toInt() > 15
                    }) {
                    Logger.i(TAG, "stringSplit is ${info.versionName!!.split(".")[1].toInt()}")
                    return true
                }
            } else if (info.versionName?.startsWith("9") == true) {
                return true
            }
        }
        return false
    }

    // 这里用包名判断
    fun supportMiuiFunction() =
        TextUtils.equals(AppUtil.app.packageName, PACKAGE_NAME_AUBO)
                && RomUtils.isXiaomi()
                && !SystemProperties.isGlobalMiuiRom()

    /**
     * Opens the listing for this app's own package name; failures are logged, never thrown to the
     * caller.
     */
    fun goMiOrPlayMarket() {
        when (isPlayChannel) {
            false -> goMiMarket()
            true -> goPlayStore()
        }
    }


    private fun goMiMarket() {
        val uri: Uri = Uri.parse("mimarket://comments?id=${app.packageName}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Needed because the activity is started from the Application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            app.startActivity(intent)
        } catch (e: Exception) {
            Logger.e("Market", e.message)
        }
    }


    private fun goPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=${app.packageName}")
        // Restricting the intent to com.android.vending makes this first attempt fail when that
        // app is absent, which leads to the browser fallback below.
        intent.setPackage("com.android.vending")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            app.startActivity(intent)
        } catch (e: Exception) {
            Logger.e(TAG, "goPlayStore 1: ${e.message}")
            // Fallback to any handler for the web URL; if that also fails, the user gets a generic
            // error toast.
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                app.startActivity(intent)
            } catch (e: Exception) {
                Logger.e(TAG, "goPlayStore 2: ${e.message}")
                ToastUtil.showToast(R.string.common_hint_unkonwn_error)
            }
        }
    }

}
