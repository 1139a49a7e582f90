/*
 * Loads a texture atlas from two child loads, a PNG texture and a ".bin" flatbuffer description,
 * grouped in an inner composite task. The atlas itself is then built on the renderer's thread.
 * Input comes either from a path string, optionally with a variant folder inserted, or from two
 * resource locators passed to the constructor. doInit builds the inner task and hooks
 * MainTaskListener to it. On success the listener adds a ManualTask that is marked done once the
 * atlas exists, and requestAtlas hands out the atlas or null.
 */
package rs.lib.mp.pixi

import fb.FbLoadTask
import fb.FbLoader
import fb.MpFbTextureAtlas
import log.MpLog
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class TextureAtlasLoadTask : CompositeTask {

    /**
     * Copied onto the texture load task only; the .bin load task gets no priority.
     */
    private var priority = 1

    /**
     * Index of the variant folder inserted into the path, -1 for none.
     */
    var variantIndex = -1

    /**
     * Scale of the texture atlas.
     */
    var scale = 1f

    /**
     * Passed unchanged to the texture task's filter setting in both loading modes.
     */
    var filterMode = -1

    /**
     * doInit builds a texture path only when this equals "png"; with any other value the path
     * branch loads just the .bin file.
     */
    private var extension = "png"

    var mipmaps = false

    private var renderer: MpPixiRenderer

    private var pngResourceLocator: ResourceLocator? = null

    private var binResourceLocator: ResourceLocator? = null

    private var pngPath: String? = null

    /**
     * Also renames the task so that log lines show the path.
     */
    var path: String? = null
        set(value) {
            field = value
            name = "TextureAtlasLoadTask, path=$value"
        }

    private lateinit var mainTask: CompositeTask

    lateinit var atlas: TextureAtlas
        private set

    private lateinit var textureTask: TextureLoadTask

    private lateinit var binLoadTask: FbLoadTask

    /**
     * Kept in a field and installed as mainTask's finish callback in doInit.
     */
    private val finishListener = MainTaskListener(this)

    private class MainTaskListener(private val owner: TextureAtlasLoadTask) : Task.FinishCallback {
        override fun onFinish(e: TaskEvent) {

            // A cancelled or failed inner load builds no atlas, and a failure is only logged.
            if (owner.mainTask.isCancelled) {
                return
            }
            if (owner.mainTask.getError() != null) {
                MpLog.log("TextureAtlasLoadTask error=" + owner.mainTask.getError() + ", path=" + owner.path)
                return
            }
            // This step is a child of the outer task, so the outer task has a pending step until
            // the posted block calls done().
            val glTask = ManualTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            owner.add(glTask)
            // The atlas is created on the renderer's thread
            owner.renderer.threadController.post {
                if (owner.isCancelled) {
                    return@post
                }
                if (owner.isDisposed) {
                    return@post
                }
                // notifyAtlas may already have built the atlas before this posted block ran, so it
                // is not built twice.
                if (!owner::atlas.isInitialized) {
                    owner.atlas = owner.createAtlas(owner.binLoadTask.result as MpFbTextureAtlas)
                }
                // Once its result has been turned into an atlas, the .bin task is removed from
                // mainTask.
                owner.mainTask.remove(owner.binLoadTask)
                glTask.done()
            }
        }
    }

    constructor(renderer: MpPixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int) : super() {
        this.renderer = renderer
        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.priority = priority
    }

    constructor(renderer: MpPixiRenderer, path: String, priority: Int) : super() {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.priority = priority
        this.path = path
    }

    private fun createAtlas(fbAtlas: MpFbTextureAtlas): TextureAtlas {
        val t = textureTask.texture
        t.variantIndex = variantIndex
        t.scale = scale
        t.path = path
        return TextureAtlas(t, fbAtlas)
    }

    /**
     * Checks run in order: a finished outer task gives the atlas, a missing or failed .bin load
     * gives null, and a failed texture load gives null. Otherwise both loads succeeded before the
     * renderer-thread step ran, so the atlas is built here eagerly.
     */
    private fun notifyAtlas(callback: AtlasCallback) {
        if (this.isSuccess) {
            callback.onAtlasReady(atlas)
            return
        }
        // binLoadTask stays uninitialized when doInit returned early with neither a path nor a
        // locator.
        if (!::binLoadTask.isInitialized || !binLoadTask.isSuccess) {
            callback.onAtlasReady(null)
            return
        }
        if (!textureTask.isSuccess) {
            callback.onAtlasReady(null)
            return
        }
        this.atlas = createAtlas(binLoadTask.result as MpFbTextureAtlas)
        mainTask.remove(binLoadTask)
        callback.onAtlasReady(this.atlas)
    }

    /**
     * The atlas is disposed only after full success. The texture is disposed whenever a texture
     * task was created, and unfinished child loads are cancelled first.
     */
    override fun doDispose() {
        if (this.isSuccess) {
            atlas.dispose()
        }
        if (::textureTask.isInitialized) {
            if (!textureTask.isFinished) {
                textureTask.cancel()
            }
            textureTask.texture.dispose()
        }
        if (::binLoadTask.isInitialized && !binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (PixiDebug.enabled) {
            MpLog.log("TextureAtlasLoadTask.doFinish(), path=${path}, name=${name}")
        }
    }

    override fun doInit() {
        pngPath = null

        // A null path together with a null locator leaves this task with no children.
        var basePath = path
        val pngResourceLocator = this.pngResourceLocator

        if (basePath == null && pngResourceLocator == null) {
            return
        }

        if (renderer.isDisposed) {
            cancel()
            return
        }

        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"

        // The variant folder goes after the first path segment. For example, with
        // directories[variantIndex] equal to D, "a/b/c" becomes "a/D/b/c", and "x", which has no
        // slash, becomes "D/x".
        if (variantIndex != -1) {
            checkNotNull(basePath)
            val i = basePath.indexOf("/")
            var provider: String? = null
            if (i != -1) {
                provider = basePath.substring(0, i)
                basePath = basePath.substring(i + 1)
            }
            basePath = TextureVariants.directories[variantIndex] + "/" + basePath
            if (provider != null) {
                basePath = provider + "/" + basePath
            }
        }
        if (basePath != null) {
            if (extension == "png") {
                pngPath = "$basePath.png"
            }
            val pngPath = this.pngPath
            if (pngPath != null) {
                val textureTask = TextureLoader.createTask(renderer, PathResourceLocator(pngPath))
                textureTask.priority = priority
                textureTask.filter = filterMode
                textureTask.mipmaps = mipmaps
                this.textureTask = textureTask
                mainTask.add(textureTask)
            }
            // Both files share the same base, so "a/D/b/c" loads "a/D/b/c.png" and "a/D/b/c.bin".
            val binFilePath = "$basePath.bin"
            val binTask = FbLoader.createTask(PathResourceLocator(binFilePath), "FbTextureAtlas")
            mainTask.add(binTask)
            binLoadTask = binTask
        } else if (pngResourceLocator != null) {
            name = "TextureAtlasLoadTask, pngResourceId=$pngResourceLocator"
            val textureTask = TextureLoader.createTask(renderer, pngResourceLocator)
            textureTask.priority = priority
            textureTask.filter = filterMode
            textureTask.mipmaps = mipmaps
            this.textureTask = textureTask
            mainTask.add(textureTask)
            // Locator mode requires the bin locator that the four-argument constructor always
            // sets.
            val binResourceLocator = checkNotNull(this.binResourceLocator)
            val binTask = FbLoader.createTask(binResourceLocator, "FbTextureAtlas")
            mainTask.add(binTask)
            binLoadTask = binTask
        }

        // The callback is set before mainTask is added, so its finish cannot be missed.
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    fun interface AtlasCallback {
        fun onAtlasReady(atlas: TextureAtlas?)
    }

    fun requestAtlas(callback: AtlasCallback) {
        notifyAtlas(callback)
    }
}
