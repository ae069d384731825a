// Stand-in for net.minecraft.tags.BlockTags: vanilla block tag keys and the membership of every block tag (vanilla and Forge), filled by Blocks.
package net.minecraft.tags;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK_REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));
    /** Members by tag location; filled while Blocks initialises. */
    private static final Map<ResourceLocation, Set<Block>> MEMBERS = new HashMap<>();

    /** SAND */
    public static final TagKey<Block> f_13029_ = create("sand");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** FENCES */
    public static final TagKey<Block> f_13039_ = create("fences");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = create("flowers");
    /** FENCE_GATES */
    public static final TagKey<Block> f_13055_ = create("fence_gates");
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    /** CROPS */
    public static final TagKey<Block> f_13073_ = create("crops");
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create("saplings");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create("logs");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(BLOCK_REGISTRY, new ResourceLocation("minecraft", name));
    }

    /** Whether {@code block} is in {@code tag}; tags nobody filled are empty. */
    public static boolean contains(TagKey<Block> tag, Block block) {
        // Membership comes from this table, which code fills; Minecraft binds tags from data
        // packs.
        Blocks.ensureLoaded();
        Set<Block> members = MEMBERS.get(tag.location());
        return members != null && members.contains(block);
    }

    /** Adds blocks to the tag named {@code location} ("minecraft:logs", "forge:glass", ...). */
    public static void add(ResourceLocation location, Block... blocks) {
        Set<Block> members = MEMBERS.computeIfAbsent(location, k -> new LinkedHashSet<>());
        Collections.addAll(members, blocks);
    }

    /** Adds blocks to {@code tag}. */
    public static void add(TagKey<Block> tag, Block... blocks) {
        add(tag.location(), blocks);
    }

}
