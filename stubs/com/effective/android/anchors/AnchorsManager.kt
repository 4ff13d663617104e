// Stand-in for the Anchors startup-task library (com.effective.android.anchors), which no registry
// here serves. It keeps only what this app calls; it is not the library.
package com.effective.android.anchors

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts a [Project]: async tasks on background threads, the others on the calling thread in the
 * order they were added. Anchors are task names that [start] waits for before it returns, so the
 * calling (main) thread only goes on once they are done.
 */
class AnchorsManager private constructor() {

    @Volatile
    private var debuggable = false
    private val anchors = LinkedHashSet<String>()

    fun debuggable(debuggable: Boolean): AnchorsManager {
        this.debuggable = debuggable
        return this
    }

    fun addAnchor(vararg taskIds: String): AnchorsManager {
        synchronized(anchors) { anchors.addAll(taskIds) }
        return this
    }

    fun start(project: Project): AnchorsManager {
        val waitFor = synchronized(anchors) { anchors.toList().also { anchors.clear() } }
        val debug = debuggable
        if (debug) Log.d(TAG, "start project ${project.name}: ${project.tasks.keys}, anchors $waitFor")

        val tasks = project.tasks.values
        tasks.filter { it.isAsync }.forEach { task -> executor.execute { task.execute(debug) } }
        tasks.filter { !it.isAsync }.forEach { it.execute(debug) }

        for (anchor in waitFor) {
            val task = project.tasks[anchor] ?: tasks.firstOrNull { it.id == anchor }
            if (task == null) {
                Log.w(TAG, "anchor $anchor is not a task of project ${project.name}")
                continue
            }
            task.awaitFinished()
        }
        if (debug) Log.d(TAG, "project ${project.name}: anchors $waitFor done")
        return this
    }

    companion object {
        internal const val TAG = "Anchors"

        private val INSTANCE = AnchorsManager()

        private val threadCount = AtomicInteger()

        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "anchors-${threadCount.incrementAndGet()}").apply { isDaemon = true }
        }

        @JvmStatic
        fun getInstance(): AnchorsManager = INSTANCE
    }
}
