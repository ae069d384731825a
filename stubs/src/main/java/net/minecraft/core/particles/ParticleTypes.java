// Stand-in for net.minecraft.core.particles.ParticleTypes: the particle kinds the mod sends (particles are not drawn here).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    // Each kind is named after its SRG field; nothing here looks particles up by their vanilla id.
    public static final SimpleParticleType f_123744_ = simple("f_123744_");
    public static final SimpleParticleType f_123755_ = simple("f_123755_");
    public static final SimpleParticleType f_123756_ = simple("f_123756_");
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123762_ = simple("f_123762_");
    public static final SimpleParticleType f_123777_ = simple("f_123777_");
    public static final SimpleParticleType f_123778_ = simple("f_123778_");
    public static final SimpleParticleType f_123796_ = simple("f_123796_");
    public static final SimpleParticleType f_123797_ = simple("f_123797_");
    public static final SimpleParticleType f_123798_ = simple("f_123798_");
    public static final SimpleParticleType f_123810_ = simple("f_123810_");
    public static final SimpleParticleType f_123812_ = simple("f_123812_");
    public static final SimpleParticleType f_123813_ = simple("f_123813_");
    /** BLOCK: block-textured particles, with a BlockParticleOption. */
    public static final ParticleType<BlockParticleOption> f_123794_ =
            new ParticleType<>(new ResourceLocation("minecraft", "block"));
    /** DUST: coloured dust, with a DustParticleOptions. */
    public static final ParticleType<DustParticleOptions> DUST =
            new ParticleType<>(new ResourceLocation("minecraft", "dust"));

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        return new SimpleParticleType(new ResourceLocation("minecraft", name));
    }
}
