// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level

import it.unimi.dsi.fastutil.longs.LongSet
import java.util.function.Consumer
import java.util.function.Supplier
import java.util.stream.Stream
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.RegistryAccess
import net.minecraft.core.SectionPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.dimension.DimensionType
import net.minecraft.world.level.levelgen.structure.Structure
import net.minecraft.world.level.levelgen.structure.StructureStart

interface BlockGetter

interface LevelAccessor : BlockGetter

interface WorldGenLevel : LevelAccessor {
    fun m_6018_(): ServerLevel
    fun m_151560_(): Int
    fun m_8891_(): RegistryAccess
    fun m_7328_(): Long
    fun m_6325_(x: Int, z: Int): ChunkAccess
    fun m_7731_(pos: BlockPos, state: BlockState, flags: Int): Boolean
    fun m_143497_(currentlyGenerating: Supplier<String>?) {}
}

abstract class Level(private val dimension: ResourceKey<Level>, private val dimensionType: Holder<DimensionType>) : LevelAccessor {
    fun m_46472_() = dimension
    fun m_204156_() = dimensionType

    companion object {
        val f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, ResourceLocation("overworld"))
        val f_46430_ = ResourceKey.m_135785_(Registries.DIMENSION, ResourceLocation("the_end"))
    }
}

data class ChunkPos(val f_45578_: Int, val f_45579_: Int) {
    constructor(key: Long) : this(key.toInt(), (key ushr 32).toInt())

    fun m_45588_() = (f_45578_.toLong() and 0xFFFFFFFFL) or (f_45579_.toLong() shl 32)
    fun m_45604_() = f_45578_ shl 4
    fun m_45605_() = f_45579_ shl 4
    fun m_45608_() = m_45604_() + 15
    fun m_45609_() = m_45605_() + 15

    companion object {
        /**
         * Lists the chunks column by column, with z changing fastest, whereas Minecraft's
         * rangeClosed steps x fastest. Both cover the same square of chunks.
         */
        fun m_45596_(center: ChunkPos, radius: Int): Stream<ChunkPos> = (-radius..radius).flatMap { dx ->
            (-radius..radius).map { dz -> ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz) }
        }.stream()
    }
}

/** Finds structure starts through the references that chunks hold. */
class StructureManager(private val level: WorldGenLevel, private val generateStructures: Boolean) {
    fun m_220467_() = generateStructures

    /**
     * Returns a mutable list, where Minecraft builds an immutable one.
     */
    fun m_220504_(sectionPos: SectionPos, structure: Structure): List<StructureStart> {
        val chunkPos = sectionPos.m_123251_()
        val references = level.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_).m_62769_()[structure] ?: return emptyList()
        return mutableListOf<StructureStart>().also { m_220480_(structure, references, it::add) }
    }

    fun m_220480_(structure: Structure, references: LongSet, consumer: Consumer<StructureStart>) {
        for (key in references.toLongArray()) {
            val pos = ChunkPos(key)
            val start = level.m_6325_(pos.f_45578_, pos.f_45579_).m_6633_()[structure]
            if (start != null && start.m_73603_()) consumer.accept(start)
        }
    }
}
