package com.c137.mtccraft.game;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/** The side a player or tank fights for. Each side is backed by a Minecraft scoreboard
 *  team with its chat color and friendly fire turned off. */
public enum TankTeam {
    /**
     * Declaration order fixes ordinal(), which byId maps back to, so NONE must stay first and
     * reordering changes the meaning of stored or sent ids.
     */
    NONE("none", ChatFormatting.WHITE, 0xFFE0E0E0),
    RED("red", ChatFormatting.RED, 0xFFE03C3C),
    BLUE("blue", ChatFormatting.BLUE, 0xFF3C78E0);

    public final String id;
    public final ChatFormatting chat;
    public final int color;

    TankTeam(String id, ChatFormatting chat, int color) {
        this.id = id;
        this.chat = chat;
        this.color = color;
    }

    public String scoreboardName() {
        return "mtc_" + id;
    }

    /**
     * NONE has no enemy and maps to itself.
     */
    public TankTeam enemy() {
        return this == RED ? BLUE : this == BLUE ? RED : NONE;
    }

    /**
     * NONE is hostile to everything, itself included; RED and BLUE are hostile only to each other.
     */
    public boolean isHostileTo(TankTeam other) {
        return this != other || this == NONE;
    }

    /**
     * Out-of-range ids, negative ones included, fall back to NONE instead of throwing.
     */
    public static TankTeam byId(int id) {
        TankTeam[] all = values();
        return id >= 0 && id < all.length ? all[id] : NONE;
    }

    /**
     * Returns null for an unknown name, so callers must check before use.
     */
    public static @Nullable TankTeam byName(String name) {
        for (TankTeam t : values()) if (t.id.equals(name)) return t;
        return null;
    }

    /** Any entity's team by scoreboard membership. */
    public static TankTeam of(@Nullable Entity entity) {
        // NONE is never matched by name here, so a scoreboard team called "mtc_none" still reads
        // as NONE.
        if (entity == null) return NONE;
        Team team = entity.m_5647_();
        if (team == null) return NONE;
        for (TankTeam t : values()) {
            if (t != NONE && t.scoreboardName().equals(team.m_5758_())) return t;
        }
        return NONE;
    }

    /**
     * Damage-attribution side: a tank's or soldier's own team first, scoreboard
     * membership otherwise.
     */
    public static TankTeam sideOf(@Nullable Entity entity) {
        if (entity instanceof TankEntity tank) return tank.getTeamSide();
        if (entity instanceof SoldierEntity soldier) return soldier.getTeamSide();
        return of(entity);
    }

    /** This team's scoreboard peer with the required presentation (idempotent). */
    public PlayerTeam ensureTeam(Scoreboard scoreboard) {
        // Presentation is set only when the team is created, so later edits to an existing team
        // are left alone.
        PlayerTeam team = scoreboard.m_83489_(scoreboardName());
        if (team == null) {
            team = scoreboard.m_83492_(scoreboardName());
            team.m_83351_(chat);
            team.m_83355_(false);
            team.m_83362_(true);
        }
        return team;
    }
}
