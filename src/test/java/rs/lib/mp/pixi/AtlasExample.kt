package rs.lib.mp.pixi

import java.util.concurrent.CountDownLatch
import rs.lib.mp.task.Task

/**
 * Loads the atlas at the path given without extension, then prints its texture's size and its
 * frames, or the error.
 */
fun main(args: Array<String>) {
    val renderer = MpPixiRenderer()
    val task = TextureAtlasLoadTask(renderer, args[0], 1)
    val finished = CountDownLatch(1)
    task.onFinishCallback = Task.FinishCallback { finished.countDown() }
    task.start()
    finished.await()
    val error = task.getError()
    if (error != null) {
        println("Error: $error")
    } else {
        val image = task.atlas.texture.image!!
        println("Texture ${image.width}x${image.height}")
        task.atlas.fbAtlas.frames.forEach { println(it) }
    }
    renderer.dispose()
}
