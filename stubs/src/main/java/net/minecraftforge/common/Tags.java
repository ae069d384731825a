// Stand-in for net.minecraftforge.common.Tags: Forge's common tag keys (the block owner's tag table fills their members).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    private Tags() {
    }

    public static class Blocks {
        /** The registry key of blocks, made by name (ResourceKey interns, so it is Registries' own key). */
        private static final ResourceKey<net.minecraft.core.Registry<Block>> BLOCK_REGISTRY =
                ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));

        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(BLOCK_REGISTRY, new ResourceLocation("forge", name));
        }

        private Blocks() {
        }
    }
}
