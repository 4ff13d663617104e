package cn.galritra.baseframe.ext

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cn.galritra.baseframe.base.appContext

/**
 * The string resource [id], in the application's current language.
 */
fun getStringExt(@StringRes id: Int): String = appContext.getString(id)

/**
 * This colour resource id as a colour value, e.g. `R.color.black.getColorExt()`.
 */
fun @receiver:ColorRes Int.getColorExt(): Int = ContextCompat.getColor(appContext, this)
