package rs.lib.mp.pixi

import java.util.concurrent.Executors

/**
 * Stand-in for the host's GL renderer, which draws and uploads textures and is not part of this
 * library. It holds only the renderer's own thread, on which posted blocks run in order.
 */
class MpPixiRenderer {

    class ThreadController {
        internal val executor = Executors.newSingleThreadExecutor()

        fun post(block: () -> Unit) = executor.execute(block)
    }

    val threadController = ThreadController()

    @Volatile
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
        threadController.executor.shutdown()
    }
}
