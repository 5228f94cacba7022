// Stands in for Forge 44; not Forge.
package net.minecraftforge.event

import java.util.function.BooleanSupplier
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.minecraftforge.eventbus.api.Event
import net.minecraftforge.fml.LogicalSide

/**
 * Has no tick-type field, unlike Forge's TickEvent.
 */
open class TickEvent(val side: LogicalSide, val phase: Phase) : Event() {
    enum class Phase { START, END }

    class ServerTickEvent(val haveTime: BooleanSupplier, val server: MinecraftServer, phase: Phase) :
        TickEvent(LogicalSide.SERVER, phase)

    class LevelTickEvent(side: LogicalSide, phase: Phase, val level: Level, val haveTime: BooleanSupplier) :
        TickEvent(side, phase)
}
