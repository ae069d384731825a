package com.c137.mtccraft.game;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Where the sides clash: hits taken are bucketed into fixed cells that warm with each hit and cool
 * every tick. The warm cells are the zones spectators are pointed at. Server thread only.
 */
public final class BattleHeat {
    /** Cell edge in blocks. */
    private static final int CELL = 32;
    /** Heat added by a hit on a hull and on a man, and the cap. */
    private static final float VEHICLE_HIT = 3f;
    private static final float MAN_HIT = 1f;
    private static final float MAX_HEAT = 60f;
    /** Heat kept per tick, less a flat loss. */
    private static final float COOL = 0.85f;
    private static final float LOSS = 0.5f;
    /** A cell needs this much heat to count as a clash. */
    private static final int MIN_ZONE_HEAT = 4;
    /** Most cells kept; hits outside a match would otherwise grow the map for ever. */
    private static final int MAX_CELLS = 256;

    /**
     * One clash zone.
     *
     * @param key   stable id of the cell
     * @param at    the latest hit in the cell
     * @param heat  how hot it is (0 and up)
     * @param sides bit mask of {@code 1 << TankTeam.ordinal()} for each side hit there
     */
    public record Zone(long key, BlockPos at, int heat, int sides) {}

    private static final class Cell {
        BlockPos at;
        float heat;
        int sides;
    }

    private final Map<Long, Cell> cells = new HashMap<>();

    /** Records damage taken by a unit of {@code side} at {@code pos}. */
    public void hit(BlockPos pos, TankTeam side, boolean vehicle) {
        // floorDiv, not /, so negative coordinates get their own cell: x = -1 and x = -32 are both
        // cell -1, where division would put x = -1 in cell 0 with x = 31.
        int cx = Math.floorDiv(pos.m_123341_(), CELL);
        int cz = Math.floorDiv(pos.m_123343_(), CELL);
        // cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from
        // sign-extending over cx: cx = 1, cz = -1 gives 0x00000001FFFFFFFF.
        long key = ((long) cx << 32) ^ (cz & 0xffffffffL);
        Cell cell = cells.get(key);
        if (cell == null) {
            // Evicting before the put keeps the map at MAX_CELLS or fewer. The map is full here,
            // so evictCoolest always finds a cell.
            if (cells.size() >= MAX_CELLS) evictCoolest();
            cell = new Cell();
            cells.put(key, cell);
        }
        cell.at = pos;
        cell.heat = Math.min(MAX_HEAT, cell.heat + (vehicle ? VEHICLE_HIT : MAN_HIT));
        // Side bits only accumulate; they go only when the cell cools out and is removed.
        cell.sides |= 1 << side.ordinal();
    }

    /** Cools every cell; a cell that reaches 0 is dropped with the sides it held. */
    public void tick() {
        // The assignment inside the predicate cools each cell as it is tested. One hull hit: 3 →
        // 2.05 → 1.24 → 0.56 → -0.03, gone on the fourth tick. A cell at the 60 cap is 50.5 after
        // one tick.
        cells.values().removeIf(c -> (c.heat = c.heat * COOL - LOSS) <= 0);
    }

    public void clear() {
        cells.clear();
    }

    /** The clash zones, hottest first. */
    public List<Zone> zones() {
        List<Zone> out = new ArrayList<>();
        for (Map.Entry<Long, Cell> e : cells.entrySet()) {
            Cell c = e.getValue();
            // The threshold is tested on the float, but the reported heat is truncated, so 4.9
            // shows as 4. A single hull hit (3) never makes a zone on its own.
            if (c.heat >= MIN_ZONE_HEAT) out.add(new Zone(e.getKey(), c.at, (int) c.heat, c.sides));
        }
        // Equal heats keep the HashMap's iteration order, which is not fixed.
        out.sort(Comparator.comparingInt(Zone::heat).reversed());
        return out;
    }

    /**
     * On a tie, the first cell met in iteration order is the one removed.
     */
    private void evictCoolest() {
        Long coolest = null;
        float min = Float.MAX_VALUE;
        for (Map.Entry<Long, Cell> e : cells.entrySet()) {
            if (e.getValue().heat < min) {
                min = e.getValue().heat;
                coolest = e.getKey();
            }
        }
        cells.remove(coolest);
    }
}
