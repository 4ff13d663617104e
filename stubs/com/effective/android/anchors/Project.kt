// Stand-in for the Anchors startup-task library (com.effective.android.anchors), which no registry
// here serves. It keeps only what this app calls; it is not the library.
package com.effective.android.anchors

/**
 * A named set of startup tasks, in the order they were added. Tasks added with [Builder.add] have
 * no dependency on each other, so they all start together when the project starts.
 */
class Project private constructor(val name: String, internal val tasks: Map<String, Task>) {

    /** Creates each named task once through [creator] and hands back the same task afterwards. */
    open class TaskFactory(private val creator: TaskCreator) {
        private val cache = HashMap<String, Task>()

        @Synchronized
        fun getTask(taskName: String): Task = cache.getOrPut(taskName) { creator.createTask(taskName) }
    }

    class Builder(private val name: String, private val factory: TaskFactory) {
        private val tasks = LinkedHashMap<String, Task>()

        fun add(taskName: String): Builder {
            tasks[taskName] = factory.getTask(taskName)
            return this
        }

        fun build(): Project = Project(name, LinkedHashMap(tasks))
    }
}
