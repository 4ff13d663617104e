/*
 * Sets the Compose content of this screen inside the app theme and a background surface that fills
 * the screen. Within that surface it hides the system bars in a way that depends on the platform
 * version. It then calls getPermission and shows RobotSelect.
 */
package cn.galritra.ui.activity

import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import cn.galritra.ui.theme.AUBOStudioTheme
import cn.galritra.ui.widget.RobotSelect

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AUBOStudioTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // On API 30 and up, the status and navigation bars are hidden together, and a
                    // swipe brings them back only for a short time.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        window.insetsController?.apply {
                            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    } else {
                        // Older versions use the deprecated fullscreen flag, passed as both value
                        // and mask so only that bit changes.
                        @Suppress("DEPRECATION")
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    getPermission()
                    RobotSelect()
                }
            }
        }
    }
}
