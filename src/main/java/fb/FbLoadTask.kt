package fb

import java.nio.ByteBuffer
import resource.ResourceLocator
import rs.lib.mp.task.Task

/**
 * Reads the FlatBuffers data of [type] that [locator] reads into [result].
 */
class FbLoadTask(private val locator: ResourceLocator, private val type: String) : Task() {

    var result: Any? = null
        private set

    override fun doStart() {
        finish(runCatching {
            require(type == "FbTextureAtlas") { "Unknown FlatBuffers type: $type" }
            result = MpFbTextureAtlas(ByteBuffer.wrap(locator.readBytes()))
        }.exceptionOrNull())
    }
}
