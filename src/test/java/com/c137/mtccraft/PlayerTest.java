/*
 * Subclasses share the launcher and its player through protected fields; JUnit starts the world
 * before each test and stops it after, so no state crosses tests.
 */
package com.c137.mtccraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A fresh flat world per test, with the player's input, hands and last message. */
public abstract class PlayerTest {
    protected Launcher game;
    protected ServerPlayer dev;

    @BeforeEach
    void startWorld() {
        game = Launcher.start(Launcher.Settings.flat());
        dev = game.player;
    }

    @AfterEach
    void stopWorld() {
        game.stop();
    }

    /** Each line as the player's input, one tick apiece. */
    protected void input(String... lines) {
        for (String line : lines) {
            // The test fails, naming the line, if the launcher rejects it; the tick after lets
            // each line take effect before the next.
            assertTrue(game.input(line), line);
            game.tick();
        }
    }

    protected ItemStack hold(Item item, int count) {
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        // Returns the stack now in the hand, so callers can watch its count change.
        return dev.m_21205_();
    }

    protected String said() {
        // An empty string when nothing was said, so comparisons never throw.
        return dev.messages.isEmpty() ? "" : dev.messages.get(dev.messages.size() - 1);
    }
}
