// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.block.state.properties

open class Property<T : Comparable<T>>(val name: String)

class EnumProperty<T : Enum<T>>(name: String) : Property<T>(name)
