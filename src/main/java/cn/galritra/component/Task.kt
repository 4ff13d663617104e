/*
 * Describes a task by namespace, id, name and process settings, and its next field lets tasks be
 * chained.
 */
package cn.galritra.component

data class Task(
    var next: Task? = null,
    val namespace: String,
    val taskId: Int,
    val name: String,
    val multiProcess: Boolean,
    val processName: String,
    val events: Array<String>? = null
) {
    /**
     * Builds an unlinked task with no events.
     */
    constructor(namespace: String, taskId: Int, name: String, multiProcess: Boolean, processName: String) :
            this(null, namespace, taskId, name, multiProcess, processName, null)
}
