/*
 * Wraps the locator in a new, unstarted TextureLoadTask.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator

object TextureLoader {

    fun createTask(renderer: MpPixiRenderer, locator: ResourceLocator) = TextureLoadTask(locator)
}
