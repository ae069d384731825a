// Stand-in for net.minecraft.world.damagesource.DamageSources: builds a level's damage sources from its damage type registry.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Each call builds a new DamageSource, whereas the game reuses cached sources for fixed types such
 * as generic, fall and drown.
 */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(Level level) {
        this.damageTypes = level.m_9598_().m_175515_(Registries.f_268580_);
    }

    /** source(key, direct, causing) */
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    /** generic */
    public DamageSource m_269264_() {
        return source(DamageTypes.GENERIC);
    }

    /** playerAttack */
    public DamageSource m_269333_(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /** explosion(source, attacker): a player explosion when both are known. */
    public DamageSource m_269036_(@Nullable Entity source, @Nullable Entity attacker) {
        return source(attacker != null && source != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                source, attacker);
    }

    public DamageSource inWall() {
        return source(DamageTypes.IN_WALL);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource outOfWorld() {
        return source(DamageTypes.OUT_OF_WORLD);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }
}
