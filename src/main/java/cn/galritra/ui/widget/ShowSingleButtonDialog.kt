/*
 * Shows an AlertDialog with a single button that the user cannot cancel. The back key or an
 * outside touch won't close it, so pressing the button is the only way out. Pressing it dismisses
 * the dialog first and then runs the optional callback.
 */
package cn.galritra.ui.widget

import android.content.Context
import androidx.appcompat.app.AlertDialog

fun showSingleButtonDialog(
    context: Context,
    title: String,
    message: String,
    buttonText: String,
    onButtonClick: (() -> Unit)? = null
) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setCancelable(false)
    builder.setPositiveButton(buttonText) { dialogInterface, _ ->
        dialogInterface.dismiss()
        onButtonClick?.invoke()
    }
    val dialog = builder.create()
    dialog.show()
}
