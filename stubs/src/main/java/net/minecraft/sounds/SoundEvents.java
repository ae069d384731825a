// Stand-in for net.minecraft.sounds.SoundEvents: the sounds the mod plays (silent here; each only carries its id).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game, which registers each sound in its built-in sound event registry under a vanilla
 * id, this stub registers nothing and only names each sound "minecraft:" plus its field name.
 */
public class SoundEvents {
    private static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "sound_event"));

    // Each sound is named after its SRG field; nothing here looks sounds up by their vanilla id.
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11669_ = register("f_11669_");
    public static final SoundEvent f_11671_ = register("f_11671_");
    public static final SoundEvent f_11677_ = register("f_11677_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11745_ = register("f_11745_");
    public static final SoundEvent f_11778_ = register("f_11778_");
    public static final SoundEvent f_11794_ = register("f_11794_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11931_ = register("f_11931_");
    public static final SoundEvent f_11932_ = register("f_11932_");
    public static final SoundEvent f_11993_ = register("f_11993_");
    public static final SoundEvent f_11995_ = register("f_11995_");
    public static final SoundEvent f_11997_ = register("f_11997_");
    public static final SoundEvent f_12009_ = register("f_12009_");
    public static final SoundEvent f_12011_ = register("f_12011_");
    public static final SoundEvent f_12012_ = register("f_12012_");
    public static final SoundEvent f_12018_ = register("f_12018_");
    public static final SoundEvent f_12055_ = register("f_12055_");
    public static final SoundEvent f_12056_ = register("f_12056_");
    public static final SoundEvent f_12070_ = register("f_12070_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12311_ = register("f_12311_");
    public static final SoundEvent f_12312_ = register("f_12312_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12447_ = register("f_12447_");
    public static final SoundEvent f_12490_ = register("f_12490_");
    public static final SoundEvent f_12601_ = register("f_12601_");
    public static final Holder.Reference<SoundEvent> f_12208_ = registerForHolder("f_12208_");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerForHolder("f_12210_");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    /**
     * The holder is built directly around a fresh sound rather than taken from a registry, so the
     * game's registry binding does not apply.
     */
    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return new Holder.Reference<>(ResourceKey.m_135785_(SOUND_EVENT, id), SoundEvent.m_262824_(id));
    }
}
