// Stand-in for net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, each registered in order as "minecraft:<name>", and their tag memberships.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Keeps a subset of the vanilla blocks as static fields and records each one in its own list and
 * maps rather than in the game's block registry. It also fills in block-tag members in code,
 * whereas the game loads block tags from data-pack JSON when data is loaded.
 */
public final class Blocks {
    /** Every block below, in registration order. */
    public static final List<Block> REGISTRY_ORDER = new ArrayList<>();
    /** The blocks by id, in registration order. */
    public static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();
    private static final Map<Block, ResourceLocation> IDS = new IdentityHashMap<>();

    // Block fields carry their SRG names; the vanilla name is the registered id.
    public static final Block f_50016_ = register("air", new Block(of(MapColor.f_283808_).air()));
    public static final Block f_50069_ = register("stone", new Block(stone(MapColor.f_283947_)));
    public static final Block f_50334_ = register("andesite", new Block(stone(MapColor.f_283947_)));
    public static final Block f_50387_ = register("polished_andesite", new Block(stone(MapColor.f_283947_)));
    /**
     * grass_block is a plain Block here with only a colour and a hardness, while the game gives it
     * its own block class with its own behaviour.
     */
    public static final Block f_50440_ = register("grass_block", new Block(of(MapColor.GRASS).m_60978_(0.6F)));
    public static final Block f_50493_ = register("dirt", new Block(of(MapColor.f_283762_).m_60978_(0.5F)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(of(MapColor.f_283762_).m_60978_(0.5F)));
    public static final Block f_50599_ = register("podzol", new Block(of(MapColor.PODZOL).m_60978_(0.5F)));
    public static final Block f_50652_ = register("cobblestone", new Block(of(MapColor.f_283947_).m_60913_(2.0F, 6.0F)));
    public static final Block f_50741_ = register("spruce_planks", new Block(of(MapColor.PODZOL).m_60913_(2.0F, 3.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(of(MapColor.f_283947_).m_60913_(-1.0F, 3600000.0F)));
    /**
     * Water is a plain Block carrying a fluid state here, while the game makes it a LiquidBlock.
     */
    public static final Block f_49990_ = register("water", new Block(of(MapColor.WATER).m_60978_(100.0F)
            .liquid(FluidState.WATER_SOURCE)));
    public static final Block f_49992_ = register("sand", new Block(of(MapColor.SAND).m_60978_(0.5F)));
    public static final Block f_49994_ = register("gravel", new Block(of(MapColor.f_283947_).m_60978_(0.6F)));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(wood(MapColor.WOOD)));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(wood(MapColor.PODZOL)));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(wood(MapColor.SAND)));
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(wood(MapColor.PODZOL)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(leaves()));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(leaves()));
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(leaves()));
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(leaves()));
    public static final Block f_50058_ = register("glass", new Block(of(MapColor.f_283808_).m_60978_(0.3F).m_60955_()));
    public static final Block f_50062_ = register("sandstone", new Block(of(MapColor.SAND).m_60978_(0.8F)));
    public static final Block f_50033_ = register("cobweb", new Block(of(MapColor.WOOL).m_60978_(4.0F).m_60910_()));
    public static final Block f_50034_ = register("grass", new Block(plant().replaceable()));
    public static final Block f_50035_ = register("fern", new Block(plant().replaceable()));
    public static final Block f_50036_ = register("dead_bush", new Block(plant().m_284180_(MapColor.WOOD).replaceable()));
    public static final Block f_50041_ = register("white_wool", new Block(of(MapColor.SNOW).m_60978_(0.8F)));
    public static final Block f_50105_ = register("blue_wool", new Block(of(MapColor.COLOR_BLUE).m_60978_(0.8F)));
    public static final Block f_50108_ = register("red_wool", new Block(of(MapColor.COLOR_RED).m_60978_(0.8F)));
    public static final Block f_50111_ = register("dandelion", new Block(plant()));
    public static final Block f_50112_ = register("poppy", new Block(plant()));
    public static final Block f_50115_ = register("azure_bluet", new Block(plant()));
    public static final Block f_50120_ = register("oxeye_daisy", new Block(plant()));
    public static final Block f_50121_ = register("cornflower", new Block(plant()));
    public static final Block f_50075_ = register("iron_block", new Block(of(MapColor.METAL).m_60913_(5.0F, 6.0F)));
    public static final Block f_50076_ = register("bricks", new Block(of(MapColor.COLOR_RED).m_60913_(2.0F, 6.0F)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(of(MapColor.f_283947_).m_60913_(2.0F, 6.0F)));
    public static final Block f_50092_ = register("wheat", new CropBlock(plant()));
    public static final Block f_50093_ = register("farmland", new FarmBlock(of(MapColor.f_283762_).m_60978_(0.6F)));
    public static final Block f_50155_ = register("ladder", new LadderBlock(of(MapColor.f_283808_).m_60978_(0.4F).m_60910_()));
    public static final Block f_50156_ = register("rail", new RailBlock(of(MapColor.f_283808_).m_60978_(0.7F).m_60910_()));
    public static final Block f_50125_ = register("snow", new Block(of(MapColor.SNOW).m_60978_(0.1F).m_60910_().replaceable()));
    public static final Block f_50127_ = register("snow_block", new Block(of(MapColor.SNOW).m_60978_(0.2F)));
    public static final Block f_50128_ = register("cactus", new Block(of(MapColor.PLANT).m_60978_(0.4F).partial()));
    public static final Block f_50129_ = register("clay", new Block(of(MapColor.CLAY).m_60978_(0.6F)));
    public static final Block f_50130_ = register("sugar_cane", new Block(plant()));
    public static final Block f_50226_ = register("infested_stone", new Block(of(MapColor.CLAY).m_60913_(0.75F, 0.75F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(stone(MapColor.f_283947_)));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(stone(MapColor.f_283947_)));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(stone(MapColor.f_283947_)));
    public static final Block f_220864_ = register("mud", new Block(of(MapColor.COLOR_GRAY).m_60978_(0.5F)));
    public static final Block f_220844_ = register("mud_bricks", new Block(of(MapColor.TERRACOTTA_WHITE).m_60913_(1.5F, 3.0F)));
    public static final Block f_50183_ = register("iron_bars", new Block(of(MapColor.f_283808_).m_60913_(5.0F, 6.0F)
            .m_60955_().partial()));
    public static final Block f_50193_ = register("brick_stairs", new StairBlock(of(MapColor.COLOR_RED).m_60913_(2.0F, 6.0F)
            .partial()));
    public static final Block f_50256_ = register("cauldron", new Block(of(MapColor.f_283947_).m_60978_(2.0F).m_60955_()
            .partial()));
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(wood(MapColor.PODZOL).partial()));
    public static final Block f_50287_ = register("white_terracotta", new Block(of(MapColor.TERRACOTTA_WHITE)
            .m_60913_(1.25F, 4.2F)));
    public static final Block f_50375_ = register("barrier", new Block(of(MapColor.f_283808_).m_60913_(-1.0F, 3600000.8F)
            .m_60955_()));
    public static final Block f_50335_ = register("hay_block", new RotatedPillarBlock(of(MapColor.COLOR_YELLOW).m_60978_(0.5F)));
    public static final Block f_50353_ = register("coal_block", new Block(of(MapColor.COLOR_BLACK).m_60913_(5.0F, 6.0F)));
    public static final Block f_50359_ = register("tall_grass", new Block(plant().replaceable()));
    public static final Block f_50360_ = register("large_fern", new Block(plant().replaceable()));
    public static final Block f_50373_ = register("dark_oak_stairs", new StairBlock(wood(MapColor.COLOR_BROWN).partial()));
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(wood(MapColor.PODZOL)));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(wood(MapColor.COLOR_BROWN)));
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(of(MapColor.f_283947_).m_60913_(2.0F, 6.0F)));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(of(MapColor.f_283947_).m_60913_(2.0F, 6.0F)));
    public static final Block f_50410_ = register("brick_slab", new SlabBlock(of(MapColor.COLOR_RED).m_60913_(2.0F, 6.0F)));
    public static final Block f_50470_ = register("smooth_stone", new Block(of(MapColor.f_283947_).m_60913_(2.0F, 6.0F)));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(of(MapColor.SAND).m_60913_(2.0F, 6.0F)));
    public static final Block f_50479_ = register("spruce_fence", new Block(wood(MapColor.PODZOL).partial()));
    public static final Block f_50542_ = register("white_concrete", new Block(concrete(MapColor.SNOW)));
    public static final Block f_50494_ = register("yellow_concrete", new Block(concrete(MapColor.COLOR_YELLOW)));
    public static final Block f_50497_ = register("gray_concrete", new Block(concrete(MapColor.COLOR_GRAY)));
    public static final Block f_50498_ = register("light_gray_concrete", new Block(concrete(MapColor.COLOR_LIGHT_GRAY)));
    public static final Block f_50501_ = register("blue_concrete", new Block(concrete(MapColor.COLOR_BLUE)));
    public static final Block f_50504_ = register("red_concrete", new Block(concrete(MapColor.COLOR_RED)));
    public static final Block f_50505_ = register("black_concrete", new Block(concrete(MapColor.COLOR_BLACK)));
    public static final Block f_50571_ = register("bamboo", new Block(plant().m_60978_(1.0F)));
    public static final Block f_50609_ = register("stone_brick_wall", new WallBlock(stone(MapColor.f_283947_).partial()));
    public static final Block f_220854_ = register("mud_brick_wall", new WallBlock(of(MapColor.TERRACOTTA_WHITE)
            .m_60913_(1.5F, 3.0F).partial()));
    public static final Block f_50611_ = register("andesite_wall", new WallBlock(stone(MapColor.f_283947_).partial()));
    public static final Block f_50618_ = register("barrel", new Block(wood(MapColor.WOOD).m_60978_(2.5F)));
    public static final Block f_50621_ = register("cartography_table", new Block(wood(MapColor.WOOD).m_60978_(2.5F)));
    public static final Block f_50624_ = register("lectern", new Block(wood(MapColor.WOOD).m_60978_(2.5F).partial()));
    public static final Block f_50680_ = register("bell", new Block(of(MapColor.GOLD).m_60978_(5.0F).m_60955_().partial()));
    public static final Block f_50681_ = register("lantern", new LanternBlock(of(MapColor.METAL).m_60978_(3.5F).m_60910_()));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(plant()));
    public static final Block f_152481_ = register("dirt_path", new Block(of(MapColor.f_283762_).m_60978_(0.65F)));
    public static final Block f_50730_ = register("blackstone", new Block(stone(MapColor.COLOR_BLACK)));
    public static final Block f_50733_ = register("blackstone_slab", new SlabBlock(stone(MapColor.COLOR_BLACK)));
    public static final Block f_50708_ = register("polished_blackstone_slab", new SlabBlock(stone(MapColor.COLOR_BLACK)));
    public static final Block f_50711_ = register("polished_blackstone_wall", new WallBlock(stone(MapColor.COLOR_BLACK)
            .partial()));
    public static final Block f_152587_ = register("lightning_rod", new Block(of(MapColor.COLOR_ORANGE).m_60913_(3.0F, 6.0F)
            .m_60955_().partial()));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(of(MapColor.DEEPSLATE).m_60913_(3.5F, 6.0F)));
    public static final Block f_152560_ = register("deepslate_tile_stairs", new StairBlock(of(MapColor.DEEPSLATE)
            .m_60913_(3.5F, 6.0F).partial()));
    public static final Block f_152561_ = register("deepslate_tile_slab", new SlabBlock(of(MapColor.DEEPSLATE)
            .m_60913_(3.5F, 6.0F)));

    static {
        // Each tag holds only the few blocks listed in this static block, since the tags are
        // filled by code here rather than from data packs as in the game, so a tag query on other
        // vanilla blocks gives false.
        BlockTags.add(BlockTags.f_13106_, f_49999_, f_50000_, f_50001_, f_50005_);
        BlockTags.add(BlockTags.f_13035_, f_50050_, f_50051_, f_50052_, f_152470_);
        BlockTags.add(BlockTags.f_13041_, f_50111_, f_50112_, f_50115_, f_50120_, f_50121_);
        BlockTags.add(BlockTags.f_13073_, f_50092_);
        BlockTags.add(BlockTags.f_13039_, f_50479_);
        BlockTags.add(BlockTags.f_13061_, f_50069_, f_50334_);
        BlockTags.add(BlockTags.f_13029_, f_49992_);
        BlockTags.add(BlockTags.f_144274_, f_50493_, f_50440_, f_50599_, f_50546_, f_220864_);
        // No sapling or fence gate is among these blocks, so f_13104_ and f_13055_ stay empty.
        // Forge common tags, by location (Tags.Blocks holds the keys).
        BlockTags.add(new ResourceLocation("forge", "glass"), f_50058_);
        BlockTags.add(new ResourceLocation("forge", "glass/colorless"), f_50058_);
    }

    private Blocks() {
    }

    /**
     * Registering only records the id in REGISTRY_ORDER, BY_ID and IDS, where the game registers
     * into its built-in block registry, and a repeated name throws here.
     */
    private static Block register(String name, Block block) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        if (BY_ID.containsKey(id)) throw new IllegalStateException("Duplicate block id " + id);
        REGISTRY_ORDER.add(block);
        BY_ID.put(id, block);
        IDS.put(block, id);
        return block;
    }

    /** The id of a block registered here, or null (the mod's own blocks live in Forge's registry). */
    @Nullable
    public static ResourceLocation idOf(Block block) {
        return IDS.get(block);
    }

    /** Forces the class to initialise, so every block and tag membership exists. */
    public static void ensureLoaded() {
        // Reading a static field runs the static initialiser once; later calls are free.
        REGISTRY_ORDER.size();
    }

    private static Properties of(MapColor color) {
        return Properties.m_284310_().m_284180_(color);
    }

    private static Properties stone(MapColor color) {
        return of(color).m_60913_(1.5F, 6.0F);
    }

    private static Properties wood(MapColor color) {
        return of(color).m_60913_(2.0F, 3.0F);
    }

    private static Properties concrete(MapColor color) {
        return of(color).m_60978_(1.8F);
    }

    private static Properties leaves() {
        return of(MapColor.PLANT).m_60978_(0.2F).m_60955_();
    }

    /** Plants, flowers and crops: no collision, broken at once. */
    private static Properties plant() {
        return of(MapColor.PLANT).m_60978_(0.0F).m_60910_();
    }
}
