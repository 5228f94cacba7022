// Stands in for Forge 44; not Forge.
package net.minecraftforge.event.server

import net.minecraft.server.MinecraftServer
import net.minecraftforge.eventbus.api.Event

class ServerStoppedEvent(val server: MinecraftServer) : Event()
