// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.core.registries

import com.mojang.serialization.Codec
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.dimension.DimensionType
import net.minecraft.world.level.levelgen.placement.PlacedFeature
import net.minecraft.world.level.levelgen.structure.Structure

/**
 * This stub has only five of the game's registry keys, while the game's Registries declares many
 * more.
 */
object Registries {
    private fun <T> key(path: String) = ResourceKey<Registry<T>>(ResourceLocation("root"), ResourceLocation(path))

    val f_256783_ = key<Codec<out ChunkGenerator>>("worldgen/chunk_generator")
    val f_256787_ = key<DimensionType>("dimension_type")
    val f_256944_ = key<Structure>("worldgen/structure")
    val f_256988_ = key<PlacedFeature>("worldgen/placed_feature")
    val DIMENSION = key<Level>("dimension")
}
