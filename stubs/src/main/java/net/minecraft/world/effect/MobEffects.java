// Stand-in for net.minecraft.world.effect.MobEffects: the status effects in use.
package net.minecraft.world.effect;

public class MobEffects {
    /** GLOWING: the entity is outlined. */
    public static final MobEffect f_19619_ = new MobEffect("glowing", false, 0x94A061);
    public static final MobEffect GLOWING = f_19619_;
    public static final MobEffect INVISIBILITY = new MobEffect("invisibility", true, 0x7F8392);
}
