/*
 * Pairs a decoded texture with its frame table; disposing drops the texture's pixels.
 */
package rs.lib.mp.pixi

import fb.MpFbTextureAtlas

class TextureAtlas(val texture: Texture, val fbAtlas: MpFbTextureAtlas) {

    fun dispose() {
        texture.dispose()
    }
}
