package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A texture atlas read from FlatBuffers data of the schema FbTextureAtlas.fbs.
 */
class MpFbTextureAtlas(buffer: ByteBuffer) {

    /**
     * A frame's name and its rectangle in the texture.
     */
    data class Frame(val name: String?, val x: Int, val y: Int, val width: Int, val height: Int)

    val frames: List<Frame>

    init {
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val atlas = FbTable(buffer, buffer.position() + buffer.getInt(buffer.position()))
        require(atlas.hasIdentifier("FBTA")) { "Not an FbTextureAtlas" }
        frames = atlas.tables(0).map { Frame(it.string(0), it.int(1), it.int(2), it.int(3), it.int(4)) }
    }

    /**
     * A table whose fields are read by their index in the schema.
     */
    private class FbTable(buffer: ByteBuffer, position: Int) : Table() {

        init {
            __reset(position, buffer)
        }

        fun hasIdentifier(identifier: String) = __has_identifier(bb, identifier)

        private fun field(index: Int) = __offset(4 + 2 * index)

        fun int(index: Int) = field(index).let { if (it == 0) 0 else bb.getInt(bb_pos + it) }

        fun string(index: Int) = field(index).let { if (it == 0) null else __string(bb_pos + it) }

        fun tables(index: Int) = field(index).let { o ->
            List(if (o == 0) 0 else __vector_len(o)) { FbTable(bb, __indirect(__vector(o) + 4 * it)) }
        }
    }
}
