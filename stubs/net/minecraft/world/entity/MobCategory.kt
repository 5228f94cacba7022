// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.entity

enum class MobCategory { MONSTER, CREATURE, AMBIENT }
