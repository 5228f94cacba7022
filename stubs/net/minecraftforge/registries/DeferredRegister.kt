// Stands in for Forge 44; not Forge.
package net.minecraftforge.registries

import java.util.function.Supplier
import net.minecraft.core.Registry
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraftforge.eventbus.api.Event
import net.minecraftforge.eventbus.api.IEventBus
import net.minecraftforge.eventbus.api.SubscribeEvent

/** Posted on the mod bus for each registry, so that mods can fill it. */
class RegisterEvent(val registryKey: ResourceKey<out Registry<*>>, val registry: Registry<*>) : Event()

class RegistryObject<T>(val id: ResourceLocation)

class DeferredRegister<T> private constructor(private val key: ResourceKey<out Registry<T>>, private val modid: String) {
    private val entries = LinkedHashMap<ResourceLocation, Supplier<out T>>()

    fun <I : T> register(name: String, sup: Supplier<out I>): RegistryObject<I> {
        val id = ResourceLocation(modid, name)
        // A repeated name silently replaces the earlier supplier, whereas Forge throws on a
        // duplicate registration.
        entries[id] = sup
        return RegistryObject(id)
    }

    fun register(bus: IEventBus) = bus.register(this)

    @SubscribeEvent
    @Suppress("UNCHECKED_CAST")
    fun addEntries(event: RegisterEvent) {
        if (event.registryKey != key) return
        entries.forEach { (id, sup) -> (event.registry as Registry<T>).register(id, sup.get()) }
    }

    companion object {
        fun <B> create(key: ResourceKey<out Registry<B>>, modid: String) = DeferredRegister(key, modid)
    }
}
