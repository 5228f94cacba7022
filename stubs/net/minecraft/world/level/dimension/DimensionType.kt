// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.dimension

class DimensionType(val minY: Int, val height: Int)
