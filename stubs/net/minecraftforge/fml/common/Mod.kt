// Stands in for Forge 44; not Forge.
package net.minecraftforge.fml.common

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Mod(val value: String)
