// Stand-in for net.minecraft.client.resources.sounds.SoundInstance: what a playing sound is (event, source, volume, pitch, place).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** createUnseededRandom */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    SoundEvent getSound();

    SoundSource getSource();

    /** getVolume */
    float getVolume();

    /** getPitch */
    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    /** canStartSilent: may start at zero volume (a looping sound that fades in). */
    default boolean m_7784_() {
        return false;
    }
}
