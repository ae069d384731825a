// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance: a one-shot sound, here the interface (UI) sounds.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean relative, double x, double y, double z) {
        super(sound, source, SoundInstance.m_235150_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.relative = relative;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
    }

    /** forUI(sound, pitch, volume): heard at the listener. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, true, 0.0, 0.0, 0.0);
    }

    /** forUI(sound, pitch): volume 0.25, heard at the listener. */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        return m_119755_(sound, pitch, 0.25F);
    }
}
