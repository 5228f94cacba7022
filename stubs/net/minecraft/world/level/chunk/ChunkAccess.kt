// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.chunk

import com.mojang.serialization.Codec
import it.unimi.dsi.fastutil.longs.LongSet
import java.util.function.Consumer
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.server.level.WorldGenRegion
import net.minecraft.util.random.WeightedRandomList
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.StructureManager
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.BiomeSource
import net.minecraft.world.level.biome.MobSpawnSettings
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.levelgen.RandomState
import net.minecraft.world.level.levelgen.structure.Structure
import net.minecraft.world.level.levelgen.structure.StructureStart

class ChunkAccess(private val pos: ChunkPos, private val minY: Int, height: Int) {
    private val sections = Array(height shr 4) { LevelChunkSection(minY + (it shl 4)) }
    private val starts = LinkedHashMap<Structure, StructureStart>()
    private val references = LinkedHashMap<Structure, LongSet>()
    val blockEntities = HashSet<BlockPos>()
    var unsaved = false
        private set

    fun m_7697_() = pos
    fun m_7103_() = sections
    fun m_6633_(): MutableMap<Structure, StructureStart> = starts
    fun m_62769_(): MutableMap<Structure, LongSet> = references
    fun m_141937_() = minY
    fun m_151558_() = minY + (sections.size shl 4)

    fun m_8092_(unsaved: Boolean) {
        this.unsaved = unsaved
    }

    fun m_8114_(pos: BlockPos) {
        blockEntities.remove(pos)
    }

    fun getBlockState(pos: BlockPos) = sections[(pos.y - minY) shr 4].m_62982_(pos.x and 15, pos.y and 15, pos.z and 15)

    /**
     * Returns the old state even when nothing changes, and never removes a stored block-entity
     * position or marks the chunk unsaved. Minecraft's LevelChunk returns null for an unchanged
     * state, removes a replaced block entity and sets unsaved.
     */
    fun m_6978_(pos: BlockPos, state: BlockState, isMoving: Boolean): BlockState? {
        val old = sections[(pos.y - minY) shr 4].setBlockState(pos.x and 15, pos.y and 15, pos.z and 15, state)
        if (state.m_155947_()) blockEntities += BlockPos(pos.x, pos.y, pos.z)
        return old
    }
}

fun interface PalettedContainerRO<T> {
    fun m_196879_(consumer: Consumer<T>)
}

class LevelChunkSection(private val bottomY: Int) {
    private val states = Array(4096) { Blocks.f_50016_.m_49966_() }
    private var nonAirBlocks = 0
    /**
     * Holds one biome for the whole section, or none, where Minecraft keeps a 4×4×4 grid per
     * section.
     */
    var biome: Holder<Biome>? = null

    fun m_63017_() = bottomY
    fun m_188008_() = nonAirBlocks == 0
    fun m_62982_(x: Int, y: Int, z: Int) = states[(y shl 8) or (z shl 4) or x]
    fun m_187996_() = PalettedContainerRO<Holder<Biome>> { consumer -> biome?.let(consumer::accept) }

    fun setBlockState(x: Int, y: Int, z: Int, state: BlockState): BlockState {
        val index = (y shl 8) or (z shl 4) or x
        val old = states[index]
        states[index] = state
        if (old.m_60795_()) nonAirBlocks++
        if (state.m_60795_()) nonAirBlocks--
        return old
    }
}

abstract class ChunkGenerator(protected val f_62137_: BiomeSource) {
    protected abstract fun m_6909_(): Codec<out ChunkGenerator>

    abstract fun m_214194_(level: WorldGenRegion, structureManager: StructureManager, randomState: RandomState, chunk: ChunkAccess)

    /** The base decoration; plain here, it places nothing. */
    open fun m_213609_(level: WorldGenLevel, chunk: ChunkAccess, structureManager: StructureManager) {}

    open fun m_223131_(biome: Holder<Biome>) = biome.m_203334_().generationSettings

    /**
     * Always an empty list, unlike Minecraft, which returns the biome's spawners.
     */
    open fun m_223133_(
        biome: Holder<Biome>,
        structureManager: StructureManager,
        category: MobCategory,
        pos: BlockPos
    ) = WeightedRandomList<MobSpawnSettings.SpawnerData>(emptyList())
}
