/*
 * Tests the mod through the example host. Each test gets a fresh World, built on one
 * chunk-generator registry that the whole class shares. Tests drive generation or server ticks
 * through World's helpers, then check block counts, block states or the ids of placed features.
 * MinecraftForge.EVENT_BUS and the static biome-source and noise-settings registries carry over
 * between tests, so a stop event is posted before each test runs.
 */
package com.github.fenvenex.woodworld

import com.github.fenvenex.woodworld.example.END_STONE
import com.github.fenvenex.woodworld.example.FURNACE
import com.github.fenvenex.woodworld.example.PLANKS
import com.github.fenvenex.woodworld.example.POPPY
import com.github.fenvenex.woodworld.example.STONE
import com.github.fenvenex.woodworld.example.World
import com.github.fenvenex.woodworld.example.addStart
import com.github.fenvenex.woodworld.example.blockAt
import com.github.fenvenex.woodworld.example.counts
import com.github.fenvenex.woodworld.example.fill
import com.github.fenvenex.woodworld.example.json
import com.github.fenvenex.woodworld.example.place
import com.github.fenvenex.woodworld.example.startMod
import com.github.fenvenex.woodworld.example.states
import com.github.fenvenex.woodworld.example.terrainChunk
import com.github.fenvenex.woodworld.world.WoodWorldChunkGenerator
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.ReportedException
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.RotatedPillarBlock
import net.minecraft.world.level.levelgen.GenerationStep.Decoration
import net.minecraft.world.level.levelgen.feature.SpikeFeature
import net.minecraft.world.level.levelgen.structure.BoundingBox
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.level.ChunkEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class WoodWorldTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own World; only
     * chunkGenerators, the global bus and the static registries carry over.
     */
    private val world = World(chunkGenerators)
    private val overworld = world.overworld

    @BeforeEach
    fun stopLastServer() {
        // Another test shows that a stop leaves queued conversions undone, so work queued by an
        // earlier test does not reach this one.
        MinecraftForge.EVENT_BUS.post(ServerStoppedEvent(world.server))
    }

    @Test
    fun `start registers the wood world generator type`() {
        // assertSame requires the registry to hold the generator's own CODEC object, not an equal
        // copy.
        assertSame(WoodWorldChunkGenerator.CODEC, chunkGenerators.get(ResourceLocation("wood_world", "wood_world")))
    }

    @Test
    fun `shipped preset decodes to the wood world generator, encodes back and is listed`() {
        val encoded = WoodWorldChunkGenerator.CODEC.encode(assertInstanceOf(WoodWorldChunkGenerator::class.java, world.generator))
        // The JSON is compared as a string, so key order and exact ids both matter.
        assertEquals("""{"biome_source":{"type":"minecraft:multi_noise","preset":"minecraft:overworld"},"settings":"minecraft:overworld"}""", encoded.toString())
        assertEquals("wood_world:wood_world", overworld.m_204156_().m_203543_().get().m_135782_().toString())
        // single() fails unless the normal preset tag lists exactly one value.
        assertEquals("wood_world:wood_world", json("data/minecraft/tags/worldgen/world_preset/normal.json")["values"].asJsonArray.single().asString)
    }

    @Test
    fun `generation turns plants to air and solid blocks to weighted logs`() {
        val chunk = overworld.terrainChunk(0, 0, world.biome)
        world.buildSurface(overworld, chunk)
        val counts = chunk.counts()
        val logs = counts.filterKeys { it.endsWith("_log") }
        // After conversion, everything but logs must be the bedrock floor, the chest and the
        // water; the top layer at y 63 and the poppy leave nothing behind.
        assertEquals(mapOf("bedrock" to 256, "chest" to 1, "water" to 1), counts - logs.keys)
        // 31488 is 123 stone layers of 256 (from y -63 to 59, above a floor at -64); 767 is the
        // 768 dirt blocks less the one water block.
        assertEquals(31488 + 767, logs.values.sum())
        // Oak must make up 76.54 percent of 32255 within 0.01, so about 24365 to 25010 logs.
        assertEquals(0.7654, logs.getValue("oak_log") / 32255.0, 0.01)
    }

    @Test
    fun `decoration places structures, trees and ores but no flowers`() {
        val chunk = overworld.terrainChunk(0, 0, world.biome)
        chunk.addStart(world.structure("village_plains"), BoundingBox(10, 60, 10, 15, 65, 15), PLANKS)
        world.decorate(overworld, chunk)
        // Features must run ore first, then trees, with flower_default never placed.
        assertEquals(listOf("ore_iron_upper", "trees_plains"), world.placedFeatures)
        // The 6 by 6 by 6 village box must keep all 216 planks.
        assertEquals(216, chunk.counts()["oak_planks"])
    }

    @Test
    fun `a player entering a chunk gets the loaded chunks around it converted over server ticks`() {
        // Nine loaded chunks, x and z each from -1 to 1, around the player's chunk 0, 0.
        val chunks = (-1..1).flatMap { x -> (-1..1).map { z -> overworld.terrainChunk(x, z, world.biome) } }
        chunks.forEach { world.load(overworld, it) }
        world.enter(overworld, BlockPos(8, 64, 8))
        repeat(4) { world.tickServer() }
        // A chunk with no stone left counts as converted.
        val converted = chunks.filter { "stone" !in it.counts() }.map { it.m_7697_() }
        // Only the player's chunk and its four edge neighbours convert, not the four corners.
        assertEquals(setOf(ChunkPos(0, 0), ChunkPos(-1, 0), ChunkPos(1, 0), ChunkPos(0, -1), ChunkPos(0, 1)), converted.toSet())
    }

    @Test
    fun `after the server stops a server tick converts nothing that was queued`() {
        val chunk = overworld.terrainChunk(0, 0, world.biome)
        val before = chunk.counts()
        world.load(overworld, chunk)
        world.enter(overworld, BlockPos(8, 64, 8))
        // The stop comes after the chunk is queued but before any server tick.
        MinecraftForge.EVENT_BUS.post(ServerStoppedEvent(world.server))
        world.tickServer()
        assertEquals(before, chunk.counts())
    }

    @Test
    fun `generation keeps fluids, preserved and shaped blocks, clears plants and turns grindstones to logs`() {
        val kept = listOf(
            Blocks.f_49990_, Blocks.f_49991_, Blocks.f_50037_, Blocks.f_50576_, Blocks.f_50752_, Blocks.f_50723_,
            Blocks.f_50080_, Blocks.f_50724_, Blocks.f_50257_, Blocks.f_50258_, Blocks.f_50142_,
            Block("oak_slab", fullCube = false), FURNACE
        )
        val cleared = listOf(
            Blocks.f_50034_, Blocks.f_152545_, Blocks.f_50196_,
            POPPY,
            Block("oak_sapling", fullCube = false, tags = setOf(BlockTags.f_13104_)),
            Block("glow_lichen", tags = setOf(BlockTags.f_198158_))
        )
        val logged = listOf(Blocks.f_50623_, Blocks.f_50679_, STONE)
        val chunk = overworld.m_6325_(0, 0)
        val blocks = kept + cleared + logged
        // Index i goes to local x i and 15, z i shr 4, at y 0, so the 22 blocks fill row 0 and six
        // places of row 1.
        blocks.forEachIndexed { i, block -> chunk.place(i and 15, 0, i shr 4, block) }
        world.buildSurface(overworld, chunk)
        val after = blocks.indices.map { chunk.blockAt(it and 15, 0, it shr 4) }
        // Kept blocks must be unchanged, and each cleared one must become Blocks.f_50016_.
        assertEquals(kept + cleared.map { Blocks.f_50016_ }, after.take(kept.size + cleared.size))
        // Logged blocks only need to become some RotatedPillarBlock; which log they become is left
        // to the weighting.
        assertTrue(after.takeLast(logged.size).all { it is RotatedPillarBlock })
    }

    @Test
    fun `queued passes replace block entities and leave logs already there`() {
        val chunk = overworld.m_6325_(0, 0)
        chunk.place(0, 0, 0, FURNACE)
        // A state with axis X; the last assertion needs this exact state, axis included, to
        // survive the pass.
        val sideways = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X)
        chunk.m_6978_(BlockPos(1, 0, 0), sideways, false)
        world.load(overworld, chunk)
        world.enter(overworld, BlockPos(8, 64, 8))
        world.tickServer()
        assertTrue(chunk.blockAt(0, 0, 0) is RotatedPillarBlock)
        // The furnace's block entity must be gone as well as its block.
        assertTrue(chunk.blockEntities.isEmpty())
        assertEquals(sideways, chunk.getBlockState(BlockPos(1, 0, 0)))
    }

    @Test
    fun `villages and strongholds keep their boxes through a start or a reference, other structures do not`() {
        val start = overworld.m_6325_(0, 0)
        val referencing = overworld.m_6325_(1, 0)
        // The village box runs from x 14 to 17 at y 0, so it crosses into chunk 1, 0.
        start.addStart(world.structure("village_plains"), BoundingBox(14, 0, 0, 17, 0, 0), PLANKS)
        // Chunk 1, 0 holds no start of its own, only a reference to chunk 0, 0's packed position.
        referencing.m_62769_()[world.structure("village_plains")] = LongOpenHashSet(longArrayOf(start.m_7697_().m_45588_()))
        start.addStart(world.structure("stronghold"), BoundingBox(0, 1, 0, 0, 1, 0), PLANKS)
        // Like the stronghold's, this box is a single block, so only the structure type differs
        // between the two.
        start.addStart(world.structure("mineshaft"), BoundingBox(0, 2, 0, 0, 2, 0), PLANKS)
        start.place(14, 0, 0, STONE)
        start.place(0, 1, 0, STONE)
        start.place(0, 2, 0, STONE)
        // Local 1, 0, 0 of chunk 1, 0 lies inside the village box, reached through the reference.
        referencing.place(1, 0, 0, STONE)
        world.buildSurface(overworld, start)
        world.buildSurface(overworld, referencing)
        assertEquals(listOf(STONE, STONE, STONE), listOf(start.blockAt(14, 0, 0), start.blockAt(0, 1, 0), referencing.blockAt(1, 0, 0)))
        // The stone under the mineshaft box is converted like any other block.
        assertTrue(start.blockAt(0, 2, 0) is RotatedPillarBlock)
    }

    @Test
    fun `end spikes are kept in the End`() {
        val spike = SpikeFeature.m_66858_(world.end)[0]
        val chunk = world.end.m_6325_(spike.m_66886_() shr 4, spike.m_66893_() shr 4)
        chunk.fill(0, 0, END_STONE)
        world.buildSurface(world.end, chunk)
        // Columns within radius plus 2 of the spike center, by squared distance, must keep their
        // end stone and all others must lose it; for example, radius 3 gives reach 5 and keeps
        // columns with dx * dx + dz * dz <= 25.
        val reach = spike.m_66896_() + 2
        val kept = (0..255).filter { chunk.blockAt(it and 15, 0, it shr 4) == END_STONE }
        val inside = (0..255).filter {
            val dx = chunk.m_7697_().m_45604_() + (it and 15) - spike.m_66886_()
            val dz = chunk.m_7697_().m_45605_() + (it shr 4) - spike.m_66893_()
            dx * dx + dz * dz <= reach * reach
        }
        // This guard makes sure the chunk has columns on both sides of the reach, so the equality
        // tests both cases.
        assertTrue(inside.isNotEmpty() && inside.size < 256)
        assertEquals(inside, kept)
    }

    @Test
    fun `nothing converts unless the overworld has the wood world type, nor in the nether`() {
        // A World whose overworld has type minecraft:overworld, plus a nether level added to the
        // wood world; neither may change its stone.
        val plainWorld = World(chunkGenerators, woodWorld = false)
        val nether = world.level("the_nether", "minecraft:the_nether", 0, 128)
        for ((owner, level) in listOf(plainWorld to plainWorld.overworld, world to nether)) {
            val chunk = level.m_6325_(0, 0)
            chunk.fill(0, 0, STONE)
            owner.buildSurface(level, chunk)
            assertEquals(mapOf("stone" to 256), chunk.counts())
        }
    }

    @Test
    fun `converting the same chunk twice gives the same logs`() {
        val first = overworld.terrainChunk(0, 0, world.biome)
        world.buildSurface(overworld, first)
        // A second World with the same SEED must give identical states, and converting the first
        // chunk again must leave it unchanged.
        val other = World(chunkGenerators)
        val second = other.overworld.terrainChunk(0, 0, other.biome)
        other.buildSurface(other.overworld, second)
        assertEquals(first.states(), second.states())
        world.buildSurface(overworld, first)
        assertEquals(second.states(), first.states())
    }

    @Test
    fun `a task cut short by the tick budget resumes where it stopped while the player stays`() {
        val chunk = overworld.m_6325_(0, 0)
        // 17 sections of 16 layers, from y -64 to 207, for 69632 stone.
        chunk.fill(-64, -64 + 17 * 16 - 1, STONE)
        world.load(overworld, chunk)
        world.enter(overworld, BlockPos(8, 64, 8))
        world.tickServer()
        // One tick leaves 4096 stone, exactly one 16 by 16 by 16 section, so the tick budget
        // stopped the task early.
        assertEquals(4096, chunk.counts()["stone"])
        // Entering again moves the player one block within the same chunk, and the next tick
        // finishes the rest.
        world.enter(overworld, BlockPos(9, 64, 9))
        world.tickServer()
        assertEquals(null, chunk.counts()["stone"])
    }

    @Test
    fun `unloading drops a pending task, and a chunk loaded again near a player who stays is queued`() {
        val chunk = overworld.m_6325_(0, 0)
        chunk.fill(0, 0, STONE)
        world.load(overworld, chunk)
        world.enter(overworld, BlockPos(8, 64, 8))
        MinecraftForge.EVENT_BUS.post(ChunkEvent.Unload(chunk, overworld))
        // Loading the chunk again does not queue it by itself: this tick leaves all 256 stone
        // until the player enters again.
        world.load(overworld, chunk)
        world.tickServer()
        assertEquals(mapOf("stone" to 256), chunk.counts())
        world.enter(overworld, BlockPos(9, 64, 9))
        world.tickServer()
        assertEquals(null, chunk.counts()["stone"])
    }

    @Test
    fun `a failure inside decoration becomes a crash report with the chunk and decoration seed`() {
        // The feature is added after the World is built, and the biome still sees it because its
        // HolderSet wraps the same step list.
        world.feature("trees_broken", Decoration.VEGETAL_DECORATION) { _, _ -> throw IllegalStateException("broken") }
        val chunk = overworld.terrainChunk(2, 3, world.biome)
        val exception = assertThrows(ReportedException::class.java) { world.decorate(overworld, chunk) }
        assertEquals("broken", exception.cause?.message)
        val details = exception.report.categories.single().details
        // Chunk 2, 3 must show as the strings "2" and "3", since the crash category stores each
        // value's toString.
        assertEquals(listOf("2", "3"), listOf(details["CenterX"], details["CenterZ"]))
        assertTrue("Decoration Seed" in details)
    }

    companion object {
        /**
         * Built once per class, so WoodWorld is constructed, and WoodWorldWorldEvents registered
         * on the global bus, only once for all tests.
         */
        private val chunkGenerators = startMod()
    }
}
