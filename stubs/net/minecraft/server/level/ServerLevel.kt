// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.server.level

import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.RegistryAccess
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.StructureManager
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.dimension.DimensionType

/** A level whose chunks are made empty on first access; it registers itself with its server. */
class ServerLevel(
    private val server: MinecraftServer,
    dimension: ResourceKey<Level>,
    dimensionType: Holder<DimensionType>,
    private val seed: Long,
    private val registryAccess: RegistryAccess,
    generateStructures: Boolean = true
) : Level(dimension, dimensionType), WorldGenLevel {
    val players = mutableListOf<ServerPlayer>()
    private val minY = dimensionType.m_203334_().minY
    private val height = dimensionType.m_203334_().height
    private val chunks = HashMap<Long, ChunkAccess>()
    private val structureManager = StructureManager(this, generateStructures)

    init {
        server.levels[dimension] = this
    }

    override fun m_6018_() = this
    override fun m_151560_() = minY shr 4
    override fun m_8891_() = registryAccess
    override fun m_7328_() = seed
    override fun m_6325_(x: Int, z: Int) = chunks.getOrPut(ChunkPos(x, z).m_45588_()) { ChunkAccess(ChunkPos(x, z), minY, height) }

    /**
     * The flags argument is ignored, so no neighbour updates, client sync or lighting follow a
     * change, unlike Minecraft, which acts on these flags; the true-or-false result, changed or
     * not, matches the game's.
     */
    override fun m_7731_(pos: BlockPos, state: BlockState, flags: Int): Boolean {
        if (pos.y < minY || pos.y >= minY + height) return false
        return m_6325_(pos.x shr 4, pos.z shr 4).m_6978_(pos, state, false) != state
    }

    fun m_7654_() = server
    fun m_6907_(): List<ServerPlayer> = players
    fun m_215010_() = structureManager
}

class WorldGenRegion(level: ServerLevel) : WorldGenLevel by level

class ServerPlayer(private val uuid: UUID, var position: BlockPos) {
    fun m_146902_() = ChunkPos(position.x shr 4, position.z shr 4)
    fun m_20149_() = uuid.toString()
}
