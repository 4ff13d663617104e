/*
 * Supplies device facts (language, model, build increment, device codename checks) and a
 * persistent device ID. getDeviceID fills the cached weakDeviceID on first use: it adopts a value
 * stored under KEY_SETTINGS_ID through SettingsPropertiesUtil, and if none exists derives one from
 * the VAID, then the OAID, then a random UUID, writing the result back under the same key so later
 * processes read the same ID. getUpdateFrequentlyParam builds a small map of request parameters
 * from the language and region.
 */
package cn.galritra.common.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.ArrayMap

import cn.galritra.common.extensions.getApplication
import cn.galritra.common.log.Logger

import com.miui.deviceid.IdentifierManager

import java.io.IOException
import java.util.Locale
import java.util.UUID

object DeviceUtil {
    private const val TAG = "DeviceUtils"
    private const val PREF_NAME_GUID = ".guid"
    private const val KEY_SETTINGS_ID = "mi_health_id"
    /**
     * In-memory copy of the device ID; empty until getDeviceID resolves it, after which
     * updateSettingsId refuses to overwrite it.
     */
    private var weakDeviceID: String? = null


    fun getUpdateFrequentlyParam(): Map<String, String> {
        // Keys are short codes, "la" for language and "l" for region; the region entry is skipped
        // only when getMiuiRegion returns null.
        val params: MutableMap<String, String> = ArrayMap(2)
        params[PARAM_KEY_LANGUAGE] = getLanguage()
        val region = getMiuiRegion()
        if (region != null) {
            params[PARAM_KEY_LOCALE] = region
        }
        return params
    }


    /**
     * Locale.toString form, e.g. "en_US", or "zh_CN_#Hans" when a script is set.
     */
    fun getLanguage(): String =
        Locale.getDefault().toString()

    fun getDeviceModel(): String = Build.MODEL

    fun getMiuiVersion() = Build.VERSION.INCREMENTAL

    /**
     * Returns null instead of throwing when the identifier library fails; initAsNewDevice treats
     * an empty result the same as null.
     */
    fun getVAID(context: Context?): String? {
        var string: String? = null;
        try {
            string = IdentifierManager.getVAID(context)
        } catch (e: Exception) {
            Logger.e(TAG, "can't get vaid")
            string = null;
        }
        return string
    }

    fun getOAID(context: Context?): String? {
        var string: String? = null;
        try {
            string = IdentifierManager.getOAID(context)
        } catch (e: Exception) {
            Logger.e(TAG, "can't get oaid")
            string = null;
        }
        return string
    }

    fun getMiuiRegion(): String? {
        return ""
    }

    fun getAppVersion() = 1

    fun getDeviceName(cnt: Context?): String {
        return ""
    }

    private fun getLegacyGUID(cnt: Context): String? {
        return cnt.getSharedPreferences(PREF_NAME_GUID, Context.MODE_PRIVATE)
            .getString("id", null);
    }

    /**
     * Double-checked lock: the unlocked test skips synchronization once an ID is cached, and the
     * second test inside the lock keeps two racing threads from both deriving an ID.
     */
    fun getDeviceID(context: Context): String? {
        if (TextUtils.isEmpty(weakDeviceID)) {
            synchronized(DeviceUtil::class.java) {
                if (TextUtils.isEmpty(weakDeviceID)) {
                    checkSettingsId(context)
                }
            }
        }
        return weakDeviceID
    }

    /**
     * A stored non-empty ID is adopted as is; a new one is derived only when nothing is stored.
     */
    private fun checkSettingsId(context: Context) {
        val settingsId = SettingsPropertiesUtil.getString(context, KEY_SETTINGS_ID, null)
        if (!TextUtils.isEmpty(settingsId)) {
            weakDeviceID = settingsId
        } else {
            checkLocalCache(context)
        }
    }

    fun getOldHealthUniqueId(): String? {
        return SettingsPropertiesUtil.getString(getApplication(), KEY_SETTINGS_ID, null)
    }

    private fun checkLocalCache(context: Context) {
        try {
            initAsNewDevice(context)
        } catch (exception: IOException) {
            Logger.d(TAG, "get local cache failed, %s", exception.message)
            initAsNewDevice(context)
        } catch (exception: InterruptedException) {
            Logger.d(TAG, "get local cache failed, %s", exception.message)
            initAsNewDevice(context)
        }
    }

    /**
     * Tried in order VAID, then OAID, then a random UUID; the "guid-" prefix lets a generated
     * value be told apart from the identifier-based ones.
     */
    private fun initAsNewDevice(context: Context) {
        val vaid = getVAID(context)
        if (!TextUtils.isEmpty(vaid)) {
            updateSettingsId(context, vaid)
            Logger.d(TAG, "init deviceId with vaid")
        } else {
            val oaid = getOAID(context)
            if (!TextUtils.isEmpty(oaid)) {
                updateSettingsId(context, oaid)
                Logger.d(TAG, "init deviceId with oaid")
            } else {
                val guid = UUID.randomUUID().toString()
                updateSettingsId(context, "guid-$guid")
                Logger.d(TAG, "init deviceId with guid")
            }
        }
    }

    /**
     * First writer wins: once weakDeviceID is non-empty, later calls are ignored, so the cached
     * and the stored value stay the same within a process.
     */
    private fun updateSettingsId(context: Context, id: String?) {
        if (!TextUtils.isEmpty(weakDeviceID)) {
            return
        }
        weakDeviceID = id
        SettingsPropertiesUtil.setString(context, KEY_SETTINGS_ID, weakDeviceID)
    }

    private fun removeLegacyGUID(context: Context) {
        context.getSharedPreferences(PREF_NAME_GUID, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SETTINGS_ID)
            .apply()
    }

    private const val PARAM_KEY_DEVICE_ID = "d"
    private const val PARAM_KEY_APP_VERSION = "av"
    private const val PARAM_KEY_FLAVOR = "fl"
    private const val PARAM_KEY_MIUI_VERSION = "v"
    private const val PARAM_KEY_LANGUAGE = "la"
    private const val PARAM_KEY_LOCALE = "l"
    private const val PARAM_KEY_MODEL = "m"


    fun isCetus(): Boolean {
        return "cetus" == Build.DEVICE
    }

    /**
     * True only on the device with codename "cetus" whose current display width is at least 1860
     * pixels.
     */
    fun isCetusUnfoldMode(context: Context): Boolean {
        val metrics = context.resources.displayMetrics
        return isCetus() && metrics.widthPixels >= 1860
    }
}
