/*
 * Decodes the locator's bytes with ImageIO into texture synchronously inside start, finishing with
 * whatever error the read or decode threw.
 */
package rs.lib.mp.pixi

import java.io.IOException
import javax.imageio.ImageIO
import resource.ResourceLocator
import rs.lib.mp.task.Task

/**
 * Decodes the image that [locator] reads into [texture].
 */
class TextureLoadTask(private val locator: ResourceLocator) : Task() {

    val texture = Texture()

    var priority = 1

    var filter = -1

    var mipmaps = false

    override fun doStart() {
        finish(runCatching {
            // ImageIO.read gives null, not an exception, for data it does not recognise.
            texture.image = ImageIO.read(locator.readBytes().inputStream()) ?: throw IOException("Not an image: $locator")
        }.exceptionOrNull())
    }
}
