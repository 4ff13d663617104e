package cn.galritra.baseframe.ext

import cn.galritra.util.GsonUtil

/**
 * [any] as a JSON string ("null" for null), written by the app's shared Gson.
 */
fun toJsonStr(any: Any?): String = GsonUtil.toJson(any)
