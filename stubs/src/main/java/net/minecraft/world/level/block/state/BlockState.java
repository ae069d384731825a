// Stand-in for net.minecraft.world.level.block.state.BlockState: one interned state of a block (its property values) and the block behaviour read through it.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** For each property and value, the interned state that differs from this one only there. */
    private Map<Property<?>, Map<Comparable<?>, BlockState>> neighbours;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** Fills the neighbour table from the block's state definition (called once by Block). */
    public void initNeighbours(StateDefinition<Block, BlockState> definition) {
        Map<Property<?>, Map<Comparable<?>, BlockState>> table = new HashMap<>();
        for (Property<?> p : values.keySet()) {
            Map<Comparable<?>, BlockState> row = new HashMap<>();
            for (Comparable<?> v : p.m_6908_()) {
                Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
                changed.put(p, v);
                row.put(v, definition.stateFor(changed));
            }
            table.put(p, row);
        }
        this.neighbours = table;
    }

    // ── values ──────────────────────────────────────────────────────────────

    /** getBlock */
    public Block m_60734_() {
        return owner;
    }

    /** getValue; throws if the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(v);
    }

    /** setValue: the interned state with {@code property} set to {@code value}. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Map<Comparable<?>, BlockState> row = neighbours == null ? null : neighbours.get(property);
        if (row == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        BlockState s = row.get(value);
        if (s == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        return s;
    }

    // ── identity ────────────────────────────────────────────────────────────

    /** is(block) */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** is(tag) */
    public boolean m_204336_(TagKey<Block> tag) {
        return owner.isInTag(tag);
    }

    /** isAir */
    public boolean m_60795_() {
        return owner.properties().isAir;
    }

    /** canBeReplaced: plants, snow layers, water and air give way to a placed block. */
    public boolean m_247087_() {
        return owner.properties().replaceable;
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return owner instanceof EntityBlock;
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    /** canOcclude: false for glass, leaves, plants and the like. */
    public boolean m_60815_() {
        return owner.properties().canOcclude;
    }

    /** getMapColor */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor;
    }

    /** rotate */
    public BlockState m_60717_(Rotation rotation) {
        return owner.m_6843_(this, rotation);
    }

    // ── shapes ──────────────────────────────────────────────────────────────

    /** getShape (outline) */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // This passes a null CollisionContext where Minecraft passes CollisionContext.empty(), so
        // an override that reads ctx fails here.
        return owner.m_5940_(this, level, pos, null);
    }

    /** getCollisionShape: a full cube for solid blocks, empty for air, plants and the like (unit-local). */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.m_5939_(this, level, pos, null);
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return owner.isFullCube(this);
    }

    /** isFaceSturdy: whether the given face is a full face something can rest on. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return owner.isFaceSturdy(this, face);
    }

    // ── hooks the level calls ───────────────────────────────────────────────

    /** onPlace: this state was just set at {@code pos}, replacing {@code old}. */
    public void m_6807_(Level level, BlockPos pos, BlockState old, boolean moving) {
        owner.m_6807_(this, level, pos, old, moving);
    }

    /** onRemove: this state at {@code pos} is being replaced by {@code now}. */
    public void m_6810_(Level level, BlockPos pos, BlockState now, boolean moving) {
        owner.m_6810_(this, level, pos, now, moving);
    }

    @Override
    public String toString() {
        String s = owner.toString();
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }
}
