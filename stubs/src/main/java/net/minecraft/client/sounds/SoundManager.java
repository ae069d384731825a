// Stand-in for net.minecraft.client.sounds.SoundManager: plays nothing; records every sound it is asked to play and ticks the tickable ones until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** Every sound asked for, in order. */
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped() && !ticking.contains(t)) {
            ticking.add(t);
        }
    }

    /** tick: ticks each playing tickable sound and drops the stopped ones. */
    public void tick() {
        for (AbstractTickableSoundInstance t : new ArrayList<>(ticking)) {
            if (!t.isStopped()) {
                t.m_7788_();
            }
            if (t.isStopped()) {
                ticking.remove(t);
            }
        }
    }

    /** isActive: still playing. */
    public boolean isActive(SoundInstance sound) {
        // A non-tickable sound counts as inactive here even just after play, while the game
        // reports any sound still playing.
        return sound instanceof AbstractTickableSoundInstance t ? ticking.contains(t) : false;
    }

    /** Tickable sounds playing now. */
    public List<AbstractTickableSoundInstance> playing() {
        return Collections.unmodifiableList(ticking);
    }

    /** stopAll */
    public void stopAll() {
        ticking.clear();
    }
}
