/*
 * Builds a debug settings dialog in code. It loads the stored AppTestRuntimeConfig settings to
 * prefill a switch and the IP and port fields, then lays them out vertically with labels. On save
 * it checks the inputs, stores them through AppTestRuntimeConfig.save, passes them to onSaved, and
 * then dismisses the dialog.
 */
package cn.galritra.apptest

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * 开发调试设置弹窗。
 */
internal class AppTestSettingsDialog(
    private val context: Context,
    private val onSaved: (AppTestRuntimeConfig.Settings) -> Unit
) {
    fun show() {
        val initial = AppTestRuntimeConfig.load(context)
        val floatingSwitch = Switch(context).apply {
            text = "悬浮测试模块"
            textSize = 15f
            isChecked = initial.floatingPanelEnabled
            setTextColor(Color.parseColor("#1D252C"))
        }
        val ipInput = EditText(context).apply {
            hint = "例如 172.18.5.18"
            setText(initial.frontendServerIp)
            // Moves the cursor to the end of the prefilled text so typing appends to it.
            setSelection(text.length)
            inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_URI
            isSingleLine = true
        }
        val portInput = EditText(context).apply {
            hint = "例如 9090"
            setText(initial.frontendServerPort.toString())
            setSelection(text.length)
            inputType = EditorInfo.TYPE_CLASS_NUMBER
            isSingleLine = true
        }

        val contentView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(6), dp(24), 0)
            addView(
                floatingSwitch,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(TextView(context).apply {
                text = "前端服务 IP"
                textSize = 13f
                setTextColor(Color.parseColor("#607D8B"))
                setPadding(0, dp(16), 0, 0)
            })
            addView(
                ipInput,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(TextView(context).apply {
                text = "前端服务端口"
                textSize = 13f
                setTextColor(Color.parseColor("#607D8B"))
                setPadding(0, dp(12), 0, 0)
            })
            addView(
                portInput,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(TextView(context).apply {
                text = "IP 留空时使用内置前端。"
                textSize = 12f
                setTextColor(Color.parseColor("#78909C"))
                setPadding(0, dp(4), 0, 0)
            })
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle("开发测试设置")
            .setView(contentView)
            .setCancelable(false)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        // Together with setCancelable(false), which blocks the back key, this leaves the two
        // buttons as the only way to close the dialog.
        dialog.setCanceledOnTouchOutside(false)

        // The dialog's buttons exist only once it is shown. Replacing the positive button's click
        // listener here stops AlertDialog's automatic dismiss, so a failed check keeps the dialog
        // open with its error visible.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val inputIp = ipInput.text?.toString().orEmpty().trim()
                // An empty IP is accepted and saved as empty; the hint below the fields says the
                // built-in frontend is used then. Any other text must pass isValidIpv4.
                if (inputIp.isNotEmpty() && !isValidIpv4(inputIp)) {
                    ipInput.error = "请输入正确的 IPv4 地址"
                    return@setOnClickListener
                }
                val inputPort = portInput.text?.toString().orEmpty().trim().toIntOrNull()
                // toIntOrNull gives null for empty or non-numeric text, and values such as 0 or
                // 70000 fail the range, so only 1 to 65535 reach the save.
                if (inputPort == null || inputPort !in 1..65535) {
                    portInput.error = "请输入 1\u201365535 之间的端口"
                    return@setOnClickListener
                }
                val settings = AppTestRuntimeConfig.Settings(
                    floatingPanelEnabled = floatingSwitch.isChecked,
                    frontendServerIp = inputIp,
                    frontendServerPort = inputPort
                )
                AppTestRuntimeConfig.save(context, settings)
                onSaved(settings)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun isValidIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toIntOrNull() in 0..255
        }
    }

    private fun dp(value: Int): Int {
        // Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before
        // truncating. With density 2.75, dp(6) gives 16.5 + 0.5 = 17.
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
