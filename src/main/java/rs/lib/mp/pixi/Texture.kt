package rs.lib.mp.pixi

import java.awt.image.BufferedImage

/**
 * The pixels of a texture, decoded from its PNG; uploading them belongs to the host's renderer.
 */
class Texture {

    var variantIndex = -1

    var scale = 1f

    var path: String? = null

    var image: BufferedImage? = null

    fun dispose() {
        image = null
    }
}
