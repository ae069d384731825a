/*
 * Caches, per server level, the living AI tanks, AI carriers, soldiers and squads found by one
 * pass over all entities. Callers go through of(), which rebuilds the cache when at least five
 * game ticks have passed or game time has gone backwards. The query methods recheck liveness and
 * side each call and return new lists.
 */
package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.TankTeam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Per-level cache of the AI tanks, carriers, soldiers and squads, rebuilt
 * every few server ticks so callers query it instead of walking all
 * entities themselves.
 */
public final class Forces {

    /**
     * Weak keys let a level's entry drop once nothing else holds that level.
     */
    private static final Map<ServerLevel, Forces> BY_LEVEL = new WeakHashMap<>();
    private static final int REBUILD_TICKS = 5;

    /**
     * Starting at -1000 makes the first of() call rebuild, since now minus -1000 is far above
     * five.
     */
    private long builtAt = -1000;
    private final List<TankEntity> tanks = new ArrayList<>();
    private final List<TankEntity> carriers = new ArrayList<>();
    private final List<SoldierEntity> soldiers = new ArrayList<>();
    private final Map<Integer, List<SoldierEntity>> squads = new HashMap<>();

    private Forces() {}

    public static Forces of(ServerLevel level) {
        Forces f = BY_LEVEL.computeIfAbsent(level, l -> new Forces());
        long now = level.m_46467_();
        // With builtAt 100, a call at tick 104 reuses the lists and one at 105 rebuilds. A time
        // earlier than builtAt also forces a rebuild.
        if (now - f.builtAt >= REBUILD_TICKS || now < f.builtAt) {
            f.rebuild(level, now);
        }
        return f;
    }

    /** Drops the caches of all levels. */
    public static void clearAll() {
        BY_LEVEL.clear();
    }

    private void rebuild(ServerLevel level, long now) {
        builtAt = now;
        tanks.clear();
        carriers.clear();
        soldiers.clear();
        squads.clear();
        for (Entity e : level.m_8583_()) {
            if (!e.m_6084_()) continue;
            // Only AI tanks are kept, but every living soldier is, whatever controls it.
            if (e instanceof TankEntity t && t.isAi()) {
                (t.isCarrier() ? carriers : tanks).add(t);
            } else if (e instanceof SoldierEntity s) {
                soldiers.add(s);
                squads.computeIfAbsent(s.getSquad(), k -> new ArrayList<>()).add(s);
            }
        }
        // Keep each squad in slot order, so the first member is the lead.
        for (List<SoldierEntity> squad : squads.values()) {
            squad.sort((a, b) -> Integer.compare(a.getSlot(), b.getSlot()));
        }
    }

    public List<TankEntity> tanks(TankTeam side) {
        List<TankEntity> out = new ArrayList<>();
        // Entities can die between rebuilds, so liveness is checked again here.
        for (TankEntity t : tanks) if (t.m_6084_() && t.getTeamSide() == side) out.add(t);
        return out;
    }

    public List<TankEntity> carriers(TankTeam side) {
        List<TankEntity> out = new ArrayList<>();
        for (TankEntity t : carriers) if (t.m_6084_() && t.getTeamSide() == side) out.add(t);
        return out;
    }

    public List<SoldierEntity> soldiers(TankTeam side) {
        List<SoldierEntity> out = new ArrayList<>();
        for (SoldierEntity s : soldiers) if (s.m_6084_() && s.getTeamSide() == side) out.add(s);
        return out;
    }

    /**
     * Hands out the internal list itself, unfiltered and refilled at the next rebuild.
     */
    public List<SoldierEntity> allSoldiers() { return soldiers; }

    public List<SoldierEntity> squad(int id) {
        List<SoldierEntity> out = new ArrayList<>();
        // An unknown id yields an empty list. Slot order survives the filter, so the first entry
        // is the lowest-slot living member.
        for (SoldierEntity s : squads.getOrDefault(id, List.of())) {
            if (s.m_6084_()) out.add(s);
        }
        return out;
    }

    public List<Integer> squadIds(TankTeam side) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, List<SoldierEntity>> e : squads.entrySet()) {
            for (SoldierEntity s : e.getValue()) {
                // The break adds each squad id once, even when several members match.
                if (s.m_6084_() && s.getTeamSide() == side) { out.add(e.getKey()); break; }
            }
        }
        return out;
    }
}
