// Stand-in for net.minecraft.world.entity.player.Player: a named player with inventory, abilities, cooldowns, game mode and sneaking.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.m_20395_(0.6F, 1.8F);
    private static final EntityDimensions CROUCHING_DIMENSIONS = EntityDimensions.m_20395_(0.6F, 1.5F);
    private static final EntityDimensions SMALL_DIMENSIONS = EntityDimensions.m_20395_(0.6F, 0.6F);

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private boolean creative;
    private boolean spectator;
    private int modelCustomisation = 0x7F;

    /** A player of that name at the position; offline-mode UUID from the name, as the host does. */
    public Player(Level level, BlockPos pos, float yRot, String name) {
        super(EntityType.f_20532_, level);
        this.name = name;
        m_20084_(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        m_6210_();
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        return m_36340_().m_22265_();
    }

    /** createAttributes: living attributes with 1 attack damage and 0.1 movement speed. */
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.createLivingAttributes()
                .m_22268_(Attributes.ATTACK_DAMAGE, 1.0)
                .m_22268_(Attributes.f_22279_, 0.1);
    }

    /** The player's name (its GameProfile name). */
    public String playerName() {
        return name;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    @Override
    public String m_6302_() {
        return name;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** isModelPartShown */
    public boolean m_36170_(PlayerModelPart part) {
        return (modelCustomisation & part.m_36445_()) == part.m_36445_();
    }

    // ---- game mode -----------------------------------------------------------------------------

    /** isCreative */
    public boolean m_7500_() {
        return creative;
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    /**
     * Sets the game mode as its abilities: creative builds instantly and flies; spectator flies
     * through blocks and gets off any vehicle; both are invulnerable.
     */
    public void setGameMode(boolean creative, boolean spectator) {
        // A spectator rides nothing.
        if (spectator) m_8127_();
        this.creative = creative && !spectator;
        this.spectator = spectator;
        abilities.f_35937_ = this.creative;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35934_ = creative || spectator;
        abilities.f_35938_ = !spectator;
        if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        } else if (spectator) {
            abilities.f_35935_ = true;
        }
        this.f_19794_ = spectator;
    }

    /** isLocalPlayer: the client's own player (LocalPlayer answers true). */
    public boolean m_7578_() {
        return false;
    }

    /** isSecondaryUseActive: sneaking. */
    public boolean m_36341_() {
        return m_6144_();
    }

    /** displayClientMessage: shown to the player in chat or above the hotbar. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    // ---- equipment from the inventory ----------------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, s);
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(slot.m_20749_(), s);
        }
    }

    // ---- size and pose -------------------------------------------------------------------------

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case CROUCHING -> CROUCHING_DIMENSIONS;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> SMALL_DIMENSIONS;
            case DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            // SLEEPING falls through to the standing size here; Minecraft's Player gives it a
            // fixed 0.2 by 0.2 box.
            default -> STANDING_DIMENSIONS;
        };
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return switch (pose) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case DYING -> 0.2F * 0.85F;
            default -> 1.62F;
        };
    }

    /** Crouches while the sneak key is down (not when flying, riding or dead). */
    protected void updatePlayerPose() {
        if (m_21224_()) {
            return;
        }
        Pose want = m_6144_() && !abilities.f_35935_ && !m_20159_() ? Pose.CROUCHING : Pose.STANDING;
        if (m_20089_() != want) {
            m_20124_(want);
        }
    }

    // ---- ticking -------------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        this.f_19794_ = spectator;
        if (spectator) {
            m_6853_(false);
        }
        super.m_8119_();
        cooldowns.m_41518_();
        updatePlayerPose();
    }

    @Override
    public void m_8107_() {
        // Only turns the head with the body; Minecraft's Player.aiStep also ticks the inventory
        // and picks up nearby items.
        super.m_8107_();
        this.f_20885_ = m_146908_();
    }

    /** travel: a flying player (spectator, creative flight) keeps its height; no gravity pulls it. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) {
        if (!abilities.f_35935_ || m_20159_()) {
            super.m_7023_(input);
            return;
        }
        double up = m_20184_().f_82480_;
        super.m_7023_(input);
        m_20334_(m_20184_().f_82479_, up * 0.6, m_20184_().f_82481_);
    }

    @Override
    public float m_6113_() {
        return (float) m_21133_(Attributes.f_22279_);
    }

    /** rideTick: a sneaking rider gets off (the server side of the dismount key). */
    @Override
    public void m_6083_() {
        if (!m_9236_().f_46443_ && m_6144_() && m_20159_()) {
            m_8127_();
            m_20260_(false);
            return;
        }
        super.m_6083_();
    }

    @Override
    public double m_6049_() {
        return -0.35;
    }

    // ---- damage --------------------------------------------------------------------------------

    /** attack: hits the target for the attack damage attribute as this player's attack. */
    public void m_5706_(Entity target) {
        // Only deals the attribute damage; Minecraft's attack also applies critical hits,
        // enchantments, knockback, sweeping and the attack cooldown.
        target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.ATTACK_DAMAGE));
    }

    /** isInvulnerableTo: also while the abilities say invulnerable (creative, spectator). */
    @Override
    public boolean m_6673_(DamageSource source) {
        // The game rules for drowning, fall, fire and freeze damage are not checked here, unlike
        // Minecraft's Player.
        return super.m_6673_(source)
                || abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        return !abilities.f_35935_ && super.m_6094_();
    }

    /** Dead players stay in the level until the launcher respawns them. */
    @Override
    protected void m_6153_() {
        ++f_20919_;
    }

    /** Back to life for a respawn: full health, standing, no effects, no fall. */
    public void respawnReset() {
        f_20890_ = false;
        f_20919_ = 0;
        f_20916_ = 0;
        f_19802_ = 0;
        f_19789_ = 0.0F;
        m_21219_();
        m_5584_();
        m_21153_(m_21233_());
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        m_20124_(Pose.STANDING);
    }

    // ---- NBT -----------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only the selected slot and ability flags are written; Minecraft's Player also saves
        // inventory items, experience, food and the ender chest.
        super.m_7380_(tag);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        CompoundTag ab = new CompoundTag();
        ab.m_128379_("invulnerable", abilities.f_35934_);
        ab.m_128379_("flying", abilities.f_35935_);
        ab.m_128379_("mayfly", abilities.f_35936_);
        ab.m_128379_("instabuild", abilities.f_35937_);
        ab.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", ab);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("abilities")) {
            CompoundTag ab = tag.m_128469_("abilities");
            abilities.f_35934_ = ab.m_128471_("invulnerable");
            abilities.f_35935_ = ab.m_128471_("flying");
            abilities.f_35936_ = ab.m_128471_("mayfly");
            abilities.f_35937_ = ab.m_128471_("instabuild");
            abilities.f_35938_ = ab.m_128471_("mayBuild");
        }
    }
}
