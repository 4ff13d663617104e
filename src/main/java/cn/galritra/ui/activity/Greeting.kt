/*
 * Shows a Material 3 Text reading "Hello <name>!" with the caller's modifier applied.
 */
package cn.galritra.ui.activity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A greeting line, "Hello <name>!".
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(text = "Hello $name!", modifier = modifier)
}
