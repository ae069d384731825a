package com.c137.mtccraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

/**
 * Extra hitbox attached to a tank. Damage, interaction and picking on a part are passed
 * on to the tank itself, so the part acts as the tank.
 */
public class TankHullPart extends PartEntity<TankEntity> {
    /** Offset forward of the tank anchor. */
    public double forward;
    /** Offset above the tank anchor. */
    public double up;
    /** Turret boxes follow the turret; hull parts stay fixed to the body. */
    public final boolean onTurret;
    private EntityDimensions size;

    /**
     * onTurret is fixed for the life of the part, while offsets and size can be changed later
     * through resize.
     */
    public TankHullPart(TankEntity tank, double forward, double up, float width, float height, boolean onTurret) {
        super(tank);
        this.onTurret = onTurret;
        resize(forward, up, width, height);
    }

    public void resize(double forward, double up, float width, float height) {
        this.forward = forward;
        this.up = up;
        this.size = EntityDimensions.m_20395_(width, height);
        // Refreshes the dimensions so the new size takes effect on the hitbox right away.
        this.m_6210_();
    }

    /**
     * Parts keep no synced data and save nothing; their state lives in the parent tank.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return size;
    }

    @Override
    public boolean m_6087_() {
        return getParent().m_6087_();
    }

    @Override
    public boolean m_5829_() {
        // Always pickable, so clicks and hits land on the part and are forwarded to the tank.
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The part's own invulnerability check runs first; otherwise the tank decides and takes
        // the damage.
        return !m_6673_(source) && getParent().m_6469_(source, amount);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return getParent().m_6096_(player, hand);
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // Counts as the same entity as its tank, so the tank and its parts do not treat each other
        // as separate entities.
        return this == entity || getParent() == entity;
    }

    @Override
    public ItemStack m_142340_() {
        return getParent().m_142340_();
    }

    @Override
    public boolean m_142391_() {
        // Parts are not saved with the world; the tank rebuilds them.
        return false;
    }
}
