// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.tags

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.Block

data class TagKey<T>(val location: ResourceLocation)

/**
 * Tag members here come only from each Block's fixed tag set, not from data packs.
 */
object BlockTags {
    val f_13041_ = TagKey<Block>(ResourceLocation("flowers"))
    val f_13104_ = TagKey<Block>(ResourceLocation("saplings"))
    val f_198158_ = TagKey<Block>(ResourceLocation("replaceable_plants"))
}
