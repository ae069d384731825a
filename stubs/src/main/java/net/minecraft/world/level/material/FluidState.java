// Stand-in for net.minecraft.world.level.material.FluidState: the fluid in a block (none, or a water source).
package net.minecraft.world.level.material;

public final class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState("empty", 0, false);
    /** A full still water source block. */
    public static final FluidState WATER_SOURCE = new FluidState("water", 8, true);

    private final String fluid;
    private final int amount;
    private final boolean source;

    private FluidState(String fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return amount == 0;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + (source ? ", source" : "") + "}";
    }
}
