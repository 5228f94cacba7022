// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.levelgen.placement

import net.minecraft.core.BlockPos
import net.minecraft.util.RandomSource
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.chunk.ChunkGenerator

/** A feature with its placement, given as what it does at a chunk's origin. */
class PlacedFeature(private val place: (WorldGenLevel, RandomSource, BlockPos) -> Boolean) {
    fun m_226377_(level: WorldGenLevel, generator: ChunkGenerator, random: RandomSource, origin: BlockPos) =
        place(level, random, origin)
}
