/*
 * Exposes one shared MMKV store under a fixed ID, opened lazily with synchronized first access.
 */
package cn.galritra.ext

import com.tencent.mmkv.MMKV

val mmkv: MMKV by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    MMKV.mmkvWithID("aubo_studio_mmkv_storage")
}
