package com.c137.mtccraft.game;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * An order a player gives to their side's AI units from the tactical map.
 *
 * @param type   what to do
 * @param pos    where (the goal of a move, the flag of a capture, the fallback goal of an attack)
 * @param target entity id of an attack's target, or -1 when none
 * @param issuer the player who gave it (followed by FOLLOW)
 */
public record SquadOrder(Type type, BlockPos pos, int target, UUID issuer) {
    /** The ordinal is synced to clients, so the constants keep this order. */
    public enum Type { MOVE, ATTACK, HOLD, CAPTURE, FOLLOW, CLEAR, FIRE_MISSION }
}
