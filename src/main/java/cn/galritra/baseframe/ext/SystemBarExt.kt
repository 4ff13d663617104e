package cn.galritra.baseframe.ext

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Immersive status bar: the content is laid out under the status bar, which gets [color]
 * (0 = transparent).
 *
 * @param darkMode true for dark status bar icons (a light background), false for light icons
 */
fun Activity.immersive(@ColorInt color: Int, darkMode: Boolean) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = color
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = darkMode
}

/**
 * Colours the bottom navigation bar: white with dark buttons when [isLight], otherwise black
 * with light buttons.
 */
fun Activity.setNavigationBar(isLight: Boolean) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.navigationBarColor = if (isLight) Color.WHITE else Color.BLACK
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = isLight
}
