// Stand-in for the Anchors startup-task library (com.effective.android.anchors), which no registry
// here serves. It keeps only what this app calls; it is not the library.
package com.effective.android.anchors

import android.util.Log
import java.util.concurrent.CountDownLatch

/**
 * One startup task. [isAsync] tasks run on a background thread, the others on the thread that
 * starts the project. [run] receives the task's id.
 */
abstract class Task(val id: String, val isAsync: Boolean = false) {

    private val finished = CountDownLatch(1)

    protected abstract fun run(name: String)

    /**
     * Runs the task once. A task that throws is logged and still marked done, so nobody waiting
     * for it hangs.
     */
    internal fun execute(debuggable: Boolean) {
        val start = System.nanoTime()
        try {
            run(id)
        } catch (t: Throwable) {
            Log.e(AnchorsManager.TAG, "task $id failed", t)
        } finally {
            finished.countDown()
            if (debuggable) {
                Log.d(
                    AnchorsManager.TAG,
                    "task $id done in ${(System.nanoTime() - start) / 1_000_000}ms on ${Thread.currentThread().name}"
                )
            }
        }
    }

    internal fun awaitFinished() {
        finished.await()
    }
}
