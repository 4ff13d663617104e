package cn.galritra.ui.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

private const val REQUEST_CODE_LOCATION = 1001

/**
 * Asks, once when the screen is first composed, for the location permissions that the robot
 * search needs for the Wi-Fi's details; permissions already granted are not asked again.
 */
@Composable
fun getPermission() {
    val activity = LocalContext.current as Activity
    LaunchedEffect(Unit) {
        val missing = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE_LOCATION)
        }
    }
}
