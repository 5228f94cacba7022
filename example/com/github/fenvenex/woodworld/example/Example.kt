// The example host: does the part of Forge and the game around Wood World, on the stand-in in
// stubs/, and prints what each step did. It is not part of the mod's jar.
package com.github.fenvenex.woodworld.example

import com.github.fenvenex.woodworld.WoodWorld
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.Codec
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.level.WorldGenRegion
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.BiomeGenerationSettings
import net.minecraft.world.level.biome.BiomeSource
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.dimension.DimensionType
import net.minecraft.world.level.levelgen.GenerationStep.Decoration
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings
import net.minecraft.world.level.levelgen.RandomState
import net.minecraft.world.level.levelgen.feature.SpikeFeature
import net.minecraft.world.level.levelgen.placement.PlacedFeature
import net.minecraft.world.level.levelgen.structure.BoundingBox
import net.minecraft.world.level.levelgen.structure.Structure
import net.minecraft.world.level.levelgen.structure.StructurePiece
import net.minecraft.world.level.levelgen.structure.StructureStart
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.level.ChunkEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.eventbus.api.EventBus
import net.minecraftforge.fml.LogicalSide
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext
import net.minecraftforge.registries.RegisterEvent

/**
 * counts() keys its map on a block's name, so the test maps hold these strings; the optional flags
 * give shape, block entity and tags.
 */
val STONE = Block("stone")
val DIRT = Block("dirt")
val END_STONE = Block("end_stone")
val PLANKS = Block("oak_planks")
val LEAVES = Block("oak_leaves")
val IRON_ORE = Block("iron_ore")
/**
 * The generation test expects this block to be kept, while the queued-pass test expects it, and
 * its block entity, to be replaced.
 */
val FURNACE = Block("furnace", hasBlockEntity = true)
val CHEST = Block("chest", fullCube = false, hasBlockEntity = true)
val POPPY = Block("poppy", fullCube = false, tags = setOf(BlockTags.f_13041_))

/**
 * Reads a classpath resource through World's class loader. A missing resource throws
 * IllegalStateException naming the path, and content that is not a JSON object fails at
 * asJsonObject; use closes the reader either way.
 */
fun json(path: String): JsonObject {
    val stream = World::class.java.classLoader.getResourceAsStream(path) ?: throw IllegalStateException("Missing $path")
    return stream.reader().use { JsonParser.parseReader(it).asJsonObject }
}

/** Starts the mod as Forge does, then posts the registry event for chunk generators; returns that registry. */
fun startMod(): Registry<Codec<out ChunkGenerator>> {
    val modEventBus = EventBus()
    // The context must hold this bus before WoodWorld() runs, because WoodWorld's init fetches
    // modEventBus from FMLJavaModLoadingContext.get() right away; it is cleared straight after.
    FMLJavaModLoadingContext.current = FMLJavaModLoadingContext(modEventBus)
    WoodWorld()
    FMLJavaModLoadingContext.current = null
    // The event is posted after construction, so whatever WoodWorldWorldGen.register subscribed
    // can fill this fresh registry; the test expects it to hold WoodWorldChunkGenerator.CODEC
    // under wood_world:wood_world.
    return Registry<Codec<out ChunkGenerator>>().also { modEventBus.post(RegisterEvent(Registries.f_256783_, it)) }
}

/**
 * One world as the game holds it: its registries, a biome with an ore, a tree and a flower feature,
 * a server with the overworld the shipped preset describes and the End, and the decoded generator.
 */
class World(chunkGenerators: Registry<Codec<out ChunkGenerator>>, woodWorld: Boolean = true) {
    /**
     * Ids are appended every time a feature from feature() runs and the list is never cleared, so
     * decorating twice on one World lists them twice.
     */
    val placedFeatures = mutableListOf<String>()
    private val features = Registry<PlacedFeature>()
    private val structures = Registry<Structure>()
    /**
     * One list per Decoration step, indexed by ordinal; the biome's HolderSets wrap these same
     * lists, so a feature added later is still seen by the biome.
     */
    private val featuresPerStep = Decoration.values().map { mutableListOf<Holder<PlacedFeature>>() }
    val biome = Holder(Biome(BiomeGenerationSettings(featuresPerStep.map(::HolderSet))))
    val server = MinecraftServer(simulationDistance = 1)
    /**
     * Only the structure and placed-feature registries exist here; asking m_175515_ for any other
     * key throws IllegalStateException.
     */
    private val registryAccess = RegistryAccess(mapOf(Registries.f_256944_ to structures, Registries.f_256988_ to features))
    private val overworldData = json(PRESET)["dimensions"].asJsonObject["minecraft:overworld"].asJsonObject
    val overworld: ServerLevel
    /**
     * Property initializers and init run in declaration order, so the End is built before the init
     * block, using the server and registryAccess declared above it.
     */
    val end = level("the_end", "minecraft:the_end", 0, 256)
    val generator: ChunkGenerator

    init {
        val typeId = overworldData["type"].asString
        // For example, wood_world:wood_world becomes
        // data/wood_world/dimension_type/wood_world.json.
        val type = json("data/${typeId.replace(":", "/dimension_type/")}.json")
        // min_y and height always come from the preset's type file; with woodWorld false, only the
        // type id changes, to minecraft:overworld.
        overworld = level("overworld", if (woodWorld) typeId else "minecraft:overworld", type["min_y"].asInt, type["height"].asInt)
        // One-part ids fall in the minecraft namespace; the box test expects villages and the
        // stronghold to keep their blocks but not the mineshaft.
        for (id in listOf("village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "mineshaft")) {
            structures.register(ResourceLocation(id), Structure(Decoration.SURFACE_STRUCTURES))
        }
        structures.register(ResourceLocation("stronghold"), Structure(Decoration.STRONGHOLDS))
        // Features set blocks at x and z offsets from origin with an absolute y: one ore at 4, 10,
        // 4, a column at 8, 8 from y 63 to 66 capped at 67, and a poppy at 10, 63, 10.
        feature("ore_iron_upper", Decoration.UNDERGROUND_ORES) { level, origin -> level.set(origin, 4, 10, 4, IRON_ORE) }
        feature("trees_plains", Decoration.VEGETAL_DECORATION) { level, origin ->
            for (y in 63..66) level.set(origin, 8, y, 8, Blocks.f_49999_)
            level.set(origin, 8, 67, 8, LEAVES)
        }
        feature("flower_default", Decoration.VEGETAL_DECORATION) { level, origin -> level.set(origin, 10, 63, 10, POPPY) }
        // These registries are global, so each new World re-registers the overworld id and
        // replaces the entry an earlier World left.
        BiomeSource.PRESETS.register(ResourceLocation("overworld"), BiomeSource(setOf(biome)))
        NoiseGeneratorSettings.REGISTRY.register(ResourceLocation("overworld"), NoiseGeneratorSettings())
        val generatorData = overworldData["generator"].asJsonObject
        // The generator is decoded last, after the preset and settings it names are registered;
        // the !! throws if no codec is registered under the JSON's type.
        generator = chunkGenerators.get(ResourceLocation(generatorData["type"].asString))!!.decode(generatorData)
    }

    /**
     * Every level shares the server, SEED and registryAccess, and the type holder carries a key
     * the tests read back as the level's type id.
     */
    fun level(name: String, type: String, minY: Int, height: Int) = ServerLevel(
        server,
        ResourceKey.m_135785_(Registries.DIMENSION, ResourceLocation(name)),
        Holder(DimensionType(minY, height), ResourceKey.m_135785_(Registries.f_256787_, ResourceLocation(type))),
        SEED,
        registryAccess
    )

    fun structure(id: String) = structures.get(ResourceLocation(id))!!

    /** Adds a feature to the biome's step; placing it records its id, then does [place] at the chunk's origin. */
    fun feature(id: String, step: Decoration, place: (WorldGenLevel, BlockPos) -> Unit) {
        // The id is recorded before place runs, so a feature that throws still shows in
        // placedFeatures.
        val feature = PlacedFeature { level, _, origin -> placedFeatures += id; place(level, origin); true }
        featuresPerStep[step.ordinal] += Holder(features.register(ResourceLocation(id), feature))
    }

    /**
     * Each call makes a new WorldGenRegion and a new RandomState, yet the tests expect the same
     * chunk to come out identical across two Worlds.
     */
    fun buildSurface(level: ServerLevel, chunk: ChunkAccess) =
        generator.m_214194_(WorldGenRegion(level), level.m_215010_(), RandomState(), chunk)

    fun decorate(level: ServerLevel, chunk: ChunkAccess) = generator.m_213609_(WorldGenRegion(level), chunk, level.m_215010_())

    /**
     * Posted on the global bus, where WoodWorld registered WoodWorldWorldEvents.
     */
    fun load(level: ServerLevel, chunk: ChunkAccess) = MinecraftForge.EVENT_BUS.post(ChunkEvent.Load(chunk, level))

    /** Puts the one player at [pos] in [level], then ticks that level. */
    fun enter(level: ServerLevel, pos: BlockPos) {
        // Clearing first keeps exactly one player, so a second enter moves that player, which the
        // tests use to trigger more queued work.
        level.players.clear()
        level.players += ServerPlayer(PLAYER, pos)
        MinecraftForge.EVENT_BUS.post(TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level) { true })
    }

    fun tickServer() = MinecraftForge.EVENT_BUS.post(TickEvent.ServerTickEvent({ true }, server, TickEvent.Phase.END))

    private fun WorldGenLevel.set(origin: BlockPos, x: Int, y: Int, z: Int, block: Block) =
        m_7731_(BlockPos(origin.x + x, y, origin.z + z), block.m_49966_(), 2)

    companion object {
        const val PRESET = "data/wood_world/worldgen/world_preset/wood_world.json"
        // A fixed seed, so two Worlds generate alike; one test compares two of them block by
        // block.
        const val SEED = 20_221_207L
        val PLAYER: UUID = UUID.fromString("00000000-0000-0000-0000-000000000001")
    }
}

/** The position at the chunk's local x and z. */
fun ChunkAccess.local(x: Int, y: Int, z: Int) = BlockPos(m_7697_().m_45604_() + x, y, m_7697_().m_45605_() + z)

fun ChunkAccess.place(x: Int, y: Int, z: Int, block: Block) = m_6978_(local(x, y, z), block.m_49966_(), false)

fun ChunkAccess.fill(fromY: Int, toY: Int, block: Block) {
    // Fills all 256 columns for each y from fromY to toY inclusive; for example, fill(60, 62,
    // DIRT) places 768 blocks.
    for (y in fromY..toY) for (x in 0..15) for (z in 0..15) place(x, y, z, block)
}

fun ChunkAccess.blockAt(x: Int, y: Int, z: Int) = getBlockState(local(x, y, z)).m_60734_()

/**
 * Covers y from m_141937_() up to but not including m_151558_(), 256 states per y, in a fixed
 * order, so two chunks compare equal only when every position matches.
 */
fun ChunkAccess.states() = (m_141937_() until m_151558_()).flatMap { y ->
    (0..255).map { getBlockState(local(it and 15, y, it shr 4)) }
}

/**
 * Leaves air out and sorts by name, so equal contents compare and print alike.
 */
fun ChunkAccess.counts() = states().map { it.m_60734_().name }.filter { it != "air" }.groupingBy { it }.eachCount().toSortedMap()

/** Plain terrain: a bedrock floor, stone to y 59, dirt to 62 and grass on top, with a poppy, a chest and water. */
fun ServerLevel.terrainChunk(x: Int, z: Int, biome: Holder<Biome>): ChunkAccess {
    val chunk = m_6325_(x, z)
    // Decorate later finds the World's features through the biome set here on every element of
    // m_7103_().
    chunk.m_7103_().forEach { it.biome = biome }
    // A one-layer floor at the lowest y, with stone from the next y up; with the floor at -64,
    // stone covers 123 layers, or 31488 blocks.
    chunk.fill(chunk.m_141937_(), chunk.m_141937_(), Blocks.f_50752_)
    chunk.fill(chunk.m_141937_() + 1, 59, STONE)
    chunk.fill(60, 62, DIRT)
    chunk.fill(63, 63, Blocks.f_50034_)
    chunk.place(1, 63, 1, POPPY)
    chunk.place(3, 63, 3, CHEST)
    // The water replaces one dirt block at y 62, leaving 767 dirt.
    chunk.place(5, 62, 5, Blocks.f_49990_)
    return chunk
}

/** Puts a start of [structure] in the chunk, one piece filling [box] with [block]; the chunk references it. */
fun ChunkAccess.addStart(structure: Structure, box: BoundingBox, block: Block) {
    // Calling this again with another structure adds a second key rather than replacing the first.
    m_6633_()[structure] = StructureStart(listOf(StructurePiece(box, block.m_49966_())))
    // The reference set holds this chunk's own packed position; a neighbour can point at this
    // start the same way, as one test does.
    m_62769_()[structure] = it.unimi.dsi.fastutil.longs.LongOpenHashSet(longArrayOf(m_7697_().m_45588_()))
}

fun main() {
    println("a. Start: WoodWorld constructed, registry event posted")
    val chunkGenerators = startMod()
    println("   chunk generator registry holds ${chunkGenerators.keySet()}")

    println("b. World preset ${World.PRESET}")
    val world = World(chunkGenerators)
    val overworld = world.overworld
    println("   overworld dimension type ${overworld.m_204156_().m_203543_().get().m_135782_()}")
    println("   overworld generator ${world.generator.javaClass.name}")
    @Suppress("UNCHECKED_CAST")
    val codec = chunkGenerators.get(ResourceLocation("wood_world:wood_world")) as Codec<ChunkGenerator>
    println("   encoded back: ${codec.encode(world.generator)}")

    println("c. Generation of chunk 0, 0 with a village start over x 10..15, z 10..15, y 60..65")
    val chunk = overworld.terrainChunk(0, 0, world.biome)
    // The box is 6 by 6 by 6, so 216 planks, the count the decoration test expects to remain.
    chunk.addStart(world.structure("village_plains"), BoundingBox(10, 60, 10, 15, 65, 15), PLANKS)
    println("   before: ${chunk.counts()}")
    world.buildSurface(overworld, chunk)
    println("   after m_214194_: ${chunk.counts()}")
    world.decorate(overworld, chunk)
    println("   m_213609_ placed features ${world.placedFeatures}")
    println("   after m_213609_: ${chunk.counts()}")

    val end = world.end
    val spike = SpikeFeature.m_66858_(end).first()
    val centerX = spike.m_66886_()
    val centerZ = spike.m_66893_()
    println("d. The End: spike at $centerX, $centerZ, radius ${spike.m_66896_()}, height ${spike.m_66899_()}")
    // shr 4 picks the chunk holding the spike center, and and 15 below picks its local column; for
    // example, x 42 is chunk 2, local 10.
    val endChunk = end.m_6325_(centerX shr 4, centerZ shr 4)
    endChunk.fill(0, 59, END_STONE)
    for (y in 60..spike.m_66899_()) endChunk.place(centerX and 15, y, centerZ and 15, Blocks.f_50080_)
    println("   before: ${endChunk.counts()}")
    world.load(end, endChunk)
    // The player stands one block above the column top, inside the spike's chunk.
    world.enter(end, BlockPos(centerX, spike.m_66899_() + 1, centerZ))
    var ticks = 0
    // Ticks until a tick changes nothing, so at least one tick always runs, and that last tick is
    // left out of the printed count.
    do {
        val before = endChunk.counts()
        world.tickServer()
        ticks++
    } while (endChunk.counts() != before)
    println("   after ${ticks - 1} server tick(s): ${endChunk.counts()}")

    MinecraftForge.EVENT_BUS.post(ServerStoppedEvent(world.server))
    println("e. Server stopped")
}
