/*
 * Registers the chunk generator codec under id "wood_world" in the "wood_world" namespace;
 * register must be called with the mod event bus.
 */
package com.github.fenvenex.woodworld.world

import com.mojang.serialization.Codec
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraftforge.eventbus.api.IEventBus
import net.minecraftforge.registries.DeferredRegister

object WoodWorldWorldGen {
    private val chunkGenerators: DeferredRegister<Codec<out ChunkGenerator>> =
        DeferredRegister.create(Registries.f_256783_, "wood_world")

    fun register(modEventBus: IEventBus) {
        // Adds the entry before the register is attached to the bus.
        chunkGenerators.register("wood_world") { WoodWorldChunkGenerator.CODEC }
        chunkGenerators.register(modEventBus)
    }
}
