// Stand-in for ToastUtils (com.hjq.toast), which no registry here serves. It keeps only what this
// app calls; it is not the library.
package com.hjq.toast

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

/**
 * Shows a system [Toast] on the main thread from any thread. A new toast replaces the one still on
 * screen. The application is found through the framework, so no init call is needed.
 */
object ToastUtils {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var current: Toast? = null

    @JvmStatic
    fun show(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text)
        } else {
            mainHandler.post { showNow(text) }
        }
    }

    private fun showNow(text: CharSequence) {
        val app = application() ?: run {
            Log.w("ToastUtils", "no application to show a toast: $text")
            return
        }
        current?.cancel()
        current = Toast.makeText(app, text, Toast.LENGTH_SHORT).also { it.show() }
    }

    private fun application(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Exception) {
        null
    }
}
