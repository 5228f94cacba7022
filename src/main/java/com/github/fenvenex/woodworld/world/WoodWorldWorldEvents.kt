/*
 * Converts blocks in loaded chunks of a wood world's f_46428_ and f_46430_ levels into weighted,
 * position-seeded replacement states, skipping protected structures, spikes, preserved blocks and
 * blocks that fail the checks in replacementStateFor. Chunk load and unload events keep
 * loadedChunks current, level ticks queue chunks in a circle around each player, and the server
 * tick advances the queued ChunkConversionTask cursors under a shared per-tick budget.
 * convertChunkImmediately runs one task to completion with direct chunk writes instead. The three
 * maps are shared between these handlers and are all cleared when the server stops.
 */
package com.github.fenvenex.woodworld.world

import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.RotatedPillarBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.dimension.DimensionType
import net.minecraft.world.level.levelgen.feature.SpikeFeature
import net.minecraft.world.level.levelgen.feature.SpikeFeature.EndSpike
import net.minecraft.world.level.levelgen.structure.BoundingBox
import net.minecraft.world.level.levelgen.structure.Structure
import net.minecraft.world.level.levelgen.structure.StructureStart
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.level.ChunkEvent
import net.minecraftforge.event.server.ServerStoppedEvent
import net.minecraftforge.eventbus.api.SubscribeEvent

internal object WoodWorldWorldEvents {
    /**
     * Budgets shared by every queued task in one server tick, so a large backlog spreads over many
     * ticks rather than stalling one.
     */
    private const val MAX_BLOCKS_SCANNED_PER_TICK = 65_536
    private const val MAX_BLOCKS_CHANGED_PER_TICK = 65_536

    /**
     * Blocks whose states replacementStateFor always keeps, checked after the structure and spike
     * protection.
     */
    private val preservedBlocks: Set<Block> = setOf(
        Blocks.f_50752_,
        Blocks.f_50723_,
        Blocks.f_50257_,
        Blocks.f_50258_,
        Blocks.f_49991_,
        Blocks.f_50142_,
        Blocks.f_50080_,
        Blocks.f_50724_,
        Blocks.f_49990_
    )

    /**
     * Blocks replaced with the default state of Blocks.f_50016_ rather than a wood state;
     * isRemovablePlant also accepts three block tags.
     */
    private val removablePlantBlocks: Set<Block> = setOf(
        Blocks.f_50034_,
        Blocks.f_50359_,
        Blocks.f_50035_,
        Blocks.f_50360_,
        Blocks.f_50036_,
        Blocks.f_50571_,
        Blocks.f_50570_,
        Blocks.f_50685_,
        Blocks.f_50072_,
        Blocks.f_50073_,
        Blocks.f_50700_,
        Blocks.f_50691_,
        Blocks.f_50654_,
        Blocks.f_50693_,
        Blocks.f_50694_,
        Blocks.f_50191_,
        Blocks.f_50702_,
        Blocks.f_50703_,
        Blocks.f_50704_,
        Blocks.f_50653_,
        Blocks.f_152538_,
        Blocks.f_152539_,
        Blocks.f_152548_,
        Blocks.f_152547_,
        Blocks.f_152545_,
        Blocks.f_152546_,
        Blocks.f_50196_,
        Blocks.f_50037_,
        Blocks.f_50038_,
        Blocks.f_50575_,
        Blocks.f_50576_
    )

    /**
     * Structure ids compared against the registry id string in shouldPreserveStructure; any
     * structure not listed is converted normally.
     */
    private val preservedStructures: Set<String> = setOf(
        "minecraft:stronghold",
        "minecraft:village_plains",
        "minecraft:village_desert",
        "minecraft:village_savanna",
        "minecraft:village_snowy",
        "minecraft:village_taiga"
    )

    /**
     * Blocks converted even when m_60838_ rejects them in replacementStateFor.
     */
    private val forcedWoodConversionBlocks: Set<Block> = setOf(
        Blocks.f_50623_,
        Blocks.f_50679_
    )

    private val woodReplacementStates: List<Pair<BlockState, Int>> = weightedWoodStates()

    /**
     * Every block that a replacement state can have, in list order, so queued passes with
     * honorDenyList leave already converted blocks alone instead of rolling them again.
     */
    private val deniedWoodBlocks: LinkedHashSet<Block> = woodReplacementStates
        .mapTo(LinkedHashSet()) { (state, _) -> state.m_60734_() }

    /**
     * Key compared against the dimension type key of the server's m_129783_ level in
     * isWoodWorldLevel.
     */
    private val woodWorldDimensionType: ResourceKey<DimensionType> = ResourceKey.m_135785_(
        Registries.f_256787_,
        ResourceLocation("wood_world", "wood_world")
    )

    /**
     * Keyed by dimension id plus packed chunk position, so equal chunk coordinates in different
     * levels never collide; concurrent maps because event handlers and the tick loop read and
     * remove entries while iterating.
     */
    private val loadedChunks: MutableMap<ChunkKey, LoadedChunk> = ConcurrentHashMap()
    private val conversionTasks: MutableMap<ChunkKey, ChunkConversionTask> = ConcurrentHashMap()
    /**
     * Last chunk seen per player, keyed by the m_20149_ string, used to tell movement from
     * standing still.
     */
    private val playerLastChunkPos: MutableMap<String, PlayerChunkLocation> = ConcurrentHashMap()

    /**
     * Modulus of deterministicWoodRoll; the weights in weightedWoodStates add up to exactly this
     * value.
     */
    private const val TOTAL_WOOD_WEIGHT = 100_000

    /**
     * Each load stores a fresh LoadedChunk with queued false, so a reloaded chunk is picked up
     * again by the newlyLoadedOnly pass.
     */
    @SubscribeEvent
    fun onChunkLoad(event: ChunkEvent.Load) {
        val level = event.level as? ServerLevel ?: return
        val key = event.chunk.m_7697_().chunkKey(level)
        loadedChunks[key] = LoadedChunk(event.chunk)
    }

    /**
     * Dropping the task with the chunk stops the tick loop from writing into a chunk that is no
     * longer held.
     */
    @SubscribeEvent
    fun onChunkUnload(event: ChunkEvent.Unload) {
        val level = event.level as? ServerLevel ?: return
        val key = event.chunk.m_7697_().chunkKey(level)
        loadedChunks.remove(key)
        conversionTasks.remove(key)
    }

    /**
     * Runs the budgeted conversion once per server tick, in the END phase only.
     */
    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        processConversionTasks()
    }

    /**
     * Only levels passing shouldConvertDimension queue work; each player queues chunks in the
     * level they are in.
     */
    @SubscribeEvent
    fun onWorldTick(event: TickEvent.LevelTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val level = event.level as? ServerLevel ?: return
        if (!level.shouldConvertDimension()) return

        // With two players in the same area, each one queues overlapping positions; on a full pass
        // queueChunk replaces the existing task for a key, which starts that chunk's scan again.
        for (player in level.m_6907_()) {
            val currentChunkPos = player.m_146902_()
            val playerId = player.m_20149_()
            val currentLocation = PlayerChunkLocation(
                dimensionId = level.m_46472_().m_135782_().toString(),
                chunkPos = currentChunkPos.m_45588_()
            )

            val lastLocation = playerLastChunkPos[playerId]
            // Chunks are only queued again when the player's chunk or dimension changes, not on
            // every tick; on other ticks only chunks loaded since are queued.
            if (lastLocation == currentLocation) {
                level.queueChunksAroundPlayerCircular(currentChunkPos, newlyLoadedOnly = true)
                continue
            }

            // Recording before queuing means the next tick with the same chunk takes the
            // newlyLoadedOnly branch.
            playerLastChunkPos[playerId] = currentLocation
            level.queueChunksAroundPlayerCircular(currentChunkPos)
        }
    }

    /**
     * Clearing all state keeps chunk references and tasks from one server run out of the next.
     */
    @SubscribeEvent
    fun onServerStopped(_event: ServerStoppedEvent) {
        loadedChunks.clear()
        conversionTasks.clear()
        playerLastChunkPos.clear()
    }

    /**
     * Queues loaded chunks within a circle of simulation-distance radius. At distance 10 that is
     * 317 positions, and positions missing from loadedChunks are skipped, as are chunks queued
     * before when [newlyLoadedOnly] is set.
     */
    private fun ServerLevel.queueChunksAroundPlayerCircular(playerChunkPos: ChunkPos, newlyLoadedOnly: Boolean = false) {
        val simulationDistance = m_7654_().m_6846_().m_184213_()
        val chunksToConvert = mutableListOf<Pair<ChunkPos, Double>>()

        // Collect chunks within circular distance, sorted by distance (closest first)
        for (dx in -simulationDistance..simulationDistance) {
            for (dz in -simulationDistance..simulationDistance) {
                // Example at distance 2: of the 25 offsets, (±2,±1), (±1,±2) and the four corners
                // exceed 2, leaving 13 positions.
                val distance = sqrt((dx * dx + dz * dz).toDouble())
                if (distance <= simulationDistance) {
                    chunksToConvert.add(ChunkPos(playerChunkPos.f_45578_ + dx, playerChunkPos.f_45579_ + dz) to distance)
                }
            }
        }

        // Sorting by distance queues the nearest chunks first; sortBy is stable, so equal
        // distances keep dx-then-dz order.
        chunksToConvert.sortBy { it.second }

        for ((chunkPos, _) in chunksToConvert) {
            val key = chunkPos.chunkKey(this)
            // Positions in the circle that no load event has registered are skipped, so only
            // chunks already held are converted.
            val loadedChunk = loadedChunks[key] ?: continue
            // On a newlyLoadedOnly pass a chunk with queued set is skipped even if its task has
            // finished and been removed, so a finished chunk is not scanned again until reload or
            // the player's next chunk change.
            if (newlyLoadedOnly && loadedChunk.queued) continue
            loadedChunk.queued = true
            queueChunk(this, key, loadedChunk.chunk)
        }
    }

    /**
     * Builds the same protection data as queueChunk but with direct chunk writes and without the
     * deny list, then runs the task on the calling thread.
     */
    internal fun convertChunkImmediately(level: ServerLevel, chunk: ChunkAccess) {
        val protectedStructureBoxes = level.collectProtectedStructureBoxes(chunk)
        // Spike protection is only gathered for the End. Other levels get an empty list,
        // matching the check in replacementStateFor.
        val protectedSpikes = if (level.m_46472_() == Level.f_46430_) {
            SpikeFeature.m_66858_(level)
        } else {
            emptyList()
        }
        val task = ChunkConversionTask(
            level = level,
            chunk = chunk,
            protectedStructureBoxes = protectedStructureBoxes,
            protectedSpikes = protectedSpikes,
            directChunkWrite = true,
            honorDenyList = false
        )

        // The do-while repeats process until the cursor passes the last section, marking the chunk
        // with m_8092_(true) after each call that changed blocks.
        do {
            val result = task.process(Int.MAX_VALUE, Int.MAX_VALUE)
            if (result.changedBlocks > 0) {
                chunk.m_8092_(true)
            }
        } while (!result.isComplete)
    }

    /**
     * Protection boxes and spikes are captured once per task at queue time and reused for every
     * block of the chunk.
     */
    private fun queueChunk(level: ServerLevel, key: ChunkKey, chunk: ChunkAccess) {
        val protectedStructureBoxes = level.collectProtectedStructureBoxes(chunk)
        val protectedSpikes = if (level.m_46472_() == Level.f_46430_) {
            SpikeFeature.m_66858_(level)
        } else {
            emptyList()
        }
        // Replaces any task already stored for the key, so the new task starts from section 0.
        conversionTasks[key] = ChunkConversionTask(
            level = level,
            chunk = chunk,
            protectedStructureBoxes = protectedStructureBoxes,
            protectedSpikes = protectedSpikes,
            directChunkWrite = false,
            honorDenyList = true
        )
    }

    /**
     * Visits tasks in map order, giving each the unspent remainder of both budgets; example: if
     * the first task scans 40,000 blocks, the next may scan at most 25,536 this tick.
     */
    private fun processConversionTasks() {
        var scannedBlocks = 0
        var changedBlocks = 0

        val iterator = conversionTasks.entries.iterator()
        // The loop condition stops as soon as either budget is spent, so the remaining limits
        // passed to process are always at least 1.
        while (iterator.hasNext() && scannedBlocks < MAX_BLOCKS_SCANNED_PER_TICK && changedBlocks < MAX_BLOCKS_CHANGED_PER_TICK) {
            val (key, task) = iterator.next()
            // Tasks whose chunk has left loadedChunks are dropped without scanning.
            if (loadedChunks[key] == null) {
                // The two-argument remove only deletes the entry if it still maps to this task, so
                // a task that queueChunk put in meanwhile survives.
                conversionTasks.remove(key, task)
                continue
            }

            val result = task.process(
                scanLimit = MAX_BLOCKS_SCANNED_PER_TICK - scannedBlocks,
                changeLimit = MAX_BLOCKS_CHANGED_PER_TICK - changedBlocks
            )

            scannedBlocks += result.scannedBlocks
            changedBlocks += result.changedBlocks
            if (result.isComplete) {
                // Marking the chunk with m_8092_(true) on completion is done even when this last
                // call changed nothing.
                task.chunk.m_8092_(true)
                conversionTasks.remove(key, task)
            } else {
                // Mark any partial changes as dirty so they get saved
                if (result.changedBlocks > 0) {
                    task.chunk.m_8092_(true)
                }
            }
        }
    }

    /**
     * Returns null to keep the block or a new state to write; the checks run cheapest and broadest
     * first, and the first match decides.
     */
    private fun replacementStateFor(
        level: ServerLevel,
        state: BlockState,
        protectedStructureBoxes: Collection<BoundingBox>,
        protectedSpikes: List<EndSpike>,
        directChunkWrite: Boolean,
        honorDenyList: Boolean,
        x: Int,
        y: Int,
        z: Int
    ): BlockState? {
        // States for which m_60795_ is true are never replaced.
        if (state.m_60795_()) {
            return null
        }

        if (!level.shouldConvertDimension()) {
            return null
        }

        if (protectedStructureBoxes.isInsideProtectedStructure(x, y, z)) {
            return null
        }

        if (level.m_46472_() == Level.f_46430_ && protectedSpikes.isInsideProtectedEndSpike(x, y, z)) {
            return null
        }

        if (state.m_60734_() in preservedBlocks) {
            return null
        }

        if (!state.m_60819_().m_76178_()) {
            return null
        }

        // Only queued tasks honor the deny list; immediate conversion will roll already converted
        // blocks again, which gives the same state because the roll depends only on level and
        // position.
        if (honorDenyList && state.m_60734_() in deniedWoodBlocks) {
            return null
        }

        // Removable plants are handled before the full-block collision check, so that check never
        // keeps a plant.
        if (state.isRemovablePlant()) {
            // The default state of Blocks.f_50016_ is returned before the m_60838_ check below, so
            // plants are replaced whatever that check returns.
            return Blocks.f_50016_.m_49966_()
        }

        val pos = BlockPos(x, y, z)
        // Blocks in forcedWoodConversionBlocks are converted even when that check rejects them.
        if (state.m_60734_() !in forcedWoodConversionBlocks && !state.m_60838_(level, pos)) {
            return null
        }

        // With direct chunk writes, states with a block entity are never replaced. Queued passes
        // replace them after removing the block entity.
        if (directChunkWrite && state.m_155947_()) {
            return null
        }

        // Any block that passes every check gets a wood state chosen from its own coordinates.
        return level.randomWoodState(x, y, z)
    }

    /**
     * True when the block is in removablePlantBlocks or the state carries any of the three listed
     * block tags.
     */
    private fun BlockState.isRemovablePlant(): Boolean {
        return m_60734_() in removablePlantBlocks
                || m_204336_(BlockTags.f_13041_)
                || m_204336_(BlockTags.f_13104_)
                || m_204336_(BlockTags.f_198158_)
    }

    /**
     * Requires both a wood world and a level key of Level.f_46428_ or Level.f_46430_; other levels
     * are never converted.
     */
    private fun ServerLevel.shouldConvertDimension(): Boolean {
        return isWoodWorldLevel() && (m_46472_() == Level.f_46428_ || m_46472_() == Level.f_46430_)
    }

    // The world counts as a wood world when the overworld uses the wood world dimension type
    private fun ServerLevel.isWoodWorldLevel(): Boolean {
        return m_7654_().m_129783_().m_204156_().m_203543_().orElse(null) == woodWorldDimensionType
    }

    /**
     * Gathers protected boxes from the structure starts held by the chunk and from structures it
     * only references; the set keeps one copy of a box reached both ways.
     */
    private fun ServerLevel.collectProtectedStructureBoxes(chunk: ChunkAccess): Set<BoundingBox> {
        val protectedBoxes = LinkedHashSet<BoundingBox>()

        for ((structure, structureStart) in chunk.m_6633_()) {
            addProtectedStructureBox(this, structure, structureStart, protectedBoxes)
        }

        val structureManager = m_215010_()
        // Referenced structures are filtered before lookup, so starts of unlisted structures are
        // never resolved.
        for ((structure, structureReferences) in chunk.m_62769_()) {
            if (!shouldPreserveStructure(this, structure) || structureReferences.isEmpty()) {
                continue
            }

            // m_220480_ hands each start found for the references to the callback, which applies
            // the same checks as direct starts.
            structureManager.m_220480_(structure, structureReferences) { structureStart: StructureStart ->
                addProtectedStructureBox(this, structure, structureStart, protectedBoxes)
            }
        }

        return protectedBoxes
    }

    /**
     * Adds the structure start's m_73601_ box only for listed structures whose start passes
     * m_73603_.
     */
    private fun addProtectedStructureBox(
        level: ServerLevel,
        structure: Structure,
        structureStart: StructureStart,
        protectedBoxes: MutableSet<BoundingBox>
    ) {
        // Starts that are not valid add no box.
        if (!shouldPreserveStructure(level, structure) || !structureStart.m_73603_()) {
            return
        }

        protectedBoxes.add(structureStart.m_73601_())
    }

    /**
     * Looks up the structure's id in the Registries.f_256944_ registry from the level's m_8891_
     * access; for example an id printing as minecraft:village_plains is preserved.
     */
    private fun shouldPreserveStructure(level: ServerLevel, structure: Structure): Boolean {
        return level.m_8891_()
            .m_175515_(Registries.f_256944_)
            .m_7981_(structure)
            .toString() in preservedStructures
    }

    /**
     * A block is protected if any collected box contains it by m_71051_; with no boxes nothing is
     * protected.
     */
    private fun Collection<BoundingBox>.isInsideProtectedStructure(x: Int, y: Int, z: Int): Boolean {
        val pos = BlockPos(x, y, z)
        return any { it.m_71051_(pos) }
    }

    /**
     * Each spike protects a vertical cylinder around its center: the horizontal radius is m_66896_
     * plus 2 and y runs from 0 to m_66899_ plus 8.
     */
    private fun List<EndSpike>.isInsideProtectedEndSpike(x: Int, y: Int, z: Int): Boolean {
        return any { spike ->
            val dx = x - spike.m_66886_()
            val dz = z - spike.m_66893_()
            val radius = spike.m_66896_() + 2
            // Example: with m_66896_ at 3 the radius is 5, so a block at dx 3, dz 4 gives 25 <= 25
            // and is protected if y is in range.
            dx * dx + dz * dz <= radius * radius && y in 0..(spike.m_66899_() + 8)
        }
    }

    /**
     * Pairs the level's dimension id string with the chunk position packed into a long by
     * m_45588_.
     */
    private fun ChunkPos.chunkKey(level: ServerLevel): ChunkKey {
        return ChunkKey(level.m_46472_().m_135782_().toString(), m_45588_())
    }

    private data class ChunkKey(
        val dimensionId: String,
        val chunkPos: Long
    )

    private data class PlayerChunkLocation(
        val dimensionId: String,
        val chunkPos: Long
    )

    /**
     * queued is mutable and lives in loadedChunks, so the tick loop can flag a chunk without
     * creating a new entry.
     */
    private data class LoadedChunk(
        val chunk: ChunkAccess,
        var queued: Boolean = false
    )

    /**
     * Counts are for a single process call; isComplete reports whether the cursor has passed every
     * section.
     */
    private data class ConversionResult(
        val scannedBlocks: Int,
        val changedBlocks: Int,
        val isComplete: Boolean
    )

    /**
     * Resumable scan over one chunk; sectionIndex and blockIndex persist between calls, so each
     * process call continues where the last one stopped.
     */
    private class ChunkConversionTask(
        private val level: ServerLevel,
        val chunk: ChunkAccess,
        private val protectedStructureBoxes: Collection<BoundingBox>,
        private val protectedSpikes: List<EndSpike>,
        private val directChunkWrite: Boolean,
        private val honorDenyList: Boolean
    ) {
        /**
         * Reused for every write so the scan allocates no position per block.
         */
        private val mutablePos = BlockPos.MutableBlockPos()
        private var sectionIndex = 0
        private var blockIndex = 0

        /**
         * Scans blocks in cursor order until the chunk ends or either limit is reached; both
         * limits must be positive for any progress.
         */
        fun process(scanLimit: Int, changeLimit: Int): ConversionResult {
            var scannedBlocks = 0
            var changedBlocks = 0
            val minX = chunk.m_7697_().m_45604_()
            val minZ = chunk.m_7697_().m_45605_()

            // The section array is read again on each pass instead of being cached for the call.
            while (
                sectionIndex < chunk.m_7103_().size &&
                scannedBlocks < scanLimit &&
                changedBlocks < changeLimit
            ) {
                val section = chunk.m_7103_()[sectionIndex]
                // Sections where m_188008_ is true are skipped whole and count nothing toward
                // scanLimit.
                if (section.m_188008_()) {
                    sectionIndex++
                    blockIndex = 0
                    continue
                }

                val minY = section.m_63017_()

                // blockIndex runs from 0 to 4095 within a section; stopping early on a limit
                // leaves it mid-section for the next call.
                while (blockIndex < BLOCKS_PER_SECTION && scannedBlocks < scanLimit && changedBlocks < changeLimit) {
                    // Decodes x from bits 0 to 3, z from bits 4 to 7 and y from bits 8 to 11;
                    // example: index 291 gives x 3, z 2, y 1.
                    val localX = blockIndex and 0xF
                    val localZ = (blockIndex shr 4) and 0xF
                    val localY = blockIndex shr 8
                    val worldY = minY + localY
                    val worldZ = minZ + localZ
                    // The cursor and scan count advance before the decision, so a kept block still
                    // counts and the continue below cannot repeat it.
                    blockIndex++
                    scannedBlocks++

                    val state = section.m_62982_(localX, localY, localZ)
                    val replacementState = replacementStateFor(
                        level = level,
                        state = state,
                        protectedStructureBoxes = protectedStructureBoxes,
                        protectedSpikes = protectedSpikes,
                        directChunkWrite = directChunkWrite,
                        honorDenyList = honorDenyList,
                        x = minX + localX,
                        y = worldY,
                        z = worldZ
                    ) ?: continue

                    // Writing only when the state differs keeps unchanged blocks out of
                    // changedBlocks and out of the world update.
                    if (replacementState != state) {
                        mutablePos.m_122178_(minX + localX, worldY, worldZ)
                        // Since replacementStateFor returns null for such states when
                        // directChunkWrite is set, m_8114_ here runs only for queued tasks.
                        if (state.m_155947_()) {
                            chunk.m_8114_(mutablePos)
                        }
                        // Direct mode writes through the chunk's m_6978_; queued mode goes through
                        // the level's m_7731_ with flag 2.
                        if (directChunkWrite) {
                            chunk.m_6978_(mutablePos, replacementState, false)
                        } else {
                            level.m_7731_(mutablePos, replacementState, 2)
                        }
                        changedBlocks++
                    }
                }

                // The cursor moves to the next section only after all 4096 entries are done.
                if (blockIndex >= BLOCKS_PER_SECTION) {
                    sectionIndex++
                    blockIndex = 0
                }
            }

            return ConversionResult(
                scannedBlocks = scannedBlocks,
                changedBlocks = changedBlocks,
                isComplete = sectionIndex >= chunk.m_7103_().size
            )
        }

        private companion object {
            private const val BLOCKS_PER_SECTION = 16 * 16 * 16
        }
    }

    /**
     * Walks the cumulative weights: example, a roll of 86,100 passes the totals 76,540 and 86,000
     * and stops at 87,780, the third state.
     */
    private fun ServerLevel.randomWoodState(x: Int, y: Int, z: Int): BlockState {
        val roll = deterministicWoodRoll(x, y, z)
        var currentWeight = 0

        for ((state, weight) in woodReplacementStates) {
            currentWeight += weight
            if (roll < currentWeight) {
                return state
            }
        }

        // Reached only if the roll is not below the running total after the last entry; it then
        // yields the last state.
        return woodReplacementStates.last().first
    }

    /**
     * Mixes the level's m_7328_ value, the hash of the dimension id and each coordinate times its
     * own constant, then scrambles with splitMix64; the same level and position always give the
     * same roll.
     */
    private fun ServerLevel.deterministicWoodRoll(x: Int, y: Int, z: Int): Int {
        var value = m_7328_()
        value = value xor (m_46472_().m_135782_().hashCode().toLong() * -7046029254386353131L)
        value = value xor (x.toLong() * 341873128712L)
        value = value xor (y.toLong() * 132897987541L)
        value = value xor (z.toLong() * 42317861L)
        value = value.splitMix64()
        // floorMod keeps the result in 0 to 99,999 even when the mixed value is negative.
        return Math.floorMod(value, TOTAL_WOOD_WEIGHT.toLong()).toInt()
    }

    /**
     * Adds a fixed constant, then applies three xor-shift steps, two of them followed by
     * multiplication, so nearby inputs give widely different outputs.
     */
    private fun Long.splitMix64(): Long {
        var z = this + -7046029254386353131L
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        return z xor (z ushr 31)
    }

    // Weights add up to TOTAL_WOOD_WEIGHT
    private fun weightedWoodStates(): List<Pair<BlockState, Int>> {
        // Entries come in pairs split 89 to 11, for example 1,780 and 220 of 2,000; the running
        // totals reach 86,000, 90,000, 98,000, 99,500 and finally 100,000.
        return listOf(
            weightedState(Blocks.f_49999_, 76_540),
            weightedState(Blocks.f_50010_, 9_460),
            weightedState(Blocks.f_50001_, 1_780),
            weightedState(Blocks.f_50006_, 220),
            weightedState(Blocks.f_50000_, 1_780),
            weightedState(Blocks.f_50005_, 220),
            weightedState(Blocks.f_50002_, 3_560),
            weightedState(Blocks.f_50007_, 440),
            weightedState(Blocks.f_50003_, 3_560),
            weightedState(Blocks.f_50008_, 440),
            weightedState(Blocks.f_50004_, 1_335),
            weightedState(Blocks.f_50009_, 165),
            weightedState(Blocks.f_220832_, 445),
            weightedState(Blocks.f_220835_, 55),
        )
    }

    /**
     * Every replacement is the block's default state with RotatedPillarBlock.f_55923_ set to
     * Direction.Axis.Y, so its block also has to define that property.
     */
    private fun weightedState(block: Block, weight: Int): Pair<BlockState, Int> {
        return block.m_49966_()
            .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y) to weight
    }
}
