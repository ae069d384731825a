// Stand-in for net.minecraftforge.registries.ForgeRegistries: the registries of blocks, items, entity and block entity types, and their keys.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ForgeRegistries {
    /**
     * Only four registry fields here, unlike Forge's class, which holds many more.
     */
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.ACTIVE.getRegistry(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.ACTIVE.getRegistry(Keys.ITEMS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.ACTIVE.getRegistry(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            RegistryManager.ACTIVE.getRegistry(Keys.BLOCK_ENTITY_TYPES);

    static {
        // Items keeps the host's own name table (ItemStack and friends read it); mod items join it.
        ((ForgeRegistry<Item>) ITEMS).setMirror(net.minecraft.world.item.Items::register);
    }

    private ForgeRegistries() {
    }

    /**
     * Registry keys by their vanilla names; ResourceKey interns, so these are the same objects as
     * {@code Registries}' keys of the same names.
     */
    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("block_entity_type");
        public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TABS = key("creative_mode_tab");
        public static final ResourceKey<Registry<Codec<? extends ChunkGenerator>>> CHUNK_GENERATORS =
                key("worldgen/chunk_generator");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
        }

        private Keys() {
        }
    }
}
