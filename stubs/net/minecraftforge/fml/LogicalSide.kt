// Stands in for Forge 44; not Forge.
package net.minecraftforge.fml

enum class LogicalSide { CLIENT, SERVER }
