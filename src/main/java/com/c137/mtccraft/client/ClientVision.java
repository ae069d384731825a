package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankHullPart;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.VisionPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * What the team's eyes currently show you. With fog off the world is as it
 * always was.
 */
public final class ClientVision {

    /** New contacts pop in over this long rather than blinking on. */
    private static final float FADE_TICKS = 8f;

    private static boolean fog;
    /** Entity ids currently in view; only these lift the fog. */
    private static Set<Integer> seen = new HashSet<>();
    /** When each contact last came into view, for the pop-in fade. */
    private static final Map<Integer, Long> revealedAt = new HashMap<>();

    private ClientVision() {}

    public static void apply(VisionPacket msg) {
        fog = msg.fog();
        long now = gameTime();
        // Only ids that were not already in view get a new timestamp, so a contact that stays
        // visible does not fade again.
        for (int id : msg.seen()) if (!seen.contains(id)) revealedAt.put(id, now);
        // Contacts that dropped out lose their timestamp, so they fade in afresh when seen again.
        revealedAt.keySet().retainAll(msg.seen());
        // Copied, so the packet's collection is not kept or shared.
        seen = new HashSet<>(msg.seen());
    }

    public static void reset() {
        fog = false;
        seen = new HashSet<>();
        revealedAt.clear();
    }

    /**
     * Is this enemy entity hidden from you right now? A crew riding the tank is
     * hidden as the tank. Creative and spectator are never fogged.
     */
    public static boolean isHidden(Entity e) {
        if (!fog) return false;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null || me.m_7500_() || me.m_5833_()) return false;
        TankTeam mine = TankTeam.of(me);
        if (mine == TankTeam.NONE) return false;
        // The unit itself, not the part of it you happened to hit.
        Entity root = e instanceof TankHullPart part ? part.getParent() : e;
        if (root.m_20202_() instanceof TankEntity vehicle) root = vehicle;
        // Your own tank and yourself are never hidden.
        if (root == me || root == me.m_20202_()) return false;
        TankTeam theirs = root instanceof TankEntity tank ? tank.getTeamSide()
                : root instanceof Player p ? TankTeam.of(p)
                : root instanceof SoldierEntity s ? s.getTeamSide()
                : null;
        // Teamless or unknown entity types are never hidden.
        if (theirs == null || theirs == mine) return false; // not one of theirs
        return !seen.contains(root.m_19879_());
    }

    /** 0 = unseen to 1 = fully drawn, for the contact fade-in. */
    public static float fadeIn(Entity e, float partialTick) {
        Long at = revealedAt.get(e.m_19879_());
        // Entities with no timestamp are drawn fully, including ones that were never fogged.
        if (at == null) return 1f;
        // The timestamp is in game ticks, so the fade follows level time: 4 ticks after reveal
        // gives 0.5.
        return Mth.m_14036_((gameTime() - at + partialTick) / FADE_TICKS, 0f, 1f);
    }

    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded the time is 0, which can make the fade briefly clamp to 0.
        return level == null ? 0 : level.m_46467_();
    }
}
