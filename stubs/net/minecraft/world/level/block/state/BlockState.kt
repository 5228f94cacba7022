// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.block.state

import net.minecraft.core.BlockPos
import net.minecraft.tags.TagKey
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.material.FluidState

data class BlockState(private val block: Block, private val values: Map<Property<*>, Comparable<*>>) {
    fun m_60734_() = block
    fun m_60795_() = block.isAir
    fun m_60819_() = FluidState(block.fluid)
    fun m_60838_(level: BlockGetter, pos: BlockPos) = block.fullCube
    fun m_155947_() = block.hasBlockEntity
    fun m_204336_(tag: TagKey<Block>) = tag in block.tags

    fun <T : Comparable<T>, V : T> m_61124_(property: Property<T>, value: V): BlockState {
        require(property in values) { "$block has no property ${property.name}" }
        // Any value is accepted here; Minecraft throws for a value the property does not allow.
        return copy(values = values + (property to value))
    }
}
