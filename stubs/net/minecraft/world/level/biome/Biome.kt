// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.biome

import com.mojang.serialization.Codec
import com.google.gson.JsonObject
import java.util.function.Function
import java.util.function.ToIntFunction
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.levelgen.placement.PlacedFeature

class Biome(val generationSettings: BiomeGenerationSettings)

class BiomeGenerationSettings(private val features: List<HolderSet<PlacedFeature>>) {
    fun m_47818_() = features
}

class BiomeManager

class MobSpawnSettings {
    class SpawnerData
}

open class BiomeSource(private val biomes: Set<Holder<Biome>>) {
    fun m_207840_() = biomes

    companion object {
        /** The multi-noise presets the host registers, by id. */
        val PRESETS = Registry<BiomeSource>()

        val f_47888_: Codec<BiomeSource> = Codec.of({ source ->
            JsonObject().apply {
                addProperty("type", "minecraft:multi_noise")
                addProperty("preset", PRESETS.m_7981_(source).toString())
            }
        }, { json ->
            val preset = json.asJsonObject["preset"].asString
            PRESETS.get(ResourceLocation(preset)) ?: throw IllegalArgumentException("Unknown biome source preset: $preset")
        })
    }
}

object FeatureSorter {
    /** Each step's features in the order the sources list them, each feature once. */
    fun <T> m_220603_(
        sources: List<T>,
        features: Function<T, List<HolderSet<PlacedFeature>>>,
        cyclesAreErrors: Boolean
    ): List<StepFeatureData> {
        val perSource = sources.map(features::apply)
        // cyclesAreErrors is ignored. Features keep the order in which they are first seen, and
        // sources that order them differently raise nothing. Minecraft instead sorts them as a
        // graph and, when asked, throws on a cycle.
        return (0 until (perSource.maxOfOrNull { it.size } ?: 0)).map { step ->
            val ordered = LinkedHashSet<PlacedFeature>()
            perSource.forEach { steps -> steps.getOrNull(step)?.m_203614_()?.forEach { ordered += it.m_203334_() } }
            val list = ordered.toList()
            StepFeatureData(list) { list.indexOf(it) }
        }
    }

    class StepFeatureData(private val features: List<PlacedFeature>, private val indexMapping: ToIntFunction<PlacedFeature>) {
        fun f_220624_() = features
        fun f_220625_() = indexMapping
    }
}
