/*
 * Switches a fixed set of boolean game rules off on the given server and sets one integer rule to
 * zero, passing the server with each change so it applies to that running server.
 */
package com.c137.mtccraft.game;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

/** Sets the vanilla game rules this game depends on. */
public final class WorldRules {
    private WorldRules() {}

    public static void apply(MinecraftServer server) {
        GameRules rules = server.m_129900_();
        off(rules, server, GameRules.f_46134_);
        off(rules, server, GameRules.f_46131_);
        off(rules, server, GameRules.f_46150_);
        off(rules, server, GameRules.f_46136_);
        off(rules, server, GameRules.f_46137_);
        off(rules, server, GameRules.f_46155_);
        off(rules, server, GameRules.f_46124_);
        off(rules, server, GameRules.f_46125_);
        off(rules, server, GameRules.f_220347_);
        // The one integer rule in the set; it gets 0 rather than a boolean off.
        rules.m_46170_(GameRules.f_46143_).m_151489_(0, server);
    }

    private static void off(GameRules rules, MinecraftServer server, GameRules.Key<GameRules.BooleanValue> key) {
        // Setting false is idempotent, so calling apply again leaves the rules unchanged.
        rules.m_46170_(key).m_46246_(false, server);
    }
}
