// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.material

class FluidState(private val fluid: String?) {
    fun m_76178_() = fluid == null
}
