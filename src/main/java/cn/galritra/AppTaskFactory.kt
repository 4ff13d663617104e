/*
 * Supplies TaskCreator to Anchors as the task factory, and holds doJob, which spins on the calling
 * thread until the given milliseconds have passed.
 */
package cn.galritra

import com.effective.android.anchors.Project
import java.util.Random

class AppTaskFactory : Project.TaskFactory(TaskCreator)

fun doJob(time: Long) {
    val current = System.currentTimeMillis();
    while (true) {
        if (System.currentTimeMillis() >= current + time) {
            break;
        } else {
            Random().nextInt(99) % 90;
        }
    }
}
