// Stand-in for net.minecraft.world.level.biome.BiomeSource: the biome provider of a generator; here one fixed biome.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    /**
     * CODEC: reads the host's fixed form {@code {"type": "minecraft:fixed", "biome": "minecraft:plains"}};
     * any type is taken as that one fixed biome.
     */
    public static final Codec<BiomeSource> f_47888_ = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("type").forGetter(BiomeSource::type),
                    Codec.STRING.fieldOf("biome").forGetter(s -> s.biome().toString()))
            .apply(instance, (type, biome) -> fixed(new ResourceLocation(biome))));

    private final ResourceLocation biome;

    protected BiomeSource(ResourceLocation biome) {
        this.biome = biome;
    }

    /** A source answering one biome everywhere. */
    public static BiomeSource fixed(ResourceLocation biome) {
        return new BiomeSource(biome) {
        };
    }

    public ResourceLocation biome() {
        return biome;
    }

    private String type() {
        return "minecraft:fixed";
    }
}
