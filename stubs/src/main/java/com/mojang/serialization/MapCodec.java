// Stand-in for com.mojang.serialization.MapCodec: decodes a value from (and encodes it into) fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject input);

    /** Adds the value's field(s) to {@code prefix}. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject prefix);

    /** One field of a record codec, read back from a record by {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A codec for a JSON object holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonElement input) {
                if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + input);
                return self.decode(input.getAsJsonObject());
            }

            @Override
            public DataResult<JsonElement> encodeStart(A value) {
                return self.encode(value, new JsonObject()).map(o -> o);
            }

            @Override
            public String toString() {
                return "MapCodec" + self;
            }
        };
    }

    @Override
    public String toString() {
        return "MapCodec";
    }

    /** The field {@code name}, holding a value of {@code codec}. */
    public static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) {
                JsonElement value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(value).mapError(e -> name + ": " + e);
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject prefix) {
                return codec.encodeStart(value).map(e -> {
                    prefix.add(name, e);
                    return prefix;
                });
            }

            @Override
            public String toString() {
                return "[" + name + "]";
            }
        };
    }
}
