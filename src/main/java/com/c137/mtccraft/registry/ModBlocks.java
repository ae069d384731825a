/*
 * Declares the mod's three blocks and the two block entity types tied to the flag and HQ blocks,
 * all under the "mtccraft" namespace. Each entry is a supplier held in a deferred register, so no
 * block or block entity type object is built until Forge fills the matching registry. The block
 * entity suppliers read FLAG and HQ through get(), so they depend on the block registry being
 * filled first.
 */
package com.c137.mtccraft.registry;

import com.c137.mtccraft.block.FlagBlock;
import com.c137.mtccraft.block.FlagBlockEntity;
import com.c137.mtccraft.block.HqBlock;
import com.c137.mtccraft.block.HqBlockEntity;
import com.c137.mtccraft.block.MineBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    /**
     * Both registers only collect suppliers; their entries reach the game only once the registers
     * are attached to the mod event bus.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "mtccraft");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mtccraft");

    /**
     * FLAG and HQ share one chain shape and differ in map color and in the two floats given to
     * m_60913_: 2f and 1200f here, against -1f and 3_600_000f for HQ.
     */
    public static final RegistryObject<Block> FLAG = BLOCKS.register("flag", () -> new FlagBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(2f, 1200f).m_60918_(SoundType.f_56742_).m_60955_()));
    /**
     * MINE alone uses m_60978_ with a single value and ends with an extra m_60910_ call; ModItems
     * wraps this same entry in its mine item.
     */
    public static final RegistryObject<Block> MINE = BLOCKS.register("mine", () -> new MineBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283762_).m_60978_(0.6f).m_60918_(SoundType.f_56743_).m_60955_().m_60910_()));
    public static final RegistryObject<Block> HQ = BLOCKS.register("hq", () -> new HqBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283784_).m_60913_(-1f, 3_600_000f).m_60918_(SoundType.f_56743_).m_60955_()));

    /**
     * Reusing the id "flag" does not clash with the block because block entity types live in a
     * separate registry; FLAG.get() throws if it runs before the block is registered.
     */
    public static final RegistryObject<BlockEntityType<FlagBlockEntity>> FLAG_ENTITY = BLOCK_ENTITIES.register("flag", () -> BlockEntityType.Builder.m_155273_(FlagBlockEntity::new, FLAG.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<HqBlockEntity>> HQ_ENTITY = BLOCK_ENTITIES.register("hq", () -> BlockEntityType.Builder.m_155273_(HqBlockEntity::new, HQ.get()).m_58966_(null));
}
