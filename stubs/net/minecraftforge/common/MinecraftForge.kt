// Stands in for Forge 44; not Forge.
package net.minecraftforge.common

import net.minecraftforge.eventbus.api.EventBus
import net.minecraftforge.eventbus.api.IEventBus

object MinecraftForge {
    val EVENT_BUS: IEventBus = EventBus()
}
