/*
 * Generates chunks through the noise-based parent and runs its own decoration pass instead of
 * calling the parent's m_213609_. After both the m_214194_ and m_213609_ stages, each chunk goes
 * to WoodWorldWorldEvents.convertChunkImmediately. The decoration pass walks the generation steps
 * in order. In each step it places that step's structures, then the features of nearby biomes, and
 * in the vegetal step it drops features whose id lacks a tree-like token. CODEC writes and reads
 * the biome source and settings, so the generator can be rebuilt from data.
 */
package com.github.fenvenex.woodworld.world

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.CrashReport
import net.minecraft.ReportedException
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.Registry
import net.minecraft.core.SectionPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.WorldGenRegion
import net.minecraft.util.random.WeightedRandomList
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.StructureManager
import net.minecraft.world.level.WorldGenLevel
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.BiomeManager
import net.minecraft.world.level.biome.BiomeSource
import net.minecraft.world.level.biome.FeatureSorter
import net.minecraft.world.level.biome.MobSpawnSettings
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.levelgen.GenerationStep
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings
import net.minecraft.world.level.levelgen.RandomState
import net.minecraft.world.level.levelgen.RandomSupport
import net.minecraft.world.level.levelgen.WorldGenerationContext
import net.minecraft.world.level.levelgen.WorldgenRandom
import net.minecraft.world.level.levelgen.XoroshiroRandomSource
import net.minecraft.world.level.levelgen.blending.Blender
import net.minecraft.world.level.levelgen.placement.PlacedFeature
import net.minecraft.world.level.levelgen.structure.BoundingBox

class WoodWorldChunkGenerator(
    biomeSource: BiomeSource,
    settings: Holder<NoiseGeneratorSettings>
) : NoiseBasedChunkGenerator(biomeSource, settings) {

    /**
     * Per-step feature data for every biome the biome source lists, sorted once by
     * FeatureSorter.m_220603_ on first access and reused for every chunk; a feature index below is
     * a position within one step's entry.
     */
    private val woodWorldFeaturesPerStep by lazy {
        val biomes = biomeSource.m_207840_().toList()
        FeatureSorter.m_220603_(
            biomes,
            this::featuresForBiome,
            true
        )
    }

    /**
     * Returns the same CODEC that WoodWorldWorldGen registers.
     */
    override fun m_6909_(): Codec<out ChunkGenerator> = CODEC

    override fun m_214194_(
        level: WorldGenRegion,
        structureManager: StructureManager,
        randomState: RandomState,
        chunk: ChunkAccess
    ) {
        super.m_214194_(level, structureManager, randomState, chunk)
        // Runs after the parent call so the conversion sees the blocks the parent just wrote.
        WoodWorldWorldEvents.convertChunkImmediately(level.m_6018_(), chunk)
    }

    override fun m_224261_(
        chunk: ChunkAccess,
        context: WorldGenerationContext,
        randomState: RandomState,
        structureManager: StructureManager,
        biomeManager: BiomeManager,
        biomes: Registry<Biome>,
        blender: Blender
    ) {
        super.m_224261_(chunk, context, randomState, structureManager, biomeManager, biomes, blender)
    }

    override fun m_213609_(
        level: WorldGenLevel,
        chunk: ChunkAccess,
        structureManager: StructureManager
    ) {
        applyFilteredBiomeDecoration(level, chunk, structureManager)
        // Conversion runs again because decoration has placed new blocks since the pass in
        // m_214194_.
        WoodWorldWorldEvents.convertChunkImmediately(level.m_6018_(), chunk)
    }

    private fun applyFilteredBiomeDecoration(
        level: WorldGenLevel,
        chunk: ChunkAccess,
        structureManager: StructureManager
    ) {
        val chunkPos = chunk.m_7697_()
        val sectionPos = SectionPos.m_123196_(chunkPos, level.m_151560_())
        val origin = sectionPos.m_123249_()
        val structureRegistry = level.m_8891_().m_175515_(Registries.f_256944_)
        // Groups structures by the ordinal of their step; a step with no structures gives null,
        // which orEmpty below turns into an empty list.
        val structuresByStep = structureRegistry.m_123024_()
            .toList()
            .groupBy { it.m_226619_().ordinal }
        val placedFeatureRegistry = level.m_8891_().m_175515_(Registries.f_256988_)
        val worldgenRandom = WorldgenRandom(XoroshiroRandomSource(RandomSupport.m_224599_()))

        // The seed depends on level.m_7328_() and the origin's x and z; every structure and
        // feature below reseeds from it.
        val decorationSeed = worldgenRandom.m_64690_(
            level.m_7328_(),
            origin.m_123341_(),
            origin.m_123343_()
        )

        val nearbyBiomes = linkedSetOf<Holder<Biome>>()
        ChunkPos.m_45596_(sectionPos.m_123251_(), 1).forEach { neighborChunkPos ->
            val neighborChunk = level.m_6325_(neighborChunkPos.f_45578_, neighborChunkPos.f_45579_)
            for (section in neighborChunk.m_7103_()) {
                // Adds every biome from every section of the neighboring chunks; the linked set
                // drops repeats and keeps first-seen order.
                section.m_187996_().m_196879_(nearbyBiomes::add)
            }
        }
        // Keeps only biomes the biome source lists, the same biomes used to build
        // woodWorldFeaturesPerStep.
        nearbyBiomes.retainAll(f_62137_.m_207840_())

        try {
            // Uses the larger of the enum size and the sorted list size, so a step with structures
            // but no feature data still places its structures.
            val stepCount = maxOf(
                GenerationStep.Decoration.values().size,
                woodWorldFeaturesPerStep.size
            )

            for (step in 0 until stepCount) {
                // Structures are placed only when structureManager.m_220467_() returns true;
                // features still run either way.
                if (structureManager.m_220467_()) {
                    var structureIndex = 0
                    for (structure in structuresByStep[step].orEmpty()) {
                        // Reseeding from decorationSeed, this structure's index within the step
                        // and the step gives each structure its own random sequence, whatever ran
                        // before it.
                        worldgenRandom.m_190064_(decorationSeed, structureIndex, step)
                        level.m_143497_({ structureRegistry.m_7981_(structure).toString() })
                        val structureStarts = structureManager.m_220504_(sectionPos, structure)
                        for (structureStart in structureStarts) {
                            // Placement is limited to the writableArea box of this chunk.
                            structureStart.m_226850_(
                                level,
                                structureManager,
                                this,
                                worldgenRandom,
                                writableArea(chunk),
                                chunkPos
                            )
                        }
                        structureIndex++
                    }
                }

                // Steps past the sorted feature data place structures only.
                if (step >= woodWorldFeaturesPerStep.size) {
                    continue
                }

                val stepFeatureData = woodWorldFeaturesPerStep[step]
                // A set, so a feature shared by several nearby biomes is placed once; e.g. biome A
                // giving indexes 5 and 2 and biome B giving 2 and 7 yields {5, 2, 7}.
                val featureIndexes = linkedSetOf<Int>()
                for (biome in nearbyBiomes) {
                    val placedFeatures = featuresForBiome(biome)
                    if (step >= placedFeatures.size) {
                        continue
                    }
                    placedFeatures[step].m_203614_().forEach { holder ->
                        featureIndexes += stepFeatureData.f_220625_().applyAsInt(holder.m_203334_())
                    }
                }

                // Sorting turns {5, 2, 7} into 2, 5, 7, the order of the sorted step data,
                // whatever order the biomes were found in.
                featureIndexes.sorted().forEach { featureIndex ->
                    val feature = stepFeatureData.f_220624_()[featureIndex]
                    val featureId = placedFeatureRegistry.m_7981_(feature)
                    if (!shouldPlaceFeature(step, featureId)) {
                        // Skips only this feature; the rest of the step still runs.
                        return@forEach
                    }
                    // Reseeds from decorationSeed, the feature index and the step, as structures
                    // do.
                    worldgenRandom.m_190064_(decorationSeed, featureIndex, step)
                    level.m_143497_({ featureId?.toString() ?: feature.toString() })
                    feature.m_226377_(level, this, worldgenRandom, origin)
                }
            }
            // Clears the value set through m_143497_ once all steps are done.
            level.m_143497_(null)
        } catch (exception: Exception) {
            // Any exception is wrapped in a crash report carrying the chunk's x, z and the
            // decoration seed, then rethrown as ReportedException.
            val crashReport = CrashReport.m_127521_(exception, "Biome decoration")
            crashReport.m_127514_("Generation")
                .m_128159_("CenterX", chunkPos.f_45578_)
                .m_128159_("CenterZ", chunkPos.f_45579_)
                .m_128159_("Decoration Seed", decorationSeed)
            throw ReportedException(crashReport)
        }
    }

    /**
     * Returns the biome's per-step feature sets; entry i is step i, and a shorter list means the
     * biome has nothing for the later steps.
     */
    private fun featuresForBiome(biome: Holder<Biome>): List<HolderSet<PlacedFeature>> =
        m_223131_(biome).m_47818_()

    // Only vegetal decoration is filtered: there, a feature is placed only if its path contains a tree-like token.
    private fun shouldPlaceFeature(step: Int, featureId: ResourceLocation?): Boolean {
        if (step != GenerationStep.Decoration.VEGETAL_DECORATION.ordinal) {
            return true
        }

        // A feature without an id is never placed in the vegetal step; e.g. path "trees_plains"
        // contains "tree" and passes, while "flower_default" matches no token and is dropped.
        val path = featureId?.m_135815_() ?: return false
        return TREE_FEATURE_TOKENS.any(path::contains)
    }

    /**
     * Box built from the chunk position's coordinates and the chunk's height values, with the
     * lower y one above chunk.m_141937_().
     */
    private fun writableArea(chunk: ChunkAccess) = BoundingBox(
        chunk.m_7697_().m_45604_(),
        chunk.m_141937_() + 1,
        chunk.m_7697_().m_45605_(),
        chunk.m_7697_().m_45608_(),
        chunk.m_151558_(),
        chunk.m_7697_().m_45609_()
    )

    override fun m_223133_(
        biome: Holder<Biome>,
        structureManager: StructureManager,
        category: MobCategory,
        pos: BlockPos
    ): WeightedRandomList<MobSpawnSettings.SpawnerData> {
        return super.m_223133_(biome, structureManager, category, pos)
    }

    companion object {
        /**
         * Matched as substrings of the feature id's path, in the vegetal step only.
         */
        private val TREE_FEATURE_TOKENS = listOf(
            "tree",
            "trees",
            "forest",
            "grove",
            "taiga",
            "jungle",
            "mangrove",
            "cherry",
            "oak",
            "spruce",
            "birch",
            "savanna",
            "dark_forest"
        )

        /**
         * Rebuilds a generator from the "biome_source" and "settings" fields through the
         * constructor; the getters read the same two values back from an instance.
         */
        val CODEC: Codec<WoodWorldChunkGenerator> = RecordCodecBuilder.create { instance ->
            instance.group(
                BiomeSource.f_47888_.fieldOf("biome_source").forGetter { generator -> generator.f_62137_ },
                NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::m_224341_)
            ).apply(instance, ::WoodWorldChunkGenerator)
        }
    }
}
