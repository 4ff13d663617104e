/*
 * Maps Anchors task ID strings to new task instances; an unknown ID falls back to a no-op
 * InitDefault, so createTask never fails on a bad name.
 */
package cn.galritra

import com.effective.android.anchors.Task

object TaskCreator : com.effective.android.anchors.TaskCreator {
    override fun createTask(taskName: String): Task {
        return when (taskName) {
            InitDefault.TASK_ID -> {
                InitDefault()
            }
            InitNetWork.TASK_ID -> {
                InitNetWork()
            }
            InitComm.TASK_ID -> {
                InitComm()
            }
            InitUtils.TASK_ID -> {
                InitUtils()
            }

            else -> {
                InitDefault()
            }
        }
    }
}
