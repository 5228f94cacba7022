// Stands in for DataFixerUpper; not the library.
package com.mojang.datafixers

import com.mojang.datafixers.kinds.App
import com.mojang.datafixers.kinds.Applicative
import java.util.function.BiFunction

interface Products {
    class P2<F, T1, T2>(private val t1: App<F, T1>, private val t2: App<F, T2>) {
        @Suppress("UNCHECKED_CAST")
        fun <R> apply(instance: Applicative<F, *>, function: BiFunction<T1, T2, R>): App<F, R> =
            Applied(listOf(t1, t2)) { function.apply(it[0] as T1, it[1] as T2) }
    }

    /** Fields joined by the function that builds the value from what they read. */
    class Applied<F, R>(val fields: List<App<F, *>>, val build: (List<Any?>) -> R) : App<F, R>
}
