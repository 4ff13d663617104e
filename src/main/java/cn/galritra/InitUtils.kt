/*
 * Anchors task with ID "3" that initializes MMKV with the application context.
 */
package cn.galritra

import cn.galritra.baseframe.base.appContext
import com.effective.android.anchors.Task
import com.tencent.mmkv.MMKV

class InitUtils : Task(TASK_ID, true) {
    companion object {
        const val TASK_ID = "3"
    }

    override fun run(name: String) {
        MMKV.initialize(appContext)
    }

}
