/*
 * Smoke tests for mod startup. One starts a flat world and checks registry entries, the creative
 * tab's size, the chunk generator codec, the network channel and its version, the config keys in
 * the written TOML and both command roots. One only loads the mod and posts MissingMappingsEvents
 * by hand to check that old tank ids are remapped. One checks that stopping the server drops
 * per-level state.
 */
package com.c137.mtccraft;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.ai.NavGrid;
import com.c137.mtccraft.game.map.BattlefieldGenerator;
import com.c137.mtccraft.item.TankSpawnerItem;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.Launcher;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;

class LoadingTest {
    /**
     * Every registry and channel lookup in these tests goes through this mod-namespaced id.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation(MtcCraft.MODID, path);
    }

    @Test
    void modLoadsRegistriesNetworkConfigAndCommands() throws IOException {
        Launcher game = Launcher.start(Launcher.Settings.flat());
        try {
            for (String b : List.of("flag", "mine", "hq")) {
                // The id doubles as the failure message, so a failing run names the missing block.
                assertTrue(ForgeRegistries.BLOCKS.containsKey(id(b)), b);
            }
            // Each spec needs an item named "tank_" plus its id; the cast fails for any other item
            // type, and assertSame demands the item hold this exact spec instance.
            for (TankSpec s : TankSpecs.all()) {
                Item spawner = ForgeRegistries.ITEMS.getValue(id("tank_" + s.id()));
                assertSame(s, ((TankSpawnerItem) spawner).spec);
            }
            for (String e : List.of("tank", "carrier", "shell", "soldier")) {
                assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(id(e)), e);
            }
            assertTrue(ForgeRegistries.BLOCK_ENTITY_TYPES.containsKey(id("hq")));
            CreativeModeTab tab = RegistryManager.ACTIVE.getRegistry(ForgeRegistries.Keys.CREATIVE_MODE_TABS)
                    .getValue(id("main"));
            // One spawner per spec plus 11 other entries, so adding or removing a tab item changes
            // this count.
            assertEquals(TankSpecs.all().size() + 11, tab.displayItems().size());
            // The generator is found by its codec object registered under "battlefield".
            assertSame(BattlefieldGenerator.CODEC,
                    RegistryManager.ACTIVE.getRegistry(ForgeRegistries.Keys.CHUNK_GENERATORS).getValue(id("battlefield")));

            assertSame(ModNetwork.CHANNEL, NetworkRegistry.findChannel(id("main")));
            assertEquals("10", ModNetwork.CHANNEL.getVersion());

            // The launcher writes this file under the working folder's "config"; the first path
            // element of each spec value, followed by " = ", must appear in it.
            String toml = Files.readString(Path.of("config", "mtccraft-common.toml"));
            for (ForgeConfigSpec.ConfigValue<?> v : Config.SPEC.getValues()) {
                assertTrue(toml.contains(v.getPath().get(0) + " = "), v.getPath().get(0));
            }
            assertNotNull(game.commands.getDispatcher().getRoot().getChild("mtc"));
            // The dispatcher must hold both the short "mtc" root and one named after the mod id.
            assertNotNull(game.commands.getDispatcher().getRoot().getChild(MtcCraft.MODID));
        } finally {
            game.stop();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void oldAbramsIdsAreRemappedAndOthersLeftMissing() {
        // Only the mod is loaded, with no world; the registries and the event bus are all these
        // checks touch.
        Launcher.loadMod();
        // m1_abrams is expected to map to the tank type; jeep has no handler and must be left
        // alone.
        var tank = new MissingMappingsEvent.Mapping<EntityType<?>>(ForgeRegistries.ENTITY_TYPES, id("m1_abrams"), 40);
        var other = new MissingMappingsEvent.Mapping<EntityType<?>>(ForgeRegistries.ENTITY_TYPES, id("jeep"), 41);
        // The raw List cast gets the list of typed mappings past the constructor's generic
        // parameter; the method's suppressions cover it.
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(ForgeRegistries.Keys.ENTITY_TYPES,
                ForgeRegistries.ENTITY_TYPES, (List) List.of(tank, other)));
        assertSame(ModEntities.TANK.get(), tank.getTarget());
        assertEquals(MissingMappingsEvent.Action.DEFAULT, other.getAction());

        var item = new MissingMappingsEvent.Mapping<Item>(ForgeRegistries.ITEMS, id("m1_abrams"), 900);
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(ForgeRegistries.Keys.ITEMS,
                ForgeRegistries.ITEMS, (List) List.of(item)));
        // The same old id on the item registry maps to the M1A1 spawner instead of the entity
        // type.
        assertSame(ModItems.spawnerFor(TankSpecs.M1A1), item.getTarget());
    }

    @Test
    void serverStopClearsPerLevelState() {
        Launcher game = Launcher.start(Launcher.Settings.flat());
        game.run("mtc base red");
        game.tick(2);
        // VisionSystem.get, Forces.of and NavGrid.of build each level's instance; after stop
        // NavGrid.existing finds none and the getters return new objects, so nothing carries into
        // the next server.
        VisionSystem vision = VisionSystem.get(game.level);
        Forces forces = Forces.of(game.level);
        assertNotNull(NavGrid.of(game.level));
        game.stop();
        assertNull(NavGrid.existing(game.level));
        assertNotSame(vision, VisionSystem.get(game.level));
        assertNotSame(forces, Forces.of(game.level));
    }
}
