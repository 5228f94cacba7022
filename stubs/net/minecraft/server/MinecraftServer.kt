// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.server

import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.players.PlayerList
import net.minecraft.world.level.Level

class MinecraftServer(simulationDistance: Int) {
    val levels = LinkedHashMap<ResourceKey<Level>, ServerLevel>()
    private val playerList = PlayerList(simulationDistance)

    /**
     * Throws when no overworld is registered, unlike Minecraft, which returns null.
     */
    fun m_129783_() = levels.getValue(Level.f_46428_)
    fun m_6846_() = playerList
}
