// Stand-in for net.minecraft.world.item.ItemCooldowns: per-item cooldowns counted in the owner's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        return m_41521_(item, 0.0F) > 0.0F;
    }

    /** getCooldownPercent: the share of the cooldown still to run (1 just started, 0 over). */
    public float m_41521_(Item item, float partialTick) {
        Cooldown c = cooldowns.get(item);
        if (c == null) {
            return 0.0F;
        }
        float total = c.end - c.start;
        float left = c.end - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /** tick: one tick passes; finished cooldowns are dropped. */
    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.end <= tickCount);
    }

    /** addCooldown: the item cannot be used for the next ticks ticks (replaces any running one). */
    public void m_41524_(Item item, int ticks) {
        // Vanilla stores even a non-positive cooldown; this stub drops it.
        if (ticks <= 0) {
            cooldowns.remove(item);
            return;
        }
        cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
    }

    private record Cooldown(int start, int end) {
    }
}
