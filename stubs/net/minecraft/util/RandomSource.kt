// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.util

interface RandomSource {
    fun setSeed(seed: Long)
    fun nextLong(): Long
}
