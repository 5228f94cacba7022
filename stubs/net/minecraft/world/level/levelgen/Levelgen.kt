// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.levelgen

import com.google.gson.JsonPrimitive
import com.mojang.serialization.Codec
import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.WorldGenRegion
import net.minecraft.util.RandomSource
import net.minecraft.world.level.StructureManager
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.BiomeManager
import net.minecraft.world.level.biome.BiomeSource
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.levelgen.blending.Blender

class GenerationStep {
    enum class Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}

class NoiseGeneratorSettings {
    companion object {
        /** The noise settings the host registers, by id. */
        val REGISTRY = Registry<NoiseGeneratorSettings>()

        val f_64431_: Codec<Holder<NoiseGeneratorSettings>> = Codec.of({ holder ->
            JsonPrimitive(REGISTRY.m_7981_(holder.m_203334_()).toString())
        }, { json ->
            Holder(REGISTRY.get(ResourceLocation(json.asString)) ?: throw IllegalArgumentException("Unknown noise settings: $json"))
        })
    }
}

/** Terrain shaping is not stood in for: the surface steps leave the chunk as the host made it. */
abstract class NoiseBasedChunkGenerator(
    biomeSource: BiomeSource,
    private val settings: Holder<NoiseGeneratorSettings>
) : ChunkGenerator(biomeSource) {
    fun m_224341_() = settings

    override fun m_214194_(level: WorldGenRegion, structureManager: StructureManager, randomState: RandomState, chunk: ChunkAccess) {}

    open fun m_224261_(
        chunk: ChunkAccess,
        context: WorldGenerationContext,
        randomState: RandomState,
        structureManager: StructureManager,
        biomeManager: BiomeManager,
        biomes: Registry<Biome>,
        blender: Blender
    ) {}
}

class RandomState

class WorldGenerationContext

object RandomSupport {
    private var uniquifier = 8682522807148012L

    fun m_224599_(): Long {
        uniquifier *= 1181783497276652981L
        return uniquifier xor System.nanoTime()
    }
}

/** xoroshiro128++ seeded through SplitMix64. */
class XoroshiroRandomSource(seed: Long) : RandomSource {
    private var low = 0L
    private var high = 0L

    init {
        setSeed(seed)
    }

    /**
     * Both halves come from a chained mix of the seed rather than Minecraft's 128-bit seed
     * upgrade, so the same seed yields a different sequence than in the game; nextLong itself
     * steps as Minecraft's does.
     */
    override fun setSeed(seed: Long) {
        low = mix(seed)
        high = mix(low)
    }

    override fun nextLong(): Long {
        val l = low
        var h = high
        val result = java.lang.Long.rotateLeft(l + h, 17) + l
        h = h xor l
        low = java.lang.Long.rotateLeft(l, 49) xor h xor (h shl 21)
        high = java.lang.Long.rotateLeft(h, 28)
        return result
    }

    private fun mix(value: Long): Long {
        var z = value + -7046029254386353131L
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        return z xor (z ushr 31)
    }
}

class WorldgenRandom(source: RandomSource) : RandomSource by source {
    /** Seeds from the level seed and a chunk's minimum block X and Z, and returns that seed. */
    fun m_64690_(levelSeed: Long, minBlockX: Int, minBlockZ: Int): Long {
        setSeed(levelSeed)
        val seed = (minBlockX * (nextLong() or 1L) + minBlockZ * (nextLong() or 1L)) xor levelSeed
        setSeed(seed)
        return seed
    }

    fun m_190064_(decorationSeed: Long, index: Int, step: Int) = setSeed(decorationSeed + index + 10_000L * step)
}
