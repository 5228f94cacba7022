// Stands in for Minecraft 1.19.3; not the game.
package net.minecraft.core

import java.util.Optional
import java.util.stream.Stream
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.ChunkPos

open class Vec3i(x: Int, y: Int, z: Int) {
    var x = x; protected set
    var y = y; protected set
    var z = z; protected set

    fun m_123341_() = x
    fun m_123343_() = z
    override fun equals(other: Any?) = other is Vec3i && x == other.x && y == other.y && z == other.z
    /**
     * Weights y by 961 and z by 31, unlike Minecraft's Vec3i, which weights z by 961 and y by 31.
     */
    override fun hashCode() = (y * 31 + z) * 31 + x
    override fun toString() = "[$x, $y, $z]"
}

open class BlockPos(x: Int, y: Int, z: Int) : Vec3i(x, y, z) {
    class MutableBlockPos : BlockPos(0, 0, 0) {
        fun m_122178_(x: Int, y: Int, z: Int) = apply { this.x = x; this.y = y; this.z = z }
    }
}

class SectionPos(private val x: Int, private val y: Int, private val z: Int) {
    fun m_123249_() = BlockPos(x shl 4, y shl 4, z shl 4)
    fun m_123251_() = ChunkPos(x, z)

    companion object {
        fun m_123196_(chunkPos: ChunkPos, y: Int) = SectionPos(chunkPos.f_45578_, y, chunkPos.f_45579_)
    }
}

class Direction {
    enum class Axis { X, Y, Z }
}

class Holder<T>(private val value: T, private val key: ResourceKey<T>? = null) {
    fun m_203334_() = value
    fun m_203543_(): Optional<ResourceKey<T>> = Optional.ofNullable(key)
}

class HolderSet<T>(private val holders: List<Holder<T>>) {
    fun m_203614_(): Stream<Holder<T>> = holders.stream()
}

class Registry<T> {
    private val byId = LinkedHashMap<ResourceLocation, T>()
    private val ids = HashMap<T, ResourceLocation>()

    fun register(id: ResourceLocation, value: T) = value.also { byId[id] = it; ids[it] = id }
    fun get(id: ResourceLocation) = byId[id]
    fun keySet(): Set<ResourceLocation> = byId.keys
    fun m_7981_(value: T) = ids[value]
    fun m_123024_(): Stream<T> = byId.values.stream()
}

class RegistryAccess(private val registries: Map<ResourceKey<*>, Registry<*>>) {
    @Suppress("UNCHECKED_CAST")
    fun <E> m_175515_(key: ResourceKey<out Registry<out E>>) =
        registries[key] as Registry<E>? ?: throw IllegalStateException("Missing registry: $key")
}
