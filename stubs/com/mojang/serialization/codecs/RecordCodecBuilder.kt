// Stands in for DataFixerUpper; not the library.
package com.mojang.serialization.codecs

import com.google.gson.JsonObject
import com.mojang.datafixers.Products
import com.mojang.datafixers.kinds.App
import com.mojang.datafixers.kinds.Applicative
import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec
import java.util.function.Function

/** One field of a record: its key and codec, and how to read it off the record. */
class RecordCodecBuilder<O, F>(val field: MapCodec<F>, val getter: Function<O, F>) : App<RecordCodecBuilder.Mu<O>, F> {
    class Mu<O>

    class Instance<O> : Applicative<Mu<O>, Instance<O>> {
        fun <T1, T2> group(t1: App<Mu<O>, T1>, t2: App<Mu<O>, T2>) = Products.P2(t1, t2)
    }

    companion object {
        /** A codec that writes each field under its key in a JSON object, and reads them back. */
        @Suppress("UNCHECKED_CAST")
        fun <O> create(builder: Function<Instance<O>, out App<Mu<O>, O>>): Codec<O> {
            val record = builder.apply(Instance()) as Products.Applied<Mu<O>, O>
            val fields = record.fields.map { it as RecordCodecBuilder<O, Any?> }
            return Codec.of({ value ->
                JsonObject().apply { fields.forEach { add(it.field.name, it.field.codec.encode(it.getter.apply(value))) } }
            }, { json ->
                record.build(fields.map {
                    val element = json.asJsonObject[it.field.name] ?: throw IllegalArgumentException("No key ${it.field.name} in $json")
                    it.field.codec.decode(element)
                })
            })
        }
    }
}
