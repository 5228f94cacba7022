// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.levelgen.structure

import net.minecraft.core.BlockPos
import net.minecraft.core.Vec3i
import net.minecraft.util.RandomSource
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.StructureManager
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.levelgen.GenerationStep
import kotlin.math.max
import kotlin.math.min

data class BoundingBox(val minX: Int, val minY: Int, val minZ: Int, val maxX: Int, val maxY: Int, val maxZ: Int) {
    fun m_71051_(pos: Vec3i) = pos.x in minX..maxX && pos.y in minY..maxY && pos.z in minZ..maxZ

    /**
     * Returns a new box and leaves this one as it was, while Minecraft's encapsulate widens the
     * receiver in place.
     */
    fun encapsulate(other: BoundingBox) = BoundingBox(
        min(minX, other.minX), min(minY, other.minY), min(minZ, other.minZ),
        max(maxX, other.maxX), max(maxY, other.maxY), max(maxZ, other.maxZ)
    )
}

class Structure(private val step: GenerationStep.Decoration) {
    fun m_226619_() = step
}

/** A piece that fills its box with one block. */
class StructurePiece(val box: BoundingBox, val state: BlockState)

class StructureStart(private val pieces: List<StructurePiece>) {
    fun m_73603_() = pieces.isNotEmpty()
    /**
     * Throws on a start with no pieces, as Minecraft does, but with a different exception type.
     */
    fun m_73601_() = pieces.map { it.box }.reduce(BoundingBox::encapsulate)

    fun m_226850_(
        level: WorldGenLevel,
        structureManager: StructureManager,
        generator: ChunkGenerator,
        random: RandomSource,
        box: BoundingBox,
        chunkPos: ChunkPos
    ) {
        for (piece in pieces) {
            val b = piece.box
            for (x in max(b.minX, box.minX)..min(b.maxX, box.maxX))
                for (y in max(b.minY, box.minY)..min(b.maxY, box.maxY))
                    for (z in max(b.minZ, box.minZ)..min(b.maxZ, box.maxZ))
                        level.m_7731_(BlockPos(x, y, z), piece.state, 2)
        }
    }
}
