// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.util.random

class WeightedRandomList<E>(val items: List<E>)
