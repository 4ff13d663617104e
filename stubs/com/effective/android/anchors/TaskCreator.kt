// Stand-in for the Anchors startup-task library (com.effective.android.anchors), which no registry
// here serves. It keeps only what this app calls; it is not the library.
package com.effective.android.anchors

/** Turns a task name into its task. */
interface TaskCreator {
    fun createTask(taskName: String): Task
}
