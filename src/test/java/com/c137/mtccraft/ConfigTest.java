/*
 * Checks that the mod's common TOML values reach tanks, HQs and flag checks after a reload, and
 * that reloading the "config" folder undoes them. Command feedback is collected in a list. The
 * finally block restores the default values and the old sink, then stops the launcher, so later
 * tests see neither change.
 */
package com.c137.mtccraft;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.block.HqBlockEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    /**
     * JUnit makes this folder fresh for the test; the TOML written into it only counts once
     * reload(dir) reads it.
     */
    @TempDir
    Path dir;

    /**
     * Loads every config the mod registered from that folder, so one call swaps all values at
     * once; Path.of("config") brings back the launcher's own files.
     */
    private static void reload(Path configDir) {
        for (ModConfig c : ModLoadingContext.get().getConfigs()) c.load(configDir);
    }

    /**
     * Puts the item in the main hand and uses it against the UP face of a block worked out from
     * the player's position with x, -1 and z, as a right-click on the ground would.
     */
    private static void place(Launcher game, Item item, int x, int z) {
        BlockPos ground = game.player.m_20183_().m_7918_(x, -1, z);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.m_6225_(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)));
    }

    @Test
    void theFileTunesTankHpReloadFlagRadiusAndHqHealth() throws IOException {
        Launcher game = Launcher.start(Launcher.Settings.flat());
        List<String> out = new ArrayList<>();
        // The old sink is kept so the finally block can put it back for other tests.
        BiConsumer<String, Boolean> sink = CommandSourceStack.feedbackSink;
        CommandSourceStack.feedbackSink = (text, failure) -> out.add(text);
        try {
            // With these values an M60A1 whose spec gives hp h spawns with 2h health, and a reload
            // time of r ticks becomes 0.5r.
            Files.writeString(dir.resolve("mtccraft-common.toml"),
                    "tankHealthScale = 2.0\nreloadScale = 0.5\nflagRadius = 20.0\nhqHealth = 1000\n");
            reload(dir);
            game.run("mtc join red");
            place(game, ModItems.spawnerFor(TankSpecs.M60A1), 0, 10);
            TankEntity tank = (TankEntity) game.level.entities().stream()
                    .filter(e -> e instanceof TankEntity).findFirst().orElseThrow();
            assertEquals(TankSpecs.M60A1.maxHp() * 2f, tank.getHealth(), 1e-3);
            assertEquals(TankSpecs.M60A1.reloadTicks() * 0.5, tank.reloadTicks(), 1e-9);

            // Placed after joining red, so the HQ is recorded for red and its hit points come from
            // hqHealth.
            place(game, ModItems.HQ.get(), -40, 0);
            MatchManager match = MatchManager.get(game.level);
            assertEquals(1000, ((HqBlockEntity) game.level.m_7702_(match.hq(TankTeam.RED))).hp());

            place(game, ModItems.FLAG.get(), 15, 0);
            game.run("mtc flags here");
            // Radius 20 puts the flag 15 blocks away in range; after the defaults return, the same
            // spot answers "No flag here".
            reload(Path.of("config"));
            game.run("mtc flags here");
            // Entry 0 is feedback from an earlier command, so the two flag replies are entries 1
            // and 2.
            assertEquals(List.of("Inside flag A: owner No Team, progress 0", "No flag here"), out.subList(1, 3));
            // The scale is not fixed at spawn: with defaults back, the live tank's max health
            // reads the plain spec value.
            assertEquals(TankSpecs.M60A1.maxHp(), tank.getMaxHealth(), 1e-3);
        } finally {
            reload(Path.of("config"));
            CommandSourceStack.feedbackSink = sink;
            game.stop();
        }
    }
}
