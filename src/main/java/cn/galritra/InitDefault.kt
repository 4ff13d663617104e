/*
 * No-op Anchors task with ID "0", used by TaskCreator as the fallback.
 */
package cn.galritra

import com.effective.android.anchors.Task

class InitDefault : Task(TASK_ID, true) {
    companion object {
        const val TASK_ID = "0"
    }

    override fun run(name: String) {

    }

}
