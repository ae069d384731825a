// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance: a sound's settings held in plain fields.
package net.minecraft.client.resources.sounds;

import java.util.Locale;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay, in ticks */
    protected int f_119579_;
    /** relative: placed at the listener rather than in the world (GUI sounds). */
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override
    public SoundEvent getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public float getVolume() {
        // Volume and pitch come back as set; the real class multiplies each by a value sampled
        // from the resolved sound.
        return f_119573_;
    }

    @Override
    public float getPitch() {
        return f_119574_;
    }

    @Override
    public double getX() {
        return f_119575_;
    }

    @Override
    public double getY() {
        return f_119576_;
    }

    @Override
    public double getZ() {
        return f_119577_;
    }

    @Override
    public boolean isLooping() {
        return f_119578_;
    }

    @Override
    public String toString() {
        // The real class prints only the sound's location here.
        String at = relative ? "ui" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f", f_119575_, f_119576_, f_119577_);
        return String.format(Locale.ROOT, "%s %s at %s volume %.2f pitch %.2f%s",
                sound, source, at, f_119573_, f_119574_, f_119578_ ? " looping" : "");
    }
}
