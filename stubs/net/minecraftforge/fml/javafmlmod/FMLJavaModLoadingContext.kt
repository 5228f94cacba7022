// Stands in for Forge 44; not Forge.
package net.minecraftforge.fml.javafmlmod

import net.minecraftforge.eventbus.api.IEventBus

/** The loading context of the mod being constructed; the loader sets it first. */
class FMLJavaModLoadingContext(val modEventBus: IEventBus) {
    companion object {
        var current: FMLJavaModLoadingContext? = null

        fun get() = current ?: throw IllegalStateException("No mod is being loaded")
    }
}
