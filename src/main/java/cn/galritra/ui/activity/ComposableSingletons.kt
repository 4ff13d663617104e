/*
 * Holds one shared composable lambda that renders Greeting with the fixed text Android.
 */
package cn.galritra.ui.activity

import androidx.compose.runtime.Composable

/**
 * MainActivity 中不捕获外部状态的 Composable lambda 单例。
 */
@Suppress("ktlint:standard:backing-property-naming")
internal object ComposableSingletons {
    val greeting: @Composable () -> Unit = {
        Greeting("Android")
    }
}
