// Stands in for Forge 44; not Forge.
package net.minecraftforge.event.level

import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraftforge.eventbus.api.Event

open class LevelEvent(val level: LevelAccessor) : Event()

open class ChunkEvent(val chunk: ChunkAccess, level: LevelAccessor) : LevelEvent(level) {
    class Load(chunk: ChunkAccess, level: LevelAccessor) : ChunkEvent(chunk, level)

    class Unload(chunk: ChunkAccess, level: LevelAccessor) : ChunkEvent(chunk, level)
}
