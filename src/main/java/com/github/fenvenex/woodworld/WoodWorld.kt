/*
 * The mod's entry point: on construction it passes the mod event bus to WoodWorldWorldGen.register
 * and registers WoodWorldWorldEvents on the global Forge bus.
 */
package com.github.fenvenex.woodworld

import com.github.fenvenex.woodworld.world.WoodWorldWorldEvents
import com.github.fenvenex.woodworld.world.WoodWorldWorldGen
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext

@Mod("wood_world")
class WoodWorld {
    init {
        val modEventBus = FMLJavaModLoadingContext.get().modEventBus
        WoodWorldWorldGen.register(modEventBus)
        MinecraftForge.EVENT_BUS.register(WoodWorldWorldEvents)
    }
}
