// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour: a block's properties and the behaviour hooks blocks override.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The properties this block was made with. */
    public final Properties properties() {
        return properties;
    }

    /** onPlace: called by the level after this block's state was set at {@code pos}. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
    }

    /** onRemove: called by the level before {@code state} at {@code pos} is replaced by {@code now}. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
    }

    /** getShape: the outline, a full cube unless a block says otherwise (air has none). */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.isAir ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** getCollisionShape: the outline for blocks with collision, empty for the rest. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? m_5940_(state, level, pos, ctx) : Shapes.m_83040_();
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return properties.isAir || properties.fluid != FluidState.EMPTY ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** updateShape: the state after the neighbour on side {@code dir} changed; unchanged by default. */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** canSurvive: whether the state may stay at {@code pos}; always by default. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** rotate: the state turned by {@code rotation}; unchanged for blocks without a facing. */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    /** getFluidState */
    public FluidState m_5888_(BlockState state) {
        return properties.fluid;
    }

    /** getExplosionResistance */
    public float m_7325_() {
        return properties.explosionResistance;
    }

    /** Whether the state's collision box is the whole block. */
    public boolean isFullCube(BlockState state) {
        return properties.hasCollision && properties.fullCube;
    }

    /** Whether the given face of the state is a full face (isFaceSturdy). */
    public boolean isFaceSturdy(BlockState state, Direction face) {
        // A face counts as sturdy here only when the whole collision box is a full cube. Minecraft
        // checks that face of the block's support shape, so the bottom face of a bottom slab is
        // sturdy there.
        return isFullCube(state);
    }

    /** Block settings, built by chained calls. */
    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean fullCube = true;
        boolean replaceable;
        boolean isAir;
        FluidState fluid = FluidState.EMPTY;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;

        protected Properties() {
        }

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** noCollission: entities pass through; such blocks do not occlude either. */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** noOcclusion: light and sight pass through. */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** sound */
        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        /** Other blocks may be placed over this one (plants, snow layers, fluids, air). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** The block is air: empty, replaceable, never collides. */
        public Properties air() {
            this.isAir = true;
            this.replaceable = true;
            return m_60910_();
        }

        /** The block is a fluid holding {@code fluid}. */
        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            this.replaceable = true;
            return m_60910_();
        }

        /** The block's collision box is smaller than the whole block (stairs, walls, bars, ...). */
        public Properties partial() {
            this.fullCube = false;
            return this;
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public SoundType soundType() {
            return soundType;
        }
    }
}
