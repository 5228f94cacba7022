// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.levelgen.blending

class Blender
