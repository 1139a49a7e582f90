/*
 * Supplies the raw bytes that FbLoadTask and TextureLoadTask decode in doStart.
 */
package resource

interface ResourceLocator {

    fun readBytes(): ByteArray
}
