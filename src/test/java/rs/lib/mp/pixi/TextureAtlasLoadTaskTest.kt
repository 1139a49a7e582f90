/*
 * Tests TextureAtlasLoadTask against the sample atlas, which is 8 pixels wide and has two frames,
 * red and blue. The helpers drain and hold work through the renderer's single thread. drain waits
 * until every block posted earlier has run. hold blocks that thread until its latch is released,
 * so any work posted after it waits. The later tests cover CompositeTask, FbLoader and
 * TextureLoader.
 */
package rs.lib.mp.pixi

import fb.FbLoader
import fb.MpFbTextureAtlas.Frame
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import resource.PathResourceLocator
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task

class TextureAtlasLoadTaskTest {

    private val sample = "src/test/resources/sample/atlas"

    /**
     * These are the frames the sample's data file must hold, compared by data-class equality in
     * load.
     */
    private val frames = listOf(Frame("red", 0, 0, 4, 4), Frame("blue", 4, 0, 4, 4))

    private val renderer = MpPixiRenderer()

    /**
     * JUnit makes a new instance per test, so each test has its own renderer, whose thread this
     * shuts down.
     */
    @After
    fun disposeRenderer() = renderer.dispose()

    private fun drain() {
        val ran = CountDownLatch(1)
        renderer.threadController.post { ran.countDown() }
        ran.await()
    }

    private fun hold() = CountDownLatch(1).also { renderer.threadController.post { it.await() } }

    /**
     * Success is checked only after drain, so anything the load posted to the renderer thread has
     * run by then.
     */
    private fun load(task: TextureAtlasLoadTask): TextureAtlas {
        task.start()
        drain()
        assertTrue(task.isSuccess)
        assertEquals(frames, task.atlas.fbAtlas.frames)
        assertEquals(8, task.atlas.texture.image!!.width)
        return task.atlas
    }

    @Test
    fun loadsByPath() {
        val task = TextureAtlasLoadTask(renderer, sample, 1)
        task.scale = 2f
        val texture = load(task).texture
        assertEquals(sample, texture.path)
        assertEquals(2f, texture.scale, 0f)
    }

    @Test
    fun loadsVariantAfterFirstSegmentOrInFront() {
        // Both cases must resolve to the sample. Variant 0 inserts its folder after the first
        // segment, so src/atlas becomes src/test/resources/sample/atlas. Variant 1 puts its folder
        // in front, so atlas becomes src/test/resources/sample/atlas.
        TextureVariants.directories = listOf("test/resources/sample", "src/test/resources/sample")
        for ((index, path) in listOf(0 to "src/atlas", 1 to "atlas")) {
            val task = TextureAtlasLoadTask(renderer, path, 1)
            task.variantIndex = index
            assertEquals(index, load(task).texture.variantIndex)
        }
    }

    @Test
    fun loadsFromTwoLocators() {
        // These are the same sample files as the base-path form, given as explicit .png and .bin
        // locators.
        val task = TextureAtlasLoadTask(renderer, PathResourceLocator("$sample.png"), PathResourceLocator("$sample.bin"), 1)
        task.mipmaps = true
        load(task)
    }

    @Test
    fun requestAtlasBuildsEarlyOrAnswersNullOnFailure() {
        var answer: TextureAtlas? = null
        val task = TextureAtlasLoadTask(renderer, sample, 1)
        // While the renderer thread is held, requestAtlas must still answer at once with an atlas
        // built from the data.
        val gate = hold()
        task.start()
        task.requestAtlas { answer = it }
        assertEquals(frames, answer!!.fbAtlas.frames)
        val early = answer
        gate.countDown()
        drain()
        // After the held work runs, the finished task must hand back that same early instance as
        // its atlas.
        task.requestAtlas { answer = it }
        assertSame(task.atlas, answer)
        assertSame(early, answer)
        // answer is non-null here, so the check passes only if the callback actually runs with
        // null.
        val failed = TextureAtlasLoadTask(renderer, "missing", 1)
        failed.start()
        failed.requestAtlas { answer = it }
        assertNull(answer)
    }

    @Test
    fun failedLoadLogsAndFinishesWithError() {
        // Standard output is captured to check the single logged failure line, and it is restored
        // in finally even if start throws.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        val task = TextureAtlasLoadTask(renderer, "missing", 1)
        try {
            task.start()
        } finally {
            System.setOut(stdout)
        }
        // The failure is logged during start itself, before any drain, in exactly this form.
        assertEquals("TextureAtlasLoadTask error=${task.getError()}, path=missing", out.toString().trim())
        drain()
        assertThrows(UninitializedPropertyAccessException::class.java) { task.atlas }
    }

    @Test
    fun cancelOrDisposedRendererLeavesNoAtlas() {
        val task = TextureAtlasLoadTask(renderer, sample, 1)
        val gate = hold()
        task.start()
        // The task is cancelled while the renderer thread is held, so the work that runs after
        // release must leave atlas unset.
        task.cancel()
        gate.countDown()
        drain()
        assertTrue(task.isCancelled)
        assertThrows(UninitializedPropertyAccessException::class.java) { task.atlas }
        // With the renderer disposed, a new task must be cancelled within start itself and answer
        // requestAtlas with null.
        renderer.dispose()
        val late = TextureAtlasLoadTask(renderer, sample, 1)
        late.start()
        assertTrue(late.isCancelled)
        late.requestAtlas { assertNull(it) }
        late.dispose()
    }

    @Test
    fun disposeReleasesPixels() {
        val task = TextureAtlasLoadTask(renderer, sample, 1)
        val texture = load(task).texture
        task.dispose()
        assertNull(texture.image)
    }

    @Test
    fun compositeFailsWithChildErrorAndWaitsForChildAddedWhileRunning() {
        // The missing file makes FbLoadTask fail inside start, so the composite finishes
        // synchronously with that same error object.
        val failing = FbLoader.createTask(PathResourceLocator("missing"), "FbTextureAtlas")
        val composite = CompositeTask()
        composite.add(failing)
        composite.start()
        assertSame(failing.getError(), composite.getError())
        val first = ManualTask()
        val late = ManualTask()
        val running = CompositeTask()
        // late is added from first's callback, which runs before first's childFinished. The
        // composite therefore counts late as unfinished and keeps running.
        first.onFinishCallback = Task.FinishCallback { running.add(late) }
        running.add(first)
        running.start()
        first.done()
        assertFalse(running.isFinished)
        late.done()
        assertTrue(running.isSuccess)
    }

    @Test
    fun loadersFailOnUnknownTypeBadDataOrNoImage() {
        val bin = PathResourceLocator("$sample.bin")
        val png = FbLoader.createTask(PathResourceLocator("$sample.png"), "FbTextureAtlas")
        // Each loader must fail. The type name is unknown, the PNG bytes are not an FBTA buffer,
        // and the .bin data is not an image.
        for (task in listOf(FbLoader.createTask(bin, "Unknown"), png, TextureLoader.createTask(renderer, bin))) {
            task.start()
            assertNotNull(task.getError())
        }
    }
}
