// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.world.level.levelgen.feature

import java.util.Random
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import net.minecraft.world.level.WorldGenLevel

object SpikeFeature {
    /** Ten pillars on a circle of radius 42 round the origin, their sizes shuffled by the level seed. */
    fun m_66858_(level: WorldGenLevel): List<EndSpike> {
        val sizes = (0 until 10).shuffled(Random(level.m_7328_()))
        return sizes.mapIndexed { i, size ->
            val angle = 2 * Math.PI * i / 10
            EndSpike(floor(42 * cos(angle)).toInt(), floor(42 * sin(angle)).toInt(), 2 + size / 3, 76 + 3 * size)
        }
    }

    class EndSpike(private val centerX: Int, private val centerZ: Int, private val radius: Int, private val height: Int) {
        fun m_66886_() = centerX
        fun m_66893_() = centerZ
        fun m_66896_() = radius
        fun m_66899_() = height
    }
}
