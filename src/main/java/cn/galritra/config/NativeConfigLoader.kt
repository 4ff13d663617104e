/*
 * Reads the raw native_config resource as UTF-8 text and parses it into a NativeConfig. Any
 * failure is logged and returns null.
 */
package cn.galritra.config

import android.content.Context

import cn.galritra.R
import cn.galritra.baseframe.util.Logger
import cn.galritra.util.GsonUtil

object NativeConfigLoader {

    fun load(context: Context): NativeConfig? {
        return runCatching {
            val json = context.resources.openRawResource(R.raw.native_config)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // A null parse result becomes an exception here, so it is logged and handled like a
            // read or parse error.
            requireNotNull(GsonUtil.fromJson(json, NativeConfig::class.java)) {
                "native_config.json is empty"
            }
        }.onFailure {
            Logger.e(TAG, "Failed to load native_config.json", it)
        }.getOrNull()
    }

    private const val TAG = "NativeConfigLoader"
}
