// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.block

import net.minecraft.core.Direction
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.EnumProperty
import net.minecraft.world.level.block.state.properties.Property

/** A block as its states answer for it: a full collision cube, a fluid, air, a block entity, tags. */
open class Block(
    val name: String,
    val fullCube: Boolean = true,
    val fluid: String? = null,
    val isAir: Boolean = false,
    val hasBlockEntity: Boolean = false,
    val tags: Set<TagKey<Block>> = emptySet(),
    properties: Map<Property<*>, Comparable<*>> = emptyMap()
) {
    private val defaultState = BlockState(this, properties)

    fun m_49966_() = defaultState
    override fun toString() = name
}

class RotatedPillarBlock(name: String) : Block(name, properties = mapOf(f_55923_ to Direction.Axis.Y)) {
    companion object {
        val f_55923_ = EnumProperty<Direction.Axis>("axis")
    }
}

/**
 * Every block here is built with an empty tag set, so any m_204336_ check on them is false,
 * whereas Minecraft puts many of these blocks into tags from data packs.
 */
object Blocks {
    private fun solid(name: String) = Block(name)
    private fun shaped(name: String, fluid: String? = null) = Block(name, fullCube = false, fluid = fluid)
    private fun log(name: String) = RotatedPillarBlock(name)

    val f_50016_ = Block("air", fullCube = false, isAir = true)
    val f_50752_ = solid("bedrock")
    val f_50723_ = solid("crying_obsidian")
    val f_50080_ = solid("obsidian")
    val f_50724_ = solid("respawn_anchor")
    val f_50257_ = Block("end_portal", fullCube = false, hasBlockEntity = true)
    val f_50258_ = shaped("end_portal_frame")
    val f_50142_ = shaped("nether_portal")
    val f_49990_ = shaped("water", "water")
    val f_49991_ = shaped("lava", "lava")
    val f_50034_ = shaped("grass")
    val f_50359_ = shaped("tall_grass")
    val f_50035_ = shaped("fern")
    val f_50360_ = shaped("large_fern")
    val f_50036_ = shaped("dead_bush")
    val f_50571_ = shaped("bamboo")
    val f_50570_ = shaped("bamboo_sapling")
    val f_50685_ = shaped("sweet_berry_bush")
    val f_50072_ = shaped("brown_mushroom")
    val f_50073_ = shaped("red_mushroom")
    val f_50700_ = shaped("crimson_fungus")
    val f_50691_ = shaped("warped_fungus")
    val f_50654_ = shaped("crimson_roots")
    val f_50693_ = shaped("warped_roots")
    val f_50694_ = shaped("nether_sprouts")
    val f_50191_ = shaped("vine")
    val f_50702_ = shaped("weeping_vines")
    val f_50703_ = shaped("weeping_vines_plant")
    val f_50704_ = shaped("twisting_vines")
    val f_50653_ = shaped("twisting_vines_plant")
    val f_152538_ = shaped("cave_vines")
    val f_152539_ = shaped("cave_vines_plant")
    val f_152548_ = shaped("hanging_roots")
    val f_152547_ = shaped("small_dripleaf")
    val f_152545_ = shaped("big_dripleaf")
    val f_152546_ = shaped("big_dripleaf_stem")
    val f_50196_ = shaped("lily_pad")
    val f_50037_ = shaped("seagrass", "water")
    val f_50038_ = shaped("tall_seagrass", "water")
    val f_50575_ = shaped("kelp", "water")
    val f_50576_ = shaped("kelp_plant", "water")
    val f_50623_ = shaped("grindstone")
    val f_50679_ = shaped("stonecutter")
    val f_49999_ = log("oak_log")
    val f_50000_ = log("spruce_log")
    val f_50001_ = log("birch_log")
    val f_50002_ = log("jungle_log")
    val f_50003_ = log("acacia_log")
    val f_50004_ = log("dark_oak_log")
    val f_220832_ = log("mangrove_log")
    val f_50010_ = log("stripped_oak_log")
    val f_50005_ = log("stripped_spruce_log")
    val f_50006_ = log("stripped_birch_log")
    val f_50007_ = log("stripped_jungle_log")
    val f_50008_ = log("stripped_acacia_log")
    val f_50009_ = log("stripped_dark_oak_log")
    val f_220835_ = log("stripped_mangrove_log")
}
