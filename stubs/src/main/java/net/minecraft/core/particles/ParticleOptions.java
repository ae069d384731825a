// Stand-in for net.minecraft.core.particles.ParticleOptions: a particle kind with its parameters, as sent to clients.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
