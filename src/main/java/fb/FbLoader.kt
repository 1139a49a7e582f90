/*
 * Builds an unstarted FbLoadTask for a locator and FlatBuffers type name.
 */
package fb

import resource.ResourceLocator

object FbLoader {

    fun createTask(locator: ResourceLocator, type: String) = FbLoadTask(locator, type)
}
