// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.resources

import net.minecraft.core.Registry

data class ResourceLocation(val namespace: String, val path: String) {
    /**
     * Unlike Minecraft, ids are not validated, and ":x" gets an empty namespace instead of
     * minecraft.
     */
    constructor(id: String) : this(id.substringBefore(':', "minecraft"), id.substringAfter(':'))

    fun m_135815_() = path
    override fun toString() = "$namespace:$path"
}

data class ResourceKey<T>(val registry: ResourceLocation, private val location: ResourceLocation) {
    fun m_135782_() = location

    companion object {
        fun <T> m_135785_(registry: ResourceKey<out Registry<T>>, location: ResourceLocation) =
            ResourceKey<T>(registry.m_135782_(), location)
    }
}
