package com.c137.mtccraft.client;

import com.c137.mtccraft.network.TeamPlanPacket;

import javax.annotation.Nullable;

/** What the server last showed us of the team. Null once nothing is current. */
public final class ClientTeamPlan {

    @Nullable
    private static TeamPlanPacket plan;
    /**
     * Starts at 0, so get() returns null until the first packet arrives.
     */
    private static long receivedAt;

    private ClientTeamPlan() {}

    public static void apply(TeamPlanPacket msg) {
        plan = msg;
        receivedAt = System.currentTimeMillis();
    }

    /**
     * Null when nothing has arrived for six seconds, so a plan the server
     * stopped sending is not pinned to the screen forever.
     */
    @Nullable
    public static TeamPlanPacket get() {
        return System.currentTimeMillis() - receivedAt > 6_000 ? null : plan;
    }

    /**
     * receivedAt is left unchanged; get() stays null until the next apply.
     */
    public static void reset() { plan = null; }
}
