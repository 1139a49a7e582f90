package rs.lib.mp.pixi

object TextureVariants {

    /**
     * Variant folder names by variant index, set by the application.
     */
    var directories: List<String> = emptyList()
}
