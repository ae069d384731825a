/*
 * Entry point that Forge constructs once while loading the mod. It attaches the block, entity,
 * item, tab and worldgen registers and two lifecycle listeners to the mod bus, and registers the
 * common config. Common setup then logs the build, queues network registration and sets up chunk
 * validation.
 */
package com.c137.mtccraft;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.game.MatchChunks;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.registry.ModBlocks;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;
import com.c137.mtccraft.registry.ModWorldgen;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(MtcCraft.MODID)
public class MtcCraft {
    public static final String MODID = "mtccraft";
    /**
     * Logger named after the mod id, used only for the startup build line.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public MtcCraft() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Deferred registers must be attached in the constructor, before the registry events fire
        // on the mod bus, or their entries are never created.
        ModEntities.ENTITIES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModItems.TABS.register(modBus);
        ModWorldgen.GENERATORS.register(modBus);
        modBus.addListener(this::commonSetup);
        modBus.addListener(this::entityAttributes);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void entityAttributes(EntityAttributeCreationEvent event) {
        // Forge requires an attribute set for every living entity type, so the soldier type needs
        // this entry to spawn.
        event.put(ModEntities.SOLDIER.get(), SoldierEntity.createAttributes().m_22265_());
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("MTC Craft v{} by {} Studio ({}) - build {} ({})",
                BuildInfo.VERSION, BuildInfo.STUDIO, BuildInfo.AUTHORS,
                BuildInfo.BUILD_ID, BuildInfo.COMMIT);
        // Common setup listeners run in parallel across mods. enqueueWork defers network
        // registration to the main thread after setup.
        event.enqueueWork(ModNetwork::register);
        MatchChunks.registerValidation();
    }
}
