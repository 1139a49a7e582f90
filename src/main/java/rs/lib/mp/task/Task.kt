/*
 * A task runs once through this lifecycle: start calls doInit and then doStart, unless doInit
 * already finished the task. finish, called from a subclass, from cancel or from any thread,
 * records the outcome only the first time. Once the state is set under the task's lock, finish
 * calls doFinish, then the finish callback, then the parent CompositeTask's childFinished. All
 * three run outside the lock on the finishing thread.
 */
package rs.lib.mp.task

open class Task {

    fun interface FinishCallback {
        fun onFinish(e: TaskEvent)
    }

    var name: String? = null

    var onFinishCallback: FinishCallback? = null

    internal var parent: CompositeTask? = null

    private var error: Throwable? = null

    var isStarted = false
        private set

    @Volatile
    var isFinished = false
        private set

    @Volatile
    var isCancelled = false
        private set

    @Volatile
    var isDisposed = false
        private set

    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun getError(): Throwable? = error

    fun start() {
        // A second call returns here without rerunning doInit or doStart.
        if (isStarted) {
            return
        }
        isStarted = true
        doInit()
        if (!isFinished) {
            doStart()
        }
    }

    open fun cancel() {
        finish(cancelled = true)
    }

    fun dispose() {
        isDisposed = true
        doDispose()
    }

    /**
     * Finishes once only, whichever thread comes first; the parent learns of it last.
     */
    protected fun finish(error: Throwable? = null, cancelled: Boolean = false) {
        synchronized(this) {
            if (isFinished) {
                return
            }
            this.error = error
            isCancelled = cancelled
            isFinished = true
        }
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallback?.onFinish(e)
        parent?.childFinished(this)
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doDispose() {
    }
}
