// Stands in for Forge 44's event bus; not Forge.
package net.minecraftforge.eventbus.api

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SubscribeEvent

open class Event

interface IEventBus {
    fun register(target: Any)
    fun post(event: Event): Boolean
}

/** Calls each @SubscribeEvent method of the registered objects whose parameter type the event has. */
class EventBus : IEventBus {
    private val listeners = mutableListOf<Pair<Any, java.lang.reflect.Method>>()

    override fun register(target: Any) {
        target.javaClass.methods
            .filter { it.isAnnotationPresent(SubscribeEvent::class.java) && it.parameterCount == 1 }
            .forEach { listeners += target to it }
    }

    override fun post(event: Event): Boolean {
        for ((target, method) in listeners.filter { it.second.parameterTypes[0].isInstance(event) }) {
            try {
                method.invoke(target, event)
            } catch (exception: java.lang.reflect.InvocationTargetException) {
                throw exception.cause ?: exception
            }
        }
        return false
    }
}
