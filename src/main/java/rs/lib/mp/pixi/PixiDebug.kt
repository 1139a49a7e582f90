/*
 * A process-wide switch, false until the application sets it.
 */
package rs.lib.mp.pixi

object PixiDebug {

    var enabled = false
}
