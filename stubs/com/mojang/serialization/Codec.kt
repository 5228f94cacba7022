// Stands in for DataFixerUpper; not the library. Codecs here read and write JSON only.
package com.mojang.serialization

import com.google.gson.JsonElement

interface Codec<A> {
    fun encode(value: A): JsonElement
    fun decode(json: JsonElement): A

    fun fieldOf(name: String) = MapCodec(name, this)

    companion object {
        fun <A> of(encoder: (A) -> JsonElement, decoder: (JsonElement) -> A) = object : Codec<A> {
            override fun encode(value: A) = encoder(value)
            override fun decode(json: JsonElement) = decoder(json)
        }
    }
}

class MapCodec<A>(val name: String, val codec: Codec<A>) {
    fun <O> forGetter(getter: java.util.function.Function<O, A>) =
        com.mojang.serialization.codecs.RecordCodecBuilder(this, getter)
}
