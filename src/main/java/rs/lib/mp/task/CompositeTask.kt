package rs.lib.mp.task

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Finishes when all its children have finished, or with the error of the first that fails.
 */
open class CompositeTask : Task() {

    private val children = CopyOnWriteArrayList<Task>()

    /**
     * Adds a child, started at once when this task has started.
     */
    fun add(task: Task) {
        task.parent = this
        children.add(task)
        if (isStarted) {
            task.start()
        }
    }

    fun remove(task: Task) {
        children.remove(task)
    }

    override fun doStart() {
        children.forEach { it.start() }
        childFinished(null)
    }

    override fun cancel() {
        super.cancel()
        children.forEach { it.cancel() }
    }

    internal fun childFinished(child: Task?) {
        val error = child?.getError()
        if (error != null || children.all { it.isFinished }) {
            finish(error)
        }
    }
}
