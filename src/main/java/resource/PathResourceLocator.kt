package resource

import java.io.File

/**
 * A file, relative to the working directory.
 */
class PathResourceLocator(private val path: String) : ResourceLocator {

    override fun readBytes() = File(path).readBytes()

    override fun toString() = path
}
