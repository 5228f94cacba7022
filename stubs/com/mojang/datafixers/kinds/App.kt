// Stands in for DataFixerUpper; not the library.
package com.mojang.datafixers.kinds

interface App<F, A>

interface Applicative<F, Mu>
