// Stand-in for ZFileManager (com.zp.z_file), which no registry here serves. It keeps only what this
// app calls; it is not the library: files are picked with the system document picker.
package com.zp.z_file.dsl

import android.app.Activity
import com.zp.z_file.common.ZFileManageHelp
import com.zp.z_file.content.ZFileBean

/** Opens the picker of [help] over [activity]; [block] gets the picked files (null for none). */
fun result(help: ZFileManageHelp, activity: Activity, block: (List<ZFileBean>?) -> Unit) {
    help.start(activity, block)
}
