// Stand-in for net.minecraft.world.level.Explosion: rays gather the blocks it breaks, entities in reach are gathered, Detonate is posted, then it hurts and breaks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius,
                     boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    /** Forge getPosition: the centre. */
    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }

    /** getDirectSourceEntity */
    @Nullable
    public Entity m_253049_() {
        return source;
    }

    /** getIndirectSourceEntity: the living source, or the living owner of a projectile source. */
    @Nullable
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** getToBlow: the blocks the explosion will remove (mutable, as Detonate listeners trim it). */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    /** Whether the explosion removes the blocks it gathered. */
    public boolean breaksBlocks() {
        return breaksBlocks;
    }

    /**
     * Runs the explosion. Blocks: rays from the centre toward the 1352 cells of a 16-cube's shell,
     * each starting with radius * (0.7..1.3) power, losing 0.225 per 0.3-block step and
     * (resistance + 0.3) * 0.3 in every non-air block; a block is gathered where a ray still has
     * power after it (so bedrock and other unbreakable blocks stay, and solid ground shields what
     * lies behind it). Entities: every one within twice the radius. Detonate is posted; the
     * entities left in its list are hurt and pushed by distance; then the gathered blocks are
     * removed, unless the interaction is NONE.
     */
    void run() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0 * 2.0 - 1.0;
                    double dy = j / 15.0 * 2.0 - 1.0;
                    double dz = k / 15.0 * 2.0 - 1.0;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / len * 0.3;
                    dy = dy / len * 0.3;
                    dz = dz / len * 0.3;
                    float power = radius * (0.7F + level.f_46441_.m_188501_() * 0.6F);
                    double px = x;
                    double py = y;
                    double pz = z;
                    while (power > 0.0F) {
                        at.m_122178_(Mth.m_14107_(px), Mth.m_14107_(py), Mth.m_14107_(pz));
                        if (!level.m_46739_(at)) {
                            break;
                        }
                        BlockState state = level.m_8055_(at);
                        if (!state.m_60795_()) {
                            // Vanilla takes the larger of the block's and the fluid's resistance,
                            // so water shields blocks; this stub reads only the block's.
                            power -= (state.m_60734_().m_7325_() + 0.3F) * 0.3F;
                            if (power > 0.0F) {
                                blocks.add(at.m_7949_());
                            }
                        }
                        px += dx;
                        py += dy;
                        pz += dz;
                        power -= 0.22500001F;
                    }
                }
            }
        }
        toBlow.addAll(blocks);

        double reach = radius * 2.0;
        AABB area = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> hit = new ArrayList<>(level.m_6249_(source, area, e -> true));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));

        Vec3 centre = getPosition();
        DamageSource damage = level.m_269111_().m_269036_(source, m_252906_());
        for (Entity e : hit) {
            double dist = Math.sqrt(e.m_20238_(centre)) / reach;
            if (dist > 1.0) {
                continue;
            }
            Vec3 push = e.m_20182_().m_82546_(centre);
            double len = push.m_82553_();
            // Vanilla scales the impact by how much of the entity the blast can see; this stub
            // ignores cover.
            double impact = 1.0 - dist;
            e.m_6469_(damage, (float) (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            if (len > 1.0E-4) {
                e.m_20256_(e.m_20184_().m_82549_(push.m_82490_(impact / len)));
            }
        }

        if (breaksBlocks) {
            BlockState air = Blocks.f_50016_.m_49966_();
            for (BlockPos pos : new ArrayList<>(toBlow)) {
                // Vanilla drops the blocks' loot and lets each block react; this stub only sets
                // air.
                level.m_7731_(pos, air, 3);
            }
        }
    }
}
